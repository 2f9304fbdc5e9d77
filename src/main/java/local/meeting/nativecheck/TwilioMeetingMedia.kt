package local.meeting.nativecheck

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.LocalVideoTrackPublication
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import tvi.webrtc.SurfaceViewRenderer

/**
 * Meeting media on Twilio Video. The room and identity come from the grant's Twilio
 * authorization; who may be heard and which screens are offered follow two rosters: the service's
 * subscription roster (which Twilio identity belongs to which media user, asked through gateway
 * with the local participant's SID) and the meeting's lifecycle roster (who is active, and the
 * local blocks). Everything runs on the main looper; work on the enqueue worker never touches the
 * room.
 */
internal class TwilioMeetingMedia(
    context: Context,
    private val gateway: (SubscriptionRequest, (TwilioSubscriptionRoster?) -> Unit) -> Unit,
    private val enqueue: (() -> Unit) -> Unit,
) : MeetingMedia {
    /** What the service needs to apply the room's subscriptions for this participant. */
    data class SubscriptionRequest(val meetingId: String, val roomSid: String, val subscriberSid: String)

    /**
     * One admission to the room, from enter until finish. Listener callbacks and deliveries compare
     * against current, so those of an ended session do nothing.
     */
    class ConnectedSession internal constructor(
        internal var lease: MeetingLease,
        internal val authorization: TwilioMeetingAuthorization,
        internal val events: MeetingMedia.Events,
    ) {
        internal var room: Room? = null
        internal var connected = false
        internal var entered = false
        /** Stays 0 until armDeadline runs, so alive() is false before then. */
        internal var elapsedDeadlineMillis = 0L
        internal var deadline: Runnable? = null
        internal var microphoneRequested = false
        internal var microphoneReady = false
        internal var microphoneService: Long? = null
        internal var microphoneTrack: LocalAudioTrack? = null
        internal var playbackService: Long? = null
        internal var speaker: Boolean? = null
        internal var originalSpeaker: Boolean? = null
        internal var roster = emptyMap<String, MeetingLifecycleMember>()
        internal val muted = mutableSetOf<String>()
        internal var subscriptions: TwilioSubscriptionRoster? = null
        internal var subscriptionsPending = false
        internal var subscriptionsAgain = false
        internal var selection: Pair<String, ScreenView>? = null
        internal var offeredScreens = emptySet<String>()
        internal var shareEvents: MeetingMedia.RemoteShareEvents? = null
        internal var projection: TwilioMeetingProjection? = null
    }

    /**
     * The remote-share view handed to the UI. Each attached track gets a fresh renderer, whose
     * events carry the session, view and track they were made for.
     */
    class ScreenView(context: Context) : FrameLayout(context) {
        internal var renderer: SurfaceViewRenderer? = null
        internal var track: RemoteVideoTrack? = null
    }

    private val app = context.applicationContext
    private val audio = checkNotNull(app.getSystemService(AudioManager::class.java))
    private val handler = Handler(Looper.getMainLooper())
    private var current: ConnectedSession? = null

    override fun enter(grant: MeetingGrant, events: MeetingMedia.Events) {
        // A second enter before exit throws.
        check(current == null)
        val authorization = requireNotNull(grant.twilioAuthorization)
        val session = ConnectedSession(requireNotNull(grant.lease), authorization, events)
        // As in the other providers, current is set and the deadline armed before connecting, so
        // a failure inside connect can end the session through finish.
        current = session
        armDeadline(session)
        try {
            val options = ConnectOptions.Builder(authorization.consumeToken())
                .roomName(authorization.roomSid)
                .region(authorization.mediaRegion)
                .build()
            session.room = Video.connect(app, options, roomListener(session))
            diagnostic("connect")
        } catch (_: RuntimeException) {
            finish(session, ROOM_FAILED)
        }
    }

    /**
     * A renewal keeps the room: the token of the new grant is never used, since Twilio checks a
     * token only when connecting. Every binding must stay the same, the revision may not fall and
     * the lease must end later; permissions the new lease drops are withdrawn at once.
     */
    override fun renew(grant: MeetingGrant): Boolean {
        val next = grant.twilioAuthorization ?: return false
        val session = current ?: return false
        val replacement = grant.lease ?: return false
        val old = session.lease
        if (!alive(session) ||
            old.meetingId != replacement.meetingId ||
            old.mediaUserId != replacement.mediaUserId ||
            old.twilio?.roomSid != next.roomSid ||
            old.twilio?.identity != next.identity ||
            replacement.twilio?.roomSid != next.roomSid ||
            replacement.revision < old.revision ||
            replacement.leaseExpiresAtMillis <= old.leaseExpiresAtMillis
        ) {
            return false
        }
        next.discard()
        session.lease = replacement
        if (!replacement.mayUseMicrophone) stopMicrophone()
        if (!replacement.mayShareScreen) stopSharing()
        armDeadline(session)
        return true
    }

    private fun roomListener(session: ConnectedSession) = object : Room.Listener {
        override fun onConnected(room: Room) = connected(session, room)

        override fun onConnectFailure(room: Room, twilioException: TwilioException) {
            diagnostic("connect_failed", twilioException.code)
            if (session.room === room) finish(session, ROOM_FAILED)
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            if (current !== session || session.room !== room || !session.connected) return
            session.connected = false
            session.projection?.setConnected(false)
            detachRenderer(session)
            session.events.connectionLost()
        }

        override fun onReconnected(room: Room) {
            if (current !== session || session.room !== room || session.connected) return
            session.connected = true
            session.projection?.setConnected(true)
            applyMicrophone(session)
            requestSubscriptions(session)
            manageRemote(session)
            session.events.connectionRecovered()
        }

        override fun onDisconnected(room: Room, twilioException: TwilioException?) {
            diagnostic("disconnected", twilioException?.code ?: 0)
            // The room is cleared before a local disconnect, so only the service ends it here.
            if (session.room === room) finish(session, ROOM_FAILED)
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            if (current !== session || session.room !== room) return
            remoteParticipant.setListener(participantListener(session))
            // A new identity may be one the subscription roster does not know yet.
            requestSubscriptions(session)
            manageRemote(session)
        }

        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            if (current === session && session.room === room) manageRemote(session)
        }

        override fun onRecordingStarted(room: Room) {}

        override fun onRecordingStopped(room: Room) {}
    }

    /**
     * The room Twilio joined, and the identity it admitted, must be the lease's, or the session
     * ends.
     */
    private fun connected(session: ConnectedSession, room: Room) {
        val local = room.localParticipant
        if (!alive(session) ||
            session.room !== room ||
            local == null ||
            room.sid != session.authorization.roomSid ||
            local.identity != session.authorization.identity
        ) {
            finish(session, ROOM_FAILED)
            return
        }
        session.connected = true
        session.entered = true
        diagnostic("connected")
        // Started once per session; a failure to start is swallowed, as with LiveKit.
        session.playbackService = runCatching {
            MeetingPlaybackService.start(app, {}, {})
        }.getOrNull()
        local.setListener(localListener(session))
        room.remoteParticipants.forEach { it.setListener(participantListener(session)) }
        setSpeakerEnabled(true)
        requestSubscriptions(session)
        manageRemote(session)
        session.events.entered(1L)
    }

    private fun localListener(session: ConnectedSession) = object : LocalParticipant.Listener {
        override fun onAudioTrackPublicationFailed(
            localParticipant: LocalParticipant,
            localAudioTrack: LocalAudioTrack,
            twilioException: TwilioException,
        ) {
            if (current !== session || session.microphoneTrack !== localAudioTrack) return
            stopMicrophone()
            session.events.error(MICROPHONE_FAILED)
        }

        override fun onVideoTrackPublished(
            localParticipant: LocalParticipant,
            localVideoTrackPublication: LocalVideoTrackPublication,
        ) {
            if (current === session) session.projection?.published(localVideoTrackPublication.localVideoTrack)
        }

        override fun onVideoTrackPublicationFailed(
            localParticipant: LocalParticipant,
            localVideoTrack: LocalVideoTrack,
            twilioException: TwilioException,
        ) {
            if (current === session) session.projection?.failed(localVideoTrack, PROJECTION_FAILED)
        }
    }

    /** Every change of a remote participant's tracks is settled by manageRemote. */
    private fun participantListener(session: ConnectedSession) = object : RemoteParticipant.Listener {
        private fun changed() {
            if (current === session) manageRemote(session)
        }

        override fun onAudioTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack,
        ) = changed()

        override fun onAudioTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack,
        ) = changed()

        override fun onVideoTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack,
        ) = changed()

        override fun onVideoTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack,
        ) = changed()

        override fun onVideoTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
        ) = changed()

        override fun onVideoTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
        ) = changed()
    }

    /**
     * One request in flight at a time; a request asked for meanwhile runs after it. A reply is
     * taken only for the current session and only when its revision is not lower than the one
     * held, so a late, older roster never replaces a newer one.
     */
    private fun requestSubscriptions(session: ConnectedSession) {
        val subscriber = session.room?.localParticipant?.sid ?: return
        if (current !== session || !session.connected) return
        if (session.subscriptionsPending) {
            session.subscriptionsAgain = true
            return
        }
        session.subscriptionsPending = true
        val request = SubscriptionRequest(session.lease.meetingId, session.authorization.roomSid, subscriber)
        val settle: (TwilioSubscriptionRoster?) -> Unit = { roster ->
            handler.post {
                if (current !== session) return@post
                session.subscriptionsPending = false
                val held = session.subscriptions
                if (roster == null) {
                    diagnostic("subscriptions_unavailable")
                } else if (held == null || roster.revision >= held.revision) {
                    session.subscriptions = roster
                    manageRemote(session)
                }
                if (session.subscriptionsAgain) {
                    session.subscriptionsAgain = false
                    requestSubscriptions(session)
                }
            }
        }
        try {
            gateway(request, settle)
        } catch (_: RuntimeException) {
            settle(null)
        }
    }

    /**
     * The media user a remote Twilio identity speaks or shares for: the subscription roster must
     * name the identity for that use, and the lifecycle roster must hold the same principal as an
     * active member under that media user.
     */
    private fun member(session: ConnectedSession, identity: String, screen: Boolean): Pair<String, TwilioRosterMember>? {
        val (mediaUserId, member) = session.subscriptions?.members?.entries
            ?.singleOrNull { (if (screen) it.value.screenIdentity else it.value.memberIdentity) == identity }
            ?.toPair() ?: return null
        val active = session.roster[mediaUserId] ?: return null
        return if (active.principalId == member.principalId) mediaUserId to member else null
    }

    private fun manageRemote(session: ConnectedSession) {
        val room = session.room ?: return
        if (!alive(session) || !session.connected) return
        val offered = linkedSetOf<String>()
        var shareTrack: RemoteVideoTrack? = null
        for (participant in room.remoteParticipants) {
            val speaker = member(session, participant.identity, screen = false)
            // Only the microphone track of a member who may speak and is not blocked is heard.
            val audible = speaker != null &&
                speaker.second.mayUseMicrophone &&
                session.roster[speaker.first]?.mayUseMicrophone == true &&
                speaker.first !in session.muted
            for (publication in participant.remoteAudioTracks) {
                publication.remoteAudioTrack?.enablePlayback(audible && publication.trackName == TWILIO_MICROPHONE_TRACK)
            }
            val sharer = member(session, participant.identity, screen = true) ?: continue
            if (!sharer.second.mayShareScreen ||
                session.roster[sharer.first]?.mayShareScreen != true ||
                sharer.first in session.muted
            ) {
                continue
            }
            for (publication in participant.remoteVideoTracks) {
                val track = publication.remoteVideoTrack ?: continue
                if (publication.trackName != TWILIO_SCREEN_TRACK || !publication.isTrackEnabled) continue
                offered += sharer.first
                if (sharer.first == session.selection?.first) shareTrack = track
            }
        }
        val previous = session.offeredScreens
        session.offeredScreens = offered
        for (removed in previous - offered) session.shareEvents?.available(removed, false)
        for (added in offered - previous) session.shareEvents?.available(added, true)
        val view = session.selection?.second
        if (shareTrack !== view?.track) {
            detachRenderer(session)
            if (view != null && shareTrack != null) attachRenderer(session, view, shareTrack)
        }
    }

    private fun attachRenderer(session: ConnectedSession, view: ScreenView, track: RemoteVideoTrack) {
        val member = session.selection?.first ?: return
        val renderer = SurfaceViewRenderer(view.context)
        renderer.init(null, TwilioMeetingMediaVideoEvents(member, this, session, view, track))
        view.addView(renderer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        view.renderer = renderer
        view.track = track
        track.addSink(renderer)
    }

    private fun detachRenderer(session: ConnectedSession) {
        val view = session.selection?.second ?: return
        val renderer = view.renderer
        if (renderer != null) {
            view.track?.removeSink(renderer)
            renderer.release()
            view.removeView(renderer)
        }
        view.renderer = null
        view.track = null
    }

    /**
     * Renderer events arrive on the render thread. A delivery is dropped unless, back on the main
     * looper, the session, the selected view and its track are still the ones the events were
     * made for.
     */
    internal fun deliverVideo(
        connected: ConnectedSession,
        view: ScreenView,
        track: RemoteVideoTrack,
        deliver: (MeetingMedia.RemoteShareEvents) -> Unit,
    ) {
        handler.post {
            if (current === connected && connected.selection?.second === view && view.track === track) {
                connected.shareEvents?.let(deliver)
            }
        }
    }

    override fun createRemoteShareView(context: Context): View = ScreenView(context)

    override fun setRemoteShareEvents(events: MeetingMedia.RemoteShareEvents?) {
        val session = current ?: return
        session.shareEvents = events
        // Re-announce every offered screen to the new listener.
        session.offeredScreens = emptySet()
        manageRemote(session)
    }

    /** The view must come from createRemoteShareView; a user not currently offered throws. */
    override fun startRemoteShare(userId: String, view: View) {
        val session = requireNotNull(current)
        check(alive(session) && session.connected && userId in session.offeredScreens)
        val screen = view as ScreenView
        detachRenderer(session)
        session.selection = userId to screen
        manageRemote(session)
    }

    override fun stopRemoteShare(userId: String) {
        val session = current ?: return
        if (session.selection?.first != userId) return
        detachRenderer(session)
        session.selection = null
        manageRemote(session)
    }

    /**
     * Does nothing if already requested and throws if it is not allowed now. The track is published
     * only after the microphone service reports ready.
     */
    override fun startMicrophone() {
        val session = requireNotNull(current)
        check(alive(session) && session.connected && session.lease.mayUseMicrophone)
        if (session.microphoneRequested) return
        session.microphoneRequested = true
        try {
            session.microphoneService = MeetingMicrophoneService.start(
                app,
                {
                    if (alive(session) && session.microphoneRequested) {
                        session.microphoneReady = true
                        applyMicrophone(session)
                    }
                },
                {
                    if (current === session) {
                        stopMicrophone()
                        session.events.error(MICROPHONE_FAILED)
                    }
                },
            )
        } catch (exception: RuntimeException) {
            session.microphoneRequested = false
            throw exception
        }
    }

    /**
     * Publishes the microphone track the first time it may send, and otherwise only enables or
     * disables it, so a reconnect or a lost permission never leaves it sending.
     */
    private fun applyMicrophone(session: ConnectedSession) {
        val local = session.room?.localParticipant ?: return
        val enabled = session.connected &&
            session.microphoneRequested &&
            session.microphoneReady &&
            session.lease.mayUseMicrophone
        val track = session.microphoneTrack
        if (track != null) {
            track.enable(enabled)
            return
        }
        if (!enabled) return
        val created = LocalAudioTrack.create(app, true, TWILIO_MICROPHONE_TRACK)
        if (created == null || !local.publishTrack(created)) {
            created?.release()
            stopMicrophone()
            session.events.error(MICROPHONE_FAILED)
            return
        }
        session.microphoneTrack = created
    }

    override fun stopMicrophone() {
        val session = current ?: return
        if (!session.microphoneRequested && session.microphoneService == null) return
        session.microphoneRequested = false
        session.microphoneReady = false
        session.microphoneService?.let { MeetingMicrophoneService.stop(app, it) }
        session.microphoneService = null
        releaseMicrophone(session)
    }

    private fun releaseMicrophone(session: ConnectedSession) {
        val track = session.microphoneTrack ?: return
        session.microphoneTrack = null
        runCatching { track.enable(false) }
        runCatching { session.room?.localParticipant?.unpublishTrack(track) }
        runCatching { track.release() }
    }

    /** The first change records the route to restore when the session ends. */
    override fun setSpeakerEnabled(enabled: Boolean): Boolean {
        val session = current ?: return false
        if (!alive(session) || !session.connected) return false
        return runCatching {
            if (session.originalSpeaker == null) session.originalSpeaker = audio.isSpeakerphoneOn
            audio.isSpeakerphoneOn = enabled
            session.speaker = enabled
            true
        }.getOrDefault(false)
    }

    /**
     * Keyed by media user id; the local user, inactive rows and rows without a media id are left
     * out. A changed roster asks the service to apply the room's subscriptions again.
     */
    override fun setRemoteRoster(members: List<MeetingLifecycleMember>, mutedPrincipals: Set<String>) {
        val session = current ?: return
        val roster = members
            .filter { it.state == "ACTIVE" && it.mediaUserId != session.lease.mediaUserId }
            .mapNotNull { member -> member.mediaUserId?.let { it to member } }
            .toMap()
        val changed = roster != session.roster
        session.roster = roster
        session.muted.clear()
        session.muted += roster.filterValues { it.principalId in mutedPrincipals }.keys
        if (changed) requestSubscriptions(session)
        manageRemote(session)
    }

    override fun setParticipantAudioMuted(mediaUserId: String, muted: Boolean): Boolean {
        val session = current ?: return false
        if (!alive(session) || mediaUserId !in session.roster) return false
        if (muted) session.muted += mediaUserId else session.muted -= mediaUserId
        manageRemote(session)
        return true
    }

    /**
     * Only one share at a time. TwilioMeetingProjection runs consent, the projection service,
     * capture and publishing, and sends STOPPED exactly once; the share is forgotten then.
     */
    override fun startSharing(events: (ShareEvent, Int?) -> Unit) {
        val session = requireNotNull(current)
        val local = session.room?.localParticipant
        check(alive(session) && session.connected && session.lease.mayShareScreen && session.projection == null && local != null)
        lateinit var projection: TwilioMeetingProjection
        projection = TwilioMeetingProjection(
            app,
            handler,
            local,
            { current === session && alive(session) && session.lease.mayShareScreen },
        ) { event, code ->
            if (event == ShareEvent.STOPPED && session.projection === projection) session.projection = null
            events(event, code)
        }
        session.projection = projection
        projection.request()
    }

    override fun stopSharing() {
        current?.projection?.stop()
    }

    override fun exit() {
        val session = current ?: return
        finish(session, 0)
    }

    /**
     * Runs at most once per session: current is cleared first, so callbacks fired during teardown
     * see a stale session and do nothing. The room is cleared before it is disconnected, so its own
     * disconnect callback does not report a failure.
     */
    private fun finish(session: ConnectedSession, reason: Int) {
        if (current !== session) return
        current = null
        session.deadline?.let(handler::removeCallbacks)
        session.projection?.stop()
        session.projection = null
        session.microphoneService?.let { MeetingMicrophoneService.stop(app, it) }
        session.playbackService?.let { MeetingPlaybackService.stop(app, it) }
        releaseMicrophone(session)
        detachRenderer(session)
        session.selection = null
        val room = session.room
        session.room = null
        session.connected = false
        runCatching { room?.disconnect() }
        session.originalSpeaker?.let { speaker -> runCatching { audio.isSpeakerphoneOn = speaker } }
        diagnostic("finished", reason)
        // A session that never entered reports its failure through entered rather than exited.
        if (!session.entered && reason != 0) {
            session.events.entered(reason.toLong())
        } else {
            session.events.exited(reason)
        }
    }

    private fun alive(session: ConnectedSession): Boolean = current === session &&
        SystemClock.elapsedRealtime() < session.elapsedDeadlineMillis

    /**
     * As with LiveKit, the timer never reaches past 30 s from now, whatever the lease says, so the
     * lease has to be renewed to stay alive; the deadline is kept on elapsedRealtime.
     */
    private fun armDeadline(session: ConnectedSession) {
        session.deadline?.let(handler::removeCallbacks)
        val deadline = Runnable {
            if (current === session) {
                session.events.localLeaseExpired()
                if (current === session) finish(session, ROOM_FAILED)
            }
        }
        session.deadline = deadline
        val wall = (session.lease.leaseExpiresAtMillis - System.currentTimeMillis()).coerceIn(0, 30_000)
        session.elapsedDeadlineMillis = SystemClock.elapsedRealtime() + wall
        handler.postDelayed(deadline, wall)
    }

    /** Diagnostics go to their sink on the worker, away from the media thread. */
    private fun diagnostic(event: String, sdkCode: Int = 0) {
        runCatching { enqueue { logTwilioDiagnostic(TwilioMediaDiagnostic(event, sdkCode)) } }
    }

    private companion object {
        const val MICROPHONE_FAILED = -80001
        const val ROOM_FAILED = -3307
        const val PROJECTION_FAILED = -2411
    }
}

/**
 * Hands a renderer event of the given session, view and track to the remote-share listener on
 * the main looper, if all three are still current there.
 */
internal fun deliverVideoEvent(
    owner: TwilioMeetingMedia,
    connected: TwilioMeetingMedia.ConnectedSession,
    view: TwilioMeetingMedia.ScreenView,
    track: RemoteVideoTrack,
    deliver: (MeetingMedia.RemoteShareEvents) -> Unit,
) = owner.deliverVideo(connected, view, track, deliver)
