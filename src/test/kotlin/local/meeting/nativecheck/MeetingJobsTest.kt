package local.meeting.nativecheck

import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The meeting a host plans through the planning client: ACTIVE at once, with or without a waiting room. */
internal fun planMeeting(host: LocalRequestSession, waitingRoom: Boolean): String {
    val op = MeetingPlanOperation(host.principalId, UUID.randomUUID().toString(), "周会", emptyList(), 0, 0, waitingRoom)
    return (MeetingPlanningClient(host).create(op) as MeetingPlanResult.Planned).meetingId
}

/** The meeting's lifecycle as [session] reads it. */
internal fun meetingState(session: LocalRequestSession, id: String): MeetingLifecycleResult {
    var result: MeetingLifecycleResult = MeetingLifecycleResult.Unavailable
    HttpMeetingLifecycleTransport { it() }.stateResult(session, id) { result = it }
    return result
}

/** Another user joins by number: the admission check, then the real lookup that takes a lease. */
internal fun joinMeeting(session: LocalRequestSession, id: String) {
    assertEquals("ADMITTED", MeetingPlanningClient(session).admission(id)?.status)
    assertTrue(RealMeetingClient(session, true).lookup(id) is RealMeetingResult.Allowed)
}

/**
 * Job 9, meetings, through MainActivity: the signed-in user hosts or joins; the others are driven
 * through the client classes (one TRTC media instance per process). Leases are short (10 s, renewed
 * after 6 s), so a stay in the room outlasts the first lease.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingJobsTest {
    private val shortLeases = object : ExternalResource() {
        override fun before() {
            System.setProperty("local.service.leaseMillis", "10000")
            System.setProperty("local.service.renewAfterMillis", "6000")
        }

        override fun after() {
            System.clearProperty("local.service.leaseMillis")
            System.clearProperty("local.service.renewAfterMillis")
        }
    }
    private val service = LocalServiceRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(shortLeases).around(service).around(compose)

    private fun start(): AppDriver = AppDriver(compose).launch().apply {
        run("tap #consent_agree")
        signIn("100001")
        run("tap #shell_meetings_open")
    }

    @Test
    fun hostQuickStartsThenMicrophoneMembersLeasesRemoveAndEnd() {
        val app = start()
        app.run("tap #meeting_quick_start")
        app.waitForText("会议中")
        val id = ViewModelProvider(app.activity())[MeetingViewModel::class.java].snapshot.meetingId
        // The microphone asks for the permission: refused when denied, on once granted.
        app.run("tap #meeting_microphone")
        app.run("deny")
        app.waitForText("未获得麦克风权限，仍可留在会议中。")
        app.run("tap #meeting_microphone")
        app.run("grant")
        app.waitForText("关闭麦克风")
        // Two users join by number; the room's lifecycle poll lists them without a tap.
        val bob = service.signIn("100002")
        val carol = service.signIn("100003")
        joinMeeting(bob, id)
        joinMeeting(carol, id)
        app.waitForText("成员 3")
        // Past the first lease's expiry the room stays: the lease was renewed.
        app.pause(10_000)
        check(app.exists(hasTestTag("meeting_room_status") and hasText("会议中"))) { app.screen() }
        app.run("tap #meeting_members")
        // The panel names the members by their six-digit accounts, the user's own marked.
        app.waitFor { app.exists(hasText("100001（我）")) && app.exists(hasText("100002")) }
        app.run("tap #meeting_member_block_u_bob")
        app.waitForText("取消屏蔽")
        // The panel's management: mute all takes the members' microphone right.
        app.tapWhenEnabled("meeting_mute_all")
        app.waitFor { (meetingState(carol, id) as MeetingLifecycleResult.Current).state.members.none { it.role == "MEMBER" && it.mayUseMicrophone } }
        app.tapWhenEnabled("meeting_member_remove_u_bob")
        app.waitFor { meetingState(bob, id) == MeetingLifecycleResult.Forbidden }
        // Ending leaves the room for home at once (not the panel's management page); the end
        // reaches the service after it, and carol's meeting ends.
        app.tapWhenEnabled("meeting_end")
        app.waitForTag("meeting_home")
        app.waitFor { (meetingState(carol, id) as MeetingLifecycleResult.Current).state.phase == "ENDED" }
        app.run("back")
        assertFalse(app.exists(hasTestTag("meeting_home")))
    }

    @Test
    fun memberJoinsByNumberIsMutedByTheHostAndLeavesWhenItEnds() {
        val bob = service.signIn("100002")
        val id = planMeeting(bob, waitingRoom = false)
        val app = start()
        app.run("tap #meeting_home_join")
        // An unknown number is refused by the admission check.
        app.run("type meeting_number 999999999")
        app.run("tap #meeting_continue")
        app.waitForText("当前账号无权加入该会议")
        app.run("clear meeting_number")
        app.run("type meeting_number $id")
        app.run("tap #meeting_continue")
        app.waitForText("会议中")
        app.run("tap #meeting_microphone")
        app.run("grant")
        app.waitForText("关闭麦克风")
        // A whole lease in the background: renewals go on and the microphone stays on.
        app.background()
        app.pause(10_000)
        app.foreground()
        app.waitForText("关闭麦克风")
        assertTrue(app.exists(hasTestTag("meeting_room_status") and hasText("会议中")))
        // The host mutes all: the member's microphone stops and the panel shows the right gone.
        val host = MeetingPlanningClient(bob)
        host.control(checkNotNull(host.controls(id)), "MUTE_ALL", "")
        app.waitForText("开启麦克风")
        app.run("tap #meeting_members")
        app.waitForText("已禁止发言")
        // The host ends the meeting: the member's room closes (the lifecycle poll or the refused
        // lease renewal, whichever comes first) and home says why.
        var ended = false
        HttpMeetingLifecycleTransport { it() }.end(bob, id) { ended = it }
        assertTrue(ended)
        app.waitForTag("meeting_home")
        assertTrue(app.exists(hasTestTag("meeting_exit_reason")))
    }

    @Test
    fun aRoomLeftBeforeTheEngineEntersItIsReportedExitedNotEntered() {
        val host = service.signIn("100006")
        var lookup: MeetingLookup? = null
        RealHttpMeetingProvider(enabled = true, execute = { it() }, renewable = true).lookup(host, planMeeting(host, false)) { lookup = it }
        val events = mutableListOf<String>()
        val media = TrtcMeetingMedia(ApplicationProvider.getApplicationContext())
        media.enter((lookup as MeetingLookup.Allowed).grant, object : MeetingMedia.Events {
            override fun entered(result: Long) { events += "entered" }
            override fun error(code: Int) { events += "error $code" }
            override fun exited(reason: Int) { events += "exited" }
        })
        media.exit()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("exited"), events)
    }
}
