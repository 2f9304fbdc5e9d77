package local.meeting.nativecheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalVideoTrack
import com.twilio.video.ScreenCapturer
import com.twilio.video.Video
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.ScreenSharePresets
import io.livekit.android.room.track.Track
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters

/**
 * Job 10 through MainActivity, once per provider the service offers (local.service.mediaProvider):
 * the meeting is entered and left through that provider's media class, the speaker route turns to
 * the earpiece, the screen share is refused at consent, then started and stopped, and a share that
 * another member offers is listed, watched, zoomed and closed. Leases are short, so the stay in the
 * room spans renewals. The other member (100002) holds a lease from the service and a room
 * connected straight through the SDK stand-in, which shows rooms in one process to each other;
 * TRTC's stand-in shows no other user.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class MediaJobsTest(private val provider: String) {
    private val service = LocalServiceRule(
        settings = mapOf(
            "local.service.mediaProvider" to provider,
            "local.service.leaseMillis" to "12000",
            "local.service.renewAfterMillis" to "4000",
        ),
    )
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    @Test
    fun meetingSharesWatchesAndLeavesThroughTheOfferedProvider() {
        val app = AppDriver(compose).launch()
        app.run("tap #consent_agree")
        app.signIn("100001")
        app.run("tap #shell_meetings_open")
        app.run("tap #meeting_quick_start")
        app.waitForText("会议中", 20_000)
        val meetingId = compose.onAllNodes(hasText("会议号 ", substring = true))[0].fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("") { it.text }.removePrefix("会议号 ")
        val peer = when (provider) {
            "LIVEKIT" -> LiveKitPeer(service.signIn("100002"), meetingId)
            "TWILIO" -> TwilioPeer(service.signIn("100002"), meetingId)
            else -> null
        }
        peer?.let { app.waitFor { it.seesMember() } }
        val shows = { tag: String, text: String -> app.waitFor { app.exists(hasTestTag(tag) and hasText(text)) } }
        val share = { text: String -> shows("meeting_share", text) }
        app.run("tap #meeting_speaker")
        shows("meeting_speaker", "切换扬声器")
        if (peer != null) {
            app.run("tap #meeting_share")
            app.run("deny-capture")
            app.waitForText("未开始共享，请重新点击共享并完成系统授权。")
            share("共享屏幕")
        }
        app.run("tap #meeting_share")
        if (peer != null) app.run("allow-capture")
        share("停止共享")
        peer?.let { app.waitFor { it.seesScreen() } }
        app.run("tap #meeting_share")
        share("共享屏幕")
        // Stopped after it started: a share stopped at consent would say so.
        assertFalse(app.exists(hasTestTag("meeting_feedback")))
        peer?.let { app.waitFor { !it.seesScreen() } }
        if (peer != null) {
            peer.share(true)
            app.waitForTag("meeting_remote_watch_0", 20_000)
            app.run("tap #meeting_remote_watch_0")
            app.waitForText("正在观看共享屏幕")
            app.run("tap #meeting_remote_stage")
            compose.onNodeWithTag("meeting_remote_zoom_surface").performTouchInput { doubleClick() }
            app.waitFor { app.exists(hasTestTag("meeting_remote_zoom_surface") and hasStateDescription("200%")) }
            app.run("tap #meeting_remote_fullscreen_close")
            app.run("tap #meeting_remote_stop")
            app.waitForText("有成员共享时，选择屏幕观看。")
            app.waitForTag("meeting_remote_watch_0")
            peer.share(false)
            app.waitFor { !app.exists(hasTestTag("meeting_remote_watch_0")) }
        }
        // Past a lease's length: renewals kept the media session.
        app.pause(13_000)
        app.waitForText("会议中")
        app.run("tap #meeting_leave")
        app.waitForTag("meeting_home")
        peer?.let { app.waitFor { !it.seesMember() } }
    }

    companion object {
        @JvmStatic @Parameters(name = "{0}")
        fun providers() = listOf("LIVEKIT", "TWILIO", "TRTC")
    }
}

private val context: Context get() = ApplicationProvider.getApplicationContext()

/** An implementation that answers every call with nothing, for listeners whose calls are not needed. */
private inline fun <reified T> ignoring(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

/** The other member of the meeting, in its own room of the provider's stand-in. */
private interface Peer {
    fun seesMember(): Boolean
    fun seesScreen(): Boolean
    fun share(on: Boolean)
}

private class LiveKitPeer(session: LocalRequestSession, meetingId: String) : Peer {
    private val ticket = (LiveKitMeetingClient(session).lookup(meetingId) as LiveKitMeetingResult.Allowed).ticket
    private val quality = ScreenSharePresets.H720_FPS15
    private val room = LiveKit.create(
        context,
        RoomOptions(false, false, LocalVideoTrackOptions(true, quality.capture), VideoTrackPublishDefaults(quality.encoding)),
    ).also { runBlocking { it.connect(ticket.lease.liveKit!!.serverUrl, ticket.takeAccessToken()) } }

    override fun seesMember() = room.remoteParticipants.isNotEmpty()

    override fun seesScreen() =
        room.remoteParticipants.values.any { member -> member.trackPublications.values.any { it.source == Track.Source.SCREEN_SHARE } }

    override fun share(on: Boolean) = runBlocking { room.localParticipant.setScreenShareEnabled(on, Intent()) }
}

private class TwilioPeer(session: LocalRequestSession, meetingId: String) : Peer {
    private val ticket = (TwilioMeetingClient(session).lookup(meetingId) as TwilioMeetingResult.Allowed).ticket
    private val room = Video.connect(context, ConnectOptions.Builder(ticket.takeAccessToken()).roomName(ticket.lease.twilio!!.roomSid).build(), ignoring())
    private val screen by lazy {
        LocalVideoTrack.create(context, true, ScreenCapturer(context, Activity.RESULT_OK, Intent(), ignoring()), TWILIO_SCREEN_TRACK)!!
    }

    override fun seesMember() = room.remoteParticipants.isNotEmpty()

    override fun seesScreen() = room.remoteParticipants.any { member -> member.remoteVideoTracks.any { it.trackName == TWILIO_SCREEN_TRACK } }

    override fun share(on: Boolean) {
        if (on) room.localParticipant!!.publishTrack(screen) else room.localParticipant!!.unpublishTrack(screen)
    }
}
