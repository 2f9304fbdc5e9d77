/*
 * Connects the device to a LiveKit room for one meeting at a time and turns room state into calls
 * on MeetingMedia.Events. The single active Session lives in `current`, and every callback first
 * checks identity against it, so callbacks from an ended session do nothing. enter arms a lease
 * deadline and connects. renew either extends that deadline or, after a recoverable disconnect,
 * reconnects with a fresh token. Room events pass through onEvent into connected, manageRemote or
 * finish. manageRemote turns the roster, mute set and viewing selection into subscriptions,
 * offered screens and at most one rendered share track. Microphone, speaker routing and screen
 * capture sit on top, and each is gated by alive().
 */
package local.meeting.nativecheck

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.ScreenSharePresets
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoSink

import java.util.concurrent.CancellationException

/**
 * Session state is read and written from handler posts and a Main.immediate scope. For that reason
 * the stats and frame callbacks hop back through handler.post before they write anything.
 */
internal class LiveKitMeetingMedia(context: Context) : MeetingMedia {
    /**
     * One screen-share attempt. pendingConsent holds the handle from the consent request until its
     * callback runs, and job is the publishing coroutine. Stale callbacks are told apart by
     * comparing session.capture with this instance by identity.
     */
    private class Capture(val events: (ShareEvent, Int?) -> Unit) {
        var pendingConsent: Long? = null
        var job: Job? = null
    }

    /**
     * State for one enter. It is never reused: finish clears current, so every later check of the
     * form `current === session` fails for it.
     */
    private class Session(
        var lease: MeetingLease,
        val events: MeetingMedia.Events,
        val subscriptionRetry: LiveKitSubscriptionRetry
    ) {
        /**
         * The SupervisorJob keeps a failing child coroutine from cancelling its siblings.
         * Main.immediate runs launched code without a redispatch when the caller is already on the
         * main thread.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        var room: Room? = null
        var roomJob: Job? = null
        var audioStats: Job? = null
        /**
         * A monotonic-clock instant, set by armDeadline and compared by alive.
         */
        var elapsedDeadlineMillis = 0L
        var deadline: Runnable? = null
        var connected = false
        /**
         * Becomes true on the first successful connected(). It picks entered versus
         * connectionRecovered, and in finish it picks entered versus exited.
         */
        var entered = false
        /**
         * True between a recoverable disconnect and the next connected(). renew reconnects only
         * while this is true and room is null.
         */
        var recovering = false
        /**
         * Set by startMicrophone. The microphone is enabled only when microphoneReady, set by the
         * service's ready callback, is also true.
         */
        var microphoneRequested = false
        var microphoneReady = false
        var microphoneService: Long? = null
        var playbackService: Long? = null
        var microphoneJob: Job? = null
        /**
         * Keyed by mediaUserId. It holds only ACTIVE members other than the local user (see
         * setRemoteRoster).
         */
        var roster = emptyMap<String, MeetingLifecycleMember>()
        val muted = mutableSetOf<String>()
        /**
         * The last subscribed state requested for each publication sid. It stops repeated
         * setSubscribed calls, and a value of true is required before a failed subscription may be
         * retried.
         */
        val requestedSubscriptions = linkedMapOf<String, Boolean>()
        /**
         * Stays null until the first successful route change, which records originalSpeaker or
         * originalRoute. finish restores the route only when this is non-null.
         */
        var speaker: Boolean? = null
        var originalSpeaker: Boolean? = null
        var originalRoute: AudioDeviceInfo? = null
        /**
         * The mediaUserId chosen for viewing, paired with the renderer supplied by
         * startRemoteShare.
         */
        var selection: Pair<String, TextureViewRenderer>? = null
        var renderSink: VideoSink? = null
        var renderTrack: VideoTrack? = null
        /**
         * The mediaUserIds whose screen share has been announced as available through shareEvents.
         */
        var offeredScreens = emptySet<String>()
        var shareEvents: MeetingMedia.RemoteShareEvents? = null
        var capture: Capture? = null
    }

    private val app = context.applicationContext
    /**
     * Construction fails if the platform returns no AudioManager.
     */
    private val audio = checkNotNull(app.getSystemService(AudioManager::class.java))
    private val handler = Handler(Looper.getMainLooper())
    private var current: Session? = null

    /**
     * Throws if a session is already active or if the grant has no LiveKit authorization.
     * Subscription retries are scheduled on the main handler, and the returned lambda cancels the
     * posted runnable.
     */
    override fun enter(grant: MeetingGrant, events: MeetingMedia.Events) {
        check(current == null)
        val authorization = requireNotNull(grant.liveKitAuthorization)
        val session = Session(
            lease = authorization.lease,
            events = events,
            subscriptionRetry = LiveKitSubscriptionRetry(
                schedule = { delayMillis, action ->
                    val runnable = Runnable(action)
                    handler.postDelayed(runnable, delayMillis)
                    ({ handler.removeCallbacks(runnable) })
                }
            )
        )
        // current must be set before connect, because connect can call finish synchronously, and
        // finish ignores any session that is not current.
        current = session
        armDeadline(session)
        connect(session, authorization)
    }

    /**
     * Returns false and changes nothing unless every binding matches. The revision may stay equal,
     * but the expiry must strictly grow. Example: old revision 5 expiring at T; new revision 5 at
     * T+1 is accepted, new revision 4 is rejected, and revision 6 at T is rejected.
     */
    override fun renew(grant: MeetingGrant): Boolean {
        val next = grant.liveKitAuthorization ?: return false
        val session = current ?: return false
        val old = session.lease
        val replacement = next.lease
        val oldLiveKit = old.liveKit ?: return false
        val nextLiveKit = replacement.liveKit ?: return false
        // Changing any binding after admission is a second admission, not a renewal.
        if (!alive(session) ||
            !next.hasToken() ||
            old.meetingId != replacement.meetingId ||
            old.mediaUserId != replacement.mediaUserId ||
            oldLiveKit.roomName != nextLiveKit.roomName ||
            oldLiveKit.identity != nextLiveKit.identity ||
            oldLiveKit.serverUrl != nextLiveKit.serverUrl ||
            replacement.revision < old.revision ||
            replacement.leaseExpiresAtMillis <= old.leaseExpiresAtMillis) {
            return false
        }
        session.lease = replacement
        // Permissions withdrawn by the new lease take effect at once.
        if (!replacement.mayUseMicrophone) stopMicrophone()
        if (!replacement.mayShareScreen) stopSharing()
        armDeadline(session)
        // After a recoverable disconnect the room is already closed, so the new token is used to
        // connect again. Otherwise the token is not needed and is discarded.
        if (session.recovering && session.room == null) {
            connect(session, next)
        } else {
            next.discard()
        }
        return true
    }

    private fun connect(
        session: Session,
        authorization: LiveKitMeetingAuthorization
    ) {
        val live = requireNotNull(session.lease.liveKit)
        // The join token is taken from the authorization once per connect attempt.
        val joinToken = authorization.consume()
        // The one preset supplies both the capture parameters and the encoding for local screen
        // shares.
        val quality = ScreenSharePresets.H720_FPS15
        val room = try {
            LiveKit.create(
                appContext = app,
                options = RoomOptions(
                    adaptiveStream = false,
                    dynacast = false,
                    screenShareTrackCaptureDefaults = LocalVideoTrackOptions(
                        isScreencast = true,
                        captureParams = quality.capture
                    ),
                    screenShareTrackPublishDefaults = VideoTrackPublishDefaults(
                        videoEncoding = quality.encoding
                    )
                )
            )
        } catch (_: RuntimeException) {
            finish(session, ROOM_FAILED)
            return
        }
        session.room = room
        // roomJob is the parent of both the event collector and the connect call, so closeRoom's
        // cancel stops both.
        session.roomJob = session.scope.launch {
            // The collector starts before connect so that events raised during connect are seen.
            launch {
                room.events.collect { event -> onEvent(session, room, event) }
            }
            try {
                withTimeout(18_000) {
                    room.connect(
                        url = live.serverUrl,
                        token = joinToken
                    )
                }
                // A Connected event may already have run connected(). The guard also ignores a
                // room that was replaced or closed while connect was suspended.
                if (current === session && session.room === room && !session.connected) {
                    connected(session, room)
                }
            } catch (cancellation: CancellationException) {
                // Only the connect timeout is a media failure; other cancellations propagate.
                if (cancellation !is TimeoutCancellationException || session.room !== room) throw cancellation
                finish(session, ROOM_FAILED)
            } catch (_: Exception) {
                if (session.room === room) finish(session, ROOM_FAILED)
            }
        }
    }

    /**
     * Ends the session if the room or local identity differs from the lease's binding, or if the
     * lease is no longer alive.
     */
    private fun connected(session: Session, room: Room) {
        val live = session.lease.liveKit
        if (!alive(session) ||
            live == null ||
            room.name != live.roomName ||
            room.localParticipant.identity?.value != live.identity
        ) {
            finish(session, ROOM_FAILED)
            return
        }
        session.connected = true
        val firstConnection = !session.entered
        session.entered = true
        session.recovering = false
        // Subscriptions are requested again from the current roster.
        session.requestedSubscriptions.clear()
        // Started once per session, with a failure stored as null. It is kept across reconnects
        // and stopped only in finish.
        if (session.playbackService == null) {
            session.playbackService = runCatching {
                MeetingPlaybackService.start(
                    context = app,
                    ready = {},
                    unavailable = {}
                )
            }.getOrNull()
        }
        // Defaults to the speaker on the first connection and reapplies the last choice on a
        // reconnect. This works here because connected is already true.
        setSpeakerEnabled(session.speaker ?: true)
        sampleAudioTraffic(session, room)
        if (session.microphoneRequested && session.microphoneReady) {
            applyMicrophone(session)
        }
        manageRemote(session)
        // The first connection reports entered(1); later ones report recovery.
        if (firstConnection) session.events.entered(1L) else session.events.connectionRecovered()
    }

    /**
     * Events from a room that has been closed are dropped, because closeRoom cancels the
     * collector's job.
     */
    private fun onEvent(session: Session, room: Room, event: RoomEvent) {
        if (event is RoomEvent.Connected || event is RoomEvent.Reconnected) {
            if (!session.connected) connected(session, room)
            return
        }
        // Acts only on the first Reconnecting while connected. The renderer is detached but the
        // selection is kept, so the next manageRemote after Reconnected attaches the share track
        // again.
        if (event is RoomEvent.Reconnecting) {
            if (session.connected) {
                session.connected = false
                session.subscriptionRetry.pause()
                session.audioStats?.cancel()
                session.audioStats = null
                session.events.audioTraffic(0, 0)
                detachRenderer(session)
                session.events.connectionLost()
            }
            return
        }
        if (event is RoomEvent.Disconnected) {
            val reason = event.reason
            // Recovery is attempted once per outage, and only after a first entry and while the
            // lease is alive. A disconnect that is repeated or comes too early ends the session.
            if (
                session.entered &&
                !session.recovering &&
                alive(session) &&
                reason.name in RECOVERABLE_DISCONNECTS
            ) {
                if (session.connected) session.events.connectionLost()
                session.recovering = true
                session.connected = false
                // The capture is stopped before closeRoom while session.room is still set.
                // Cancelling roomJob from inside its own collector does not interrupt the
                // remaining synchronous calls, so connectionAuthorizationExpired still runs; it
                // asks for the grant that renew uses to reconnect.
                stopSharing()
                closeRoom(session)
                session.events.connectionAuthorizationExpired()
                return
            }
            // Non-recoverable reasons are mapped to the exit code passed to finish.
            val exit = when (reason.name) {
                "PARTICIPANT_REMOVED" -> 1
                "ROOM_DELETED" -> 2
                else -> ROOM_FAILED
            }
            finish(session, exit)
            return
        }
        if (event is RoomEvent.FailedToConnect) {
            finish(session, ROOM_FAILED)
            return
        }
        if (event is RoomEvent.ActiveSpeakersChanged) {
            val local = event.speakers.firstOrNull { it === room.localParticipant }
            // The local participant's level is scaled from 0..1 to 0..100 and clamped; for
            // example, 0.42 becomes 42. If the local participant is not among the speakers, the
            // level is 0.
            val level = ((local?.audioLevel ?: 0f) * 100f).toInt().coerceIn(0, 100)
            session.events.audioLevel(level)
            return
        }
        if (event is RoomEvent.TrackSubscriptionFailed) {
            val participant = event.participant
            val publications = participant.trackPublications.values.filterIsInstance<RemoteTrackPublication>()
            // The failed publication is looked up by sid among the participant's remote
            // publications. If there is no match, or more than one, the event is ignored.
            val publication = publications.singleOrNull { it.sid == event.sid } ?: return
            session.subscriptionRetry.failed(
                publication = publication,
                stillAuthorized = {
                    mayRetrySubscription(session, room, participant, publication)
                },
                retry = {
                    publication.setSubscribed(true)
                }
            )
            return
        }
        if (event is RoomEvent.TrackSubscribed) {
            session.subscriptionRetry.subscribed(event.publication)
            manageRemote(session)
            return
        }
        // Any change to membership, publications or mutes reruns the reconciliation.
        if (event is RoomEvent.ParticipantConnected ||
            event is RoomEvent.ParticipantDisconnected ||
            event is RoomEvent.TrackPublished ||
            event is RoomEvent.TrackUnpublished ||
            event is RoomEvent.TrackUnsubscribed ||
            event is RoomEvent.TrackMuted ||
            event is RoomEvent.TrackUnmuted
        ) {
            manageRemote(session)
        }
    }

    /**
     * A retry is allowed only if the same room is still connected and alive and the publication is
     * still unsubscribed and allowed. The last requested state must be true, and the publication
     * must still belong to a participant present under exactly one identity. Finally,
     * wantsSubscription must still agree.
     */
    private fun mayRetrySubscription(
        session: Session,
        room: Room,
        participant: RemoteParticipant,
        publication: RemoteTrackPublication
    ): Boolean {
        if (
            !alive(session) ||
            !session.connected ||
            session.room !== room ||
            publication.subscribed ||
            !publication.subscriptionAllowed ||
            session.requestedSubscriptions[publication.sid] != true
        ) {
            return false
        }
        if (participant.trackPublications.values.none { it === publication }) return false
        val identity = room.remoteParticipants.entries.singleOrNull { it.value === participant }
            ?.key?.value ?: return false
        return wantsSubscription(session, identity, publication)
    }

    /**
     * Every 1.5 s it asks for publisher and subscriber stats. The callbacks post their totals
     * through the handler. Each report uses whatever totals arrived before the delay ended, and
     * sent traffic is reported as 0 while the microphone is not requested.
     */
    private fun sampleAudioTraffic(session: Session, room: Room) {
        session.audioStats?.cancel()
        session.audioStats = session.scope.launch {
            var lastOut = 0L
            var lastIn = 0L
            var out = 0L
            var input = 0L
            while (alive(session) && session.room === room && session.connected) {
                room.getPublisherRTCStats { report ->
                    handler.post { out = report.audioBytes("outbound-rtp", "bytesSent") }
                }
                room.getSubscriberRTCStats { report ->
                    handler.post { input = report.audioBytes("inbound-rtp", "bytesReceived") }
                }
                delay(1_500)
                // State may change during the delay, so it is checked again before reporting.
                if (!session.connected || session.room !== room) break
                session.events.audioTraffic(
                    sentKbps = if (session.microphoneRequested) out.rateKbps(lastOut) else 0,
                    receivedKbps = input.rateKbps(lastIn)
                )
                lastOut = out
                lastIn = input
            }
            // Reached only on a normal loop exit. A cancel throws out of delay instead, which is
            // why the Reconnecting handler reports zeros itself.
            session.events.audioTraffic(0, 0)
        }
    }

    /**
     * Sums one byte counter across every stats entry of the given type whose kind, or else
     * mediaType, is audio. Non-numeric values count as 0.
     */
    private fun RTCStatsReport.audioBytes(type: String, field: String): Long = statsMap.values
        .filter { it.type == type && (it.members["kind"] ?: it.members["mediaType"]) == "audio" }
        .sumOf { (it.members[field] as? Number)?.toLong() ?: 0L }

    /**
     * A negative delta, such as after a counter reset, gives 0. Example: 30,000 bytes in 1.5 s is
     * 240,000 bits / 1,500 ms, or 160 kbps. The clamp caps the result at 53,333.
     */
    private fun Long.rateKbps(previous: Long): Int {
        val bytes = (this - previous).coerceIn(0L, 10_000_000L)
        return ((bytes * 8L) / 1_500L).toInt()
    }

    /**
     * Throws without a connected, alive session or without permission in the lease. A second call
     * while the microphone is requested does nothing.
     */
    override fun startMicrophone() {
        val session = requireNotNull(current)
        check(alive(session) && session.connected && session.lease.mayUseMicrophone)
        if (session.microphoneRequested) return
        session.microphoneRequested = true
        try {
            session.microphoneService = MeetingMicrophoneService.start(
                context = app,
                ready = {
                    if (alive(session) && session.microphoneRequested) {
                        session.microphoneReady = true
                        applyMicrophone(session)
                    }
                },
                unavailable = {
                    if (current === session) {
                        stopMicrophone()
                        session.events.error(MICROPHONE_FAILED)
                    }
                }
            )
        } catch (exception: RuntimeException) {
            // The flag is reset so that a later call can try again.
            session.microphoneRequested = false
            throw exception
        }
    }

    /**
     * The last call wins: an earlier job is cancelled, and its cancellation does nothing more.
     * When disabling, the mute is applied synchronously before the asynchronous disable and again
     * after it; enabling clears it first. IllegalStateException only forces the mute; any other
     * failure stops the microphone and reports MICROPHONE_FAILED.
     */
    private fun applyMicrophone(session: Session) {
        // Without a room, for example during recovery, there is nothing to apply. connected()
        // applies the state again once both flags are set.
        val room = session.room ?: return
        session.microphoneJob?.cancel()
        val enabled = session.connected &&
            session.microphoneRequested &&
            session.microphoneReady &&
            session.lease.mayUseMicrophone
        room.setMicrophoneMute(!enabled)
        session.microphoneJob = session.scope.launch {
            try {
                room.localParticipant.setMicrophoneEnabled(enabled)
                if (!enabled) room.setMicrophoneMute(true)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: IllegalStateException) {
                room.setMicrophoneMute(true)
            } catch (_: Exception) {
                if (current === session) {
                    stopMicrophone()
                    session.events.error(MICROPHONE_FAILED)
                }
            }
        }
    }

    /**
     * Returns early when neither a request nor a service exists. Otherwise it clears both flags,
     * so the final applyMicrophone disables and mutes.
     */
    override fun stopMicrophone() {
        val session = current ?: return
        if (!session.microphoneRequested && session.microphoneService == null) return
        session.microphoneRequested = false
        session.microphoneReady = false
        session.microphoneService?.let { MeetingMicrophoneService.stop(app, it) }
        session.microphoneService = null
        applyMicrophone(session)
    }

    /**
     * Returns false when there is no alive, connected session, when no device of the wanted type
     * exists, when the platform refuses, or when anything throws. The inline runCatching lets
     * `return false` leave the whole method. On API 31 and above the communication device is
     * switched; below that, the speakerphone flag is switched.
     */
    override fun setSpeakerEnabled(enabled: Boolean): Boolean {
        val session = current ?: return false
        if (!alive(session) || !session.connected) return false
        return runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                val type = if (enabled) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } else {
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
                val device = audio.availableCommunicationDevices.firstOrNull { it.type == type }
                    ?: return false
                val previous = audio.communicationDevice
                if (!audio.setCommunicationDevice(device)) return false
                // Only the first successful change records the route, which finish puts back.
                if (session.speaker == null) session.originalRoute = previous
            } else {
                val previous = audio.isSpeakerphoneOn
                if (session.speaker == null) session.originalSpeaker = previous
                audio.isSpeakerphoneOn = enabled
            }
            session.speaker = enabled
            true
        }.getOrDefault(false)
    }

    /**
     * Rebuilds both the roster and the mute set from scratch. Per-user mutes set through
     * setParticipantAudioMuted are lost unless mutedPrincipals contains that member's principal.
     * If several members share a mediaUserId, toMap keeps the last one.
     */
    override fun setRemoteRoster(
        members: List<MeetingLifecycleMember>,
        mutedPrincipals: Set<String>
    ) {
        val session = current ?: return
        // The principal never becomes a media identity here; only the active lifecycle row does.
        session.roster = members
            .filter { it.state == "ACTIVE" && it.mediaUserId != session.lease.mediaUserId }
            .mapNotNull { member -> member.mediaUserId?.let { it to member } }
            .toMap()
        session.muted.clear()
        session.muted += session.roster.filterValues { it.principalId in mutedPrincipals }.keys
        manageRemote(session)
    }

    /**
     * Mutes are local. They are allowed only for a mediaUserId in the current roster, and they are
     * applied through the subscription reconciliation.
     */
    override fun setParticipantAudioMuted(mediaUserId: String, muted: Boolean): Boolean {
        val session = current ?: return false
        if (!alive(session) || mediaUserId !in session.roster) return false
        if (muted) session.muted += mediaUserId else session.muted -= mediaUserId
        manageRemote(session)
        return true
    }

    /**
     * Reconciles the room with the roster, mute set and selection. An identity such as "screen-u7"
     * resolves to roster["u7"]. A screen is offered when its owner may share and is not muted and
     * the publication is not muted. Only the selected user's share is subscribed. If several
     * qualify, the last one iterated becomes shareTrack. Its track may still be null until
     * TrackSubscribed triggers another pass.
     */
    private fun manageRemote(session: Session) {
        val room = session.room ?: return
        if (!alive(session) || !session.connected) return
        val offered = linkedSetOf<String>()
        val publicationSids = linkedSetOf<String>()
        val remotePublications = mutableListOf<RemoteTrackPublication>()
        var shareTrack: VideoTrack? = null
        for ((identity, participant) in room.remoteParticipants.entries) {
            val raw = identity.value
            val member = session.roster[raw]
                ?: raw.takeIf { it.startsWith("screen-") }
                    ?.removePrefix("screen-")?.let(session.roster::get)
            for (publication in participant.trackPublications.values.filterIsInstance<RemoteTrackPublication>()) {
                val source = publication.source
                val media = member?.mediaUserId
                if (source == Track.Source.SCREEN_SHARE &&
                    member != null &&
                    media != null &&
                    member.mayShareScreen &&
                    media !in session.muted &&
                    !publication.muted
                ) {
                    offered += media
                }
                val subscribed = wantsSubscription(session, raw, publication)
                remotePublications += publication
                if (!subscribed) session.subscriptionRetry.unwanted(publication)
                publicationSids += publication.sid
                // Only toggle the publication when the requested state changes.
                if (session.requestedSubscriptions.put(publication.sid, subscribed) != subscribed) {
                    publication.setSubscribed(subscribed)
                }
                if (subscribed && source == Track.Source.SCREEN_SHARE) {
                    shareTrack = publication.track as? VideoTrack
                }
            }
        }
        // Sids and retry entries for publications no longer in the room are dropped.
        session.requestedSubscriptions.keys.retainAll(publicationSids)
        session.subscriptionRetry.retain(remotePublications)
        val previous = session.offeredScreens
        session.offeredScreens = offered
        // Removals are announced before additions.
        for (removed in previous - offered) session.shareEvents?.available(removed, false)
        for (added in offered - previous) session.shareEvents?.available(added, true)
        // The renderer is swapped only when the selected track changes by identity.
        if (shareTrack !== session.renderTrack) {
            detachRenderer(session)
            shareTrack?.let { attachRenderer(session, it) }
        }
    }

    /**
     * A microphone track needs a direct roster match, because a "screen-" identity never
     * qualifies. It also needs microphone permission and no mute. A screen share needs its owner
     * to be selected, unmuted and allowed to share. Every other source is never subscribed.
     */
    private fun wantsSubscription(
        session: Session,
        identity: String,
        publication: RemoteTrackPublication
    ): Boolean {
        val direct = session.roster[identity]
        val member = direct
            ?: identity.takeIf { it.startsWith("screen-") }
                ?.removePrefix("screen-")?.let(session.roster::get)
        return when (publication.source) {
            Track.Source.MICROPHONE ->
                direct?.mayUseMicrophone == true && identity !in session.muted
            Track.Source.SCREEN_SHARE -> {
                val media = member?.mediaUserId
                member != null &&
                    media != null &&
                    member.mayShareScreen &&
                    media !in session.muted &&
                    !publication.muted &&
                    media == session.selection?.first
            }
            else -> false
        }
    }

    /**
     * startRemoteShare casts the view to this type, so callers must pass a view created here.
     */
    override fun createRemoteShareView(context: Context): View = TextureViewRenderer(context)

    override fun setRemoteShareEvents(events: MeetingMedia.RemoteShareEvents?) {
        val session = current ?: return
        session.shareEvents = events
        // Re-announce every offered screen to the new listener.
        session.offeredScreens = emptySet()
        manageRemote(session)
    }

    /**
     * Throws unless the user's screen is currently offered. The previous renderer is released
     * before the new one is initialised. manageRemote then subscribes and attaches the track once
     * it exists.
     */
    override fun startRemoteShare(userId: String, view: View) {
        val session = requireNotNull(current)
        val room = requireNotNull(session.room)
        check(alive(session) && session.connected && userId in session.offeredScreens)
        clearSelection(session)
        val renderer = view as TextureViewRenderer
        room.initVideoRenderer(renderer)
        session.selection = userId to renderer
        manageRemote(session)
    }

    private fun attachRenderer(session: Session, track: VideoTrack) {
        // Without a selection, no renderer is attached and renderTrack stays unchanged.
        val selection = session.selection ?: return
        // One-element arrays let the sink lambda keep the last size between frames.
        val lastWidth = IntArray(1)
        val lastHeight = IntArray(1)
        val sink = VideoSink { frame ->
            val width = frame.rotatedWidth
            val height = frame.rotatedHeight
            // Only size changes are posted. Example: the first 1280x720 frame sends frameSize and
            // firstFrame; a later 720x1280 frame sends only frameSize.
            if (width != lastWidth[0] || height != lastHeight[0]) {
                val first = lastWidth[0] == 0
                lastWidth[0] = width
                lastHeight[0] = height
                handler.post {
                    // A post that arrives after the selection or track has changed is dropped.
                    if (
                        current === session &&
                        session.selection === selection &&
                        session.renderTrack === track
                    ) {
                        session.shareEvents?.frameSize(selection.first, width, height)
                        if (first) session.shareEvents?.firstFrame(selection.first)
                    }
                }
            }
        }
        session.renderTrack = track
        session.renderSink = sink
        track.addRenderer(selection.second)
        track.addRenderer(sink)
    }

    /**
     * The selection is kept, so a later manageRemote can attach to the same renderer again.
     */
    private fun detachRenderer(session: Session) {
        val track = session.renderTrack
        if (track != null) {
            session.selection?.second?.let(track::removeRenderer)
            session.renderSink?.let(track::removeRenderer)
        }
        session.renderTrack = null
        session.renderSink = null
    }

    /**
     * Ignored unless userId is the current selection.
     */
    override fun stopRemoteShare(userId: String) {
        val session = current ?: return
        if (session.selection?.first != userId) return
        clearSelection(session)
        manageRemote(session)
    }

    private fun clearSelection(session: Session) {
        // Detaching before release keeps the track from feeding a released renderer.
        detachRenderer(session)
        session.selection?.second?.release()
        session.selection = null
    }

    /**
     * Only one capture at a time. Every failure ends in finishCapture, which sends STOPPED with
     * SCREEN_FAILED. STARTED is sent only once publishing succeeds and the capture is still current.
     */
    override fun startSharing(events: (ShareEvent, Int?) -> Unit) {
        val session = requireNotNull(current)
        // Throws if a capture already exists, so only one can run at a time.
        check(alive(session) && session.connected && session.lease.mayShareScreen && session.capture == null)
        val capture = Capture(events)
        session.capture = capture
        try {
            // The handle is kept so that finishCapture and finish can cancel a consent dialog that
            // is still open.
            capture.pendingConsent = TwilioProjectionConsentActivity.request(app) { resultCode, data ->
                capture.pendingConsent = null
                // A result for a capture that was already stopped is ignored.
                if (session.capture !== capture) return@request
                // Refusal, missing data, or loss of the session, connection or permission during
                // the dialog all end the capture.
                if (resultCode != Activity.RESULT_OK ||
                    data == null ||
                    !alive(session) ||
                    !session.connected ||
                    !session.lease.mayShareScreen
                ) {
                    finishCapture(session, capture, SCREEN_FAILED)
                    return@request
                }
                val room = session.room ?: run {
                    finishCapture(session, capture, SCREEN_FAILED)
                    return@request
                }
                // The job is kept so that a stop during publishing can cancel it.
                capture.job = session.scope.launch {
                    try {
                        room.localParticipant.setScreenShareEnabled(true, data)
                        if (current === session && session.capture === capture) {
                            capture.events(ShareEvent.STARTED, null)
                        }
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (_: Exception) {
                        finishCapture(session, capture, SCREEN_FAILED)
                    }
                }
            }
        } catch (_: RuntimeException) {
            finishCapture(session, capture, SCREEN_FAILED)
        }
    }

    /**
     * A stop requested by the user sends STOPPED with no error code.
     */
    override fun stopSharing() {
        val session = current ?: return
        val capture = session.capture ?: return
        finishCapture(session, capture, null)
    }

    /**
     * The identity check runs each capture's teardown once. session.capture is cleared before the
     * asynchronous disable, so a new startSharing is allowed at once. A failure to disable is
     * ignored, and STOPPED is still sent.
     */
    private fun finishCapture(session: Session, capture: Capture, error: Int?) {
        if (session.capture !== capture) return
        session.capture = null
        capture.pendingConsent?.let { TwilioProjectionConsentActivity.cancel(it) }
        capture.job?.cancel()
        val room = session.room
        session.scope.launch {
            try {
                room?.localParticipant?.setScreenShareEnabled(false)
            } catch (_: Exception) {
            }
            capture.events(ShareEvent.STOPPED, error)
        }
    }

    /**
     * Reason 0 always reports exited(0), even before entry.
     */
    override fun exit() {
        val session = current ?: return
        finish(session, 0)
    }

    /**
     * session.room is nulled first, so pending connect and stats code that compares rooms stops.
     * Clearing the selection releases the renderer, so viewing must be started again after a
     * recovery. Errors from disconnect and release are ignored.
     */
    private fun closeRoom(session: Session) {
        val room = session.room
        session.room = null
        session.subscriptionRetry.clear()
        session.roomJob?.cancel()
        session.audioStats?.cancel()
        session.audioStats = null
        session.roomJob = null
        clearSelection(session)
        runCatching { room?.disconnect() }
        runCatching { room?.release() }
    }

    /**
     * Runs once per session, and current is nulled first so every check made during teardown
     * fails. The capture is stopped inline because the scope is cancelled a few steps later and
     * could not run finishCapture's coroutine.
     */
    private fun finish(session: Session, reason: Int) {
        if (current !== session) return
        current = null
        session.deadline?.let(handler::removeCallbacks)
        session.capture?.let { capture ->
            capture.pendingConsent?.let { TwilioProjectionConsentActivity.cancel(it) }
            capture.job?.cancel()
            capture.events(ShareEvent.STOPPED, null)
            session.capture = null
        }
        session.microphoneService?.let { MeetingMicrophoneService.stop(app, it) }
        session.playbackService?.let { MeetingPlaybackService.stop(app, it) }
        closeRoom(session)
        session.scope.cancel()
        // The route is restored only if it was changed. On API 31 and above it falls back to
        // clearing the device when there is no original or the original is refused; older versions
        // default the flag to off.
        if (session.speaker != null) {
            runCatching {
                if (Build.VERSION.SDK_INT >= 31) {
                    val route = session.originalRoute
                    if (route == null || !audio.setCommunicationDevice(route)) {
                        audio.clearCommunicationDevice()
                    }
                } else {
                    audio.isSpeakerphoneOn = session.originalSpeaker ?: false
                }
            }
        }
        // A failure before the first entry is reported through entered with the error code; for
        // example, a connect timeout gives entered(ROOM_FAILED). Every other end reports exited.
        if (!session.entered && reason != 0) {
            session.events.entered(reason.toLong())
        } else {
            session.events.exited(reason)
        }
    }

    /**
     * Requires both the current session and an unexpired monotonic deadline.
     */
    private fun alive(session: Session): Boolean = current === session &&
        SystemClock.elapsedRealtime() < session.elapsedDeadlineMillis

    /**
     * The remaining wall-clock lease is capped at 30 s and converted to elapsedRealtime, so later
     * wall-clock changes do not move it. Example: 120 s left gives 30 s, 10 s left gives 10 s, and
     * an expired lease gives 0, so alive is false at once. A long lease therefore still needs a
     * renew within each 30 s window.
     */
    private fun armDeadline(session: Session) {
        session.deadline?.let(handler::removeCallbacks)
        val deadline = Runnable {
            if (current === session) {
                session.events.localLeaseExpired()
                // Checked again because the listener may already have ended the session.
                if (current === session) finish(session, ROOM_FAILED)
            }
        }
        session.deadline = deadline
        val wall = (session.lease.leaseExpiresAtMillis - System.currentTimeMillis())
            .coerceIn(0, 30_000)
        session.elapsedDeadlineMillis = SystemClock.elapsedRealtime() + wall
        handler.postDelayed(deadline, wall)
    }

    /**
     * The codes are passed to finish and events.error. The reason names are compared with the
     * disconnect reason's name.
     */
    private companion object {
        const val MICROPHONE_FAILED = -80001
        const val ROOM_FAILED = -3307
        const val SCREEN_FAILED = -1308

        val RECOVERABLE_DISCONNECTS =
            setOf("SIGNAL_CLOSE", "STATE_MISMATCH", "CONNECTION_TIMEOUT")
    }
}
