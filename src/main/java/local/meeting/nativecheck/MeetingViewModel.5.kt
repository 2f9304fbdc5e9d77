package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

// This file shows part of the class MeetingViewModel. This part covers the share and join
// deadlines, lease renewal, and the handling of renewal results. Other members live in other parts.
// Members used here that are declared in other parts:
//   fun refreshMeetingLifecycle(function: Function1<*, Unit>? = null)
//   fun requestMeetingLifecycle(force: Boolean, function: Function1<*, Unit>? = null)
//   fun setSnapshot(snapshot: MeetingSnapshot)
//   val snapshot: MeetingSnapshot
//   fun localLeaseLapsed(expired: Boolean = false)
//   fun alive(): Boolean
//   fun authorizedMedia(): Boolean
//   fun rememberExit(message: String, code: Int? = null)
//   fun abnormalExit(reason: String, code: Int? = null)
//   fun stopMicrophone()
//   fun stopSharing()
//   fun requestExit(stopMedia: Boolean = false, leaveRoom: Boolean = false, notifyRemote: Boolean = false)
//   by name only: retireRemoteShares, scheduleExpiry
class MeetingViewModel(
    private val provider: MeetingProvider,
    private val now: () -> Long,
    private val dispatch: (() -> Unit) -> Unit,
    private val screenShare: ScreenShareSession = ScreenShareSession(),
    private val expiryHandler: Handler = Handler(Looper.getMainLooper()),
) : ViewModel() {
    // Counters and tokens make late provider, media, and screen-share callbacks harmless.
    private var generation = 0L
    private var mediaId = 0L
    private var shareId = 0L
    private var session: LocalRequestSession? = null
    private var lookupPreparation: MeetingLookupPreparation? = null
    private var grant: MeetingGrant? = null
    private var pendingReplacement: MeetingGrant? = null
    private var activeLease: MeetingLease? = null
    private var renewalTask: Runnable? = null
    private var renewalRequest = 0L
    private var renewalPending = false
    private var renewalRetryCount = 0
    private var renewalUncertain = false
    private var recoveryAttempts = 0
    private var recoveryDispatchFence: AtomicBoolean? = null
    private var recoveryRosterAfter = 0L
    private var lifecycleRequest = 0L
    private var leaseLapseRecoveryUsed = false
    private var joinDeadline: Runnable? = null
    private var shareDeadline: Runnable? = null
    private var expires = 0L
    private var mayMic = false
    private var mayShare = false
    private var grantedMic = false
    private var grantedShare = false
    private var exitRequested = false
    private var foreground = false
    private var media: MeetingMedia? = null

    private fun armShareDeadlineCheck(
        localId: Long,
        localGeneration: Long,
        localMediaId: Long,
        wait: Boolean,
    ) {
        // Late checks from an older share, generation or media are ignored.
        if (
            localId != shareId ||
            localGeneration != generation ||
            localMediaId != mediaId ||
            media == null ||
            exitRequested
        ) {
            return
        }
        shareDeadline = null
        // wait = true marks a stop deadline. If sharing is still stopping, the meeting is left.
        // wait = false marks a start deadline, where pending consent is cancelled.
        if (wait && screenShare.state == ShareState.STOPPING) {
            screenShare.stopUnconfirmed()
            setSnapshot(
                snapshot.copy(
                    shareState = screenShare.state,
                    feedback = "共享停止未确认，正在退出会议；若持续无响应，请关闭并重新打开应用。",
                ),
            )
            rememberExit("共享停止未确认，正在退出会议；若持续无响应，请关闭并重新打开应用。")
            requestExit(leaveRoom = true)
        } else if (!wait && screenShare.state == ShareState.CONSENT_PENDING) {
            setSnapshot(
                snapshot.copy(
                    feedback = "共享启动未确认，已发起取消；请重新点击共享并完成系统授权。",
                ),
            )
            stopSharing()
        }
    }

    private fun cancelJoinDeadline() {
        // Only one join deadline is ever pending.
        joinDeadline?.let(expiryHandler::removeCallbacks)
        joinDeadline = null
    }

    private fun armJoinDeadline(localMediaId: Long) {
        cancelJoinDeadline()
        val task = Runnable {
            // The timeout ends the meeting only while it is still being entered. Later phases
            // ignore it.
            if (
                localMediaId == mediaId &&
                media != null &&
                !exitRequested &&
                snapshot.phase in setOf(MeetingPhase.ENTERING, MeetingPhase.ENTER_UNKNOWN)
            ) {
                abnormalExit(
                    "连接会议超时，请检查网络后重新加入。",
                    -80002,
                )
            }
        }
        joinDeadline = task
        // Fires after at most 20 seconds, and no later than the local expiry.
        val delay = 20_000L.coerceAtMost((expires - now()).coerceAtLeast(1L))
        expiryHandler.postDelayed(task, delay)
    }

    private fun cancelLookupPreparation() {
        lookupPreparation?.cancel()
        lookupPreparation = null
    }

    internal fun prepareJoinLookup(ownerSession: LocalRequestSession) {
        cancelLookupPreparation()
        if (
            ownerSession === session &&
            alive() &&
            foreground &&
            media == null
        ) {
            // A failing preparation leaves lookupPreparation null instead of throwing.
            lookupPreparation = runCatching {
                provider.prepareLookup(ownerSession)
            }.getOrNull()
        }
    }

    private fun cancelRenewal() {
        // Bumping the request counter makes any in-flight renewal callback stale.
        renewalRequest += 1
        renewalRetryCount = 0
        renewalUncertain = false
        renewalPending = false
        recoveryAttempts = 0
        pendingReplacement?.discard()
        pendingReplacement = null
        // Setting the fence to false stops a recovery dispatch that is already queued.
        recoveryDispatchFence?.set(false)
        recoveryDispatchFence = null
        renewalTask?.let(expiryHandler::removeCallbacks)
        renewalTask = null
        activeLease = null
    }

    private fun validLease(
        expectedGrant: MeetingGrant,
        lease: MeetingLease,
    ): Boolean {
        // Example with now = 1,000: a lease expiring at 31,000 passes and one at 31,001 fails.
        // renewAfter must lie strictly between now and the lease expiry.
        return lease.meetingId == expectedGrant.meetingId &&
            lease.sdkAppId == expectedGrant.sdkAppId &&
            lease.roomId == expectedGrant.roomId &&
            lease.mediaUserId == expectedGrant.mediaUserId &&
            lease.mayUseMicrophone == expectedGrant.mayUseMicrophone &&
            lease.mayShareScreen == expectedGrant.mayShareScreen &&
            lease.leaseVersion > 0 &&
            lease.revision > 0 &&
            lease.leaseExpiresAtMillis > now() &&
            lease.leaseExpiresAtMillis <= expectedGrant.expiresAtMillis &&
            // A lease may run at most 30 seconds ahead of the local clock.
            lease.leaseExpiresAtMillis - now() <= 30_000 &&
            lease.renewAfterMillis > now() &&
            lease.renewAfterMillis < lease.leaseExpiresAtMillis
    }

    private fun scheduleRenewal(localMediaId: Long) {
        val lease = activeLease ?: return
        if (media == null || exitRequested || localMediaId != mediaId || renewalUncertain) return
        renewalTask?.let(expiryHandler::removeCallbacks)
        val task = Runnable { renewCurrent(localMediaId) }
        renewalTask = task
        // A renewAfter time already in the past is clamped to 1 ms, so renewal runs almost at
        // once.
        expiryHandler.postDelayed(task, (lease.renewAfterMillis - now()).coerceAtLeast(1))
    }

    private fun renewCurrent(localMediaId: Long) {
        val ownerSession = session ?: return
        val owner = media ?: return
        val lease = activeLease ?: return
        if (
            renewalPending ||
            renewalUncertain ||
            localMediaId != mediaId ||
            snapshot.phase != MeetingPhase.ROOM ||
            exitRequested
        ) {
            return
        }
        // If not alive, or past local expiry, the lease is treated as lapsed instead of renewed.
        if (!alive()) {
            localLeaseLapsed()
            return
        }
        if (now() >= expires) {
            localLeaseLapsed()
            return
        }
        // This run is the scheduled task itself, so it is cleared before the request goes out.
        renewalTask?.let(expiryHandler::removeCallbacks)
        renewalTask = null
        renewalPending = true
        val localGeneration = generation
        val request = ++renewalRequest
        val callback: (MeetingLookup) -> Unit = { result ->
            dispatch {
            val granted = (result as? MeetingLookup.Allowed)?.grant
                // Proceed only if this callback is still the current renewal. cancelRenewal bumps
                // renewalRequest, and a new media, generation, session or phase also makes a late
                // result stale; stale results only discard their grant.
                if (
                    !(
                        !renewalPending ||
                        request != renewalRequest ||
                        localMediaId != mediaId ||
                        localGeneration != generation ||
                        ownerSession !== session ||
                        owner !== media ||
                        exitRequested ||
                        snapshot.phase != MeetingPhase.ROOM
                    )
                ) {
                    renewalPending = false
                    // Only a network rejection, while still alive and before local expiry, is
                    // retried or recovered. Any other rejection falls through to the try block,
                    // where a null grant ends the meeting.
                    if (
                        result is MeetingLookup.Rejected &&
                        result.reason == MeetingPhase.NETWORK_ERROR &&
                        alive() &&
                        now() < expires
                    ) {
                    setSnapshot(
                        snapshot.copy(
                            feedback = "会议授权续期暂未确认；若未恢复，到期后需重新加入。",
                        ),
                    )
                    if (result.retrySafe && renewalRetryCount < 3) {
                        renewalRetryCount += 1
                        renewalTask?.let(expiryHandler::removeCallbacks)
                        val task = Runnable { renewCurrent(localMediaId) }
                        renewalTask = task
                        // Retry at most every 2 seconds, and not past the local expiry.
                        expiryHandler.postDelayed(task, minOf(2_000L, expires - now()))
                    } else if (!lease.isProviderBound()) {
                        // The renewal outcome is unknown; fall back to a forced lifecycle request.
                        renewalUncertain = true
                        // Note the lifecycle request count at the moment recovery starts.
                        recoveryRosterAfter = lifecycleRequest
                        requestMeetingLifecycle(force = true)
                    }
                    return@dispatch
                }
                try {
                    val renewed = granted?.lease
                    // The renewed lease must keep the provider binding of the current lease.
                    val retainedBindingMatches =
                        renewed?.twilio?.roomSid == lease.twilio?.roomSid &&
                            renewed?.twilio?.identity == lease.twilio?.identity &&
                            renewed?.liveKit?.roomName == lease.liveKit?.roomName &&
                            renewed?.liveKit?.identity == lease.liveKit?.identity &&
                            renewed?.liveKit?.serverUrl == lease.liveKit?.serverUrl
                    // The successor must carry the same identity, the next lease version and a
                    // later expiry, and must not widen authority except as allowed below.
                    val leaseHeadersMatch =
                        renewed != null &&
                            retainedBindingMatches &&
                            renewed.leaseId == lease.leaseId &&
                            renewed.locator == lease.locator &&
                            renewed.leaseVersion == lease.leaseVersion + 1 &&
                            renewed.authVersion == lease.authVersion &&
                            renewed.sessionNonce == lease.sessionNonce &&
                            renewed.meetingId == lease.meetingId &&
                            renewed.sdkAppId == lease.sdkAppId &&
                            renewed.roomId == lease.roomId &&
                            renewed.mediaUserId == lease.mediaUserId &&
                            (
                                lease.preservesMicrophoneAuthorization(renewed) ||
                                    (lease.isProviderBound() && !renewed.mayUseMicrophone)
                            ) &&
                            (
                                renewed.mayShareScreen == lease.mayShareScreen ||
                                    (
                                        lease.isProviderBound() &&
                                            (
                                                !renewed.mayShareScreen ||
                                                    renewed.revision > lease.revision
                                            )
                                    )
                                ) &&
                            renewed.revision >= lease.revision &&
                            renewed.leaseExpiresAtMillis > lease.leaseExpiresAtMillis
                    if (
                        !alive() ||
                        now() >= expires ||
                        granted == null ||
                        renewed == null ||
                        !granted.validFor(ownerSession, now(), provider.simulated) ||
                        !leaseHeadersMatch ||
                        !validLease(granted, renewed)
                    ) {
                        abnormalExit(
                            "会议授权续期未通过，请重新核验入会资格。",
                        )
                        return@dispatch
                    }
                    val micWouldChange =
                        renewed.mayUseMicrophone != lease.mayUseMicrophone
                    if (micWouldChange) {
                        // Microphone authority changed; stop the microphone before renewing media.
                        mayMic = false
                        setSnapshot(snapshot.copy(mayMic = false))
                        stopMicrophone()
                        // Stopping the microphone can change state before it returns, so the
                        // request, session and media tokens are checked again.
                        if (
                            request != renewalRequest ||
                            ownerSession !== session ||
                            owner !== media ||
                            exitRequested ||
                            !authorizedMedia()
                        ) {
                            return@dispatch
                        }
                    }
                    val shareWouldChange = renewed.mayShareScreen != lease.mayShareScreen
                    // Only a narrowed share right stops sharing. A widened right is recorded in
                    // grantedShare after media renewal succeeds.
                    if (shareWouldChange && !renewed.mayShareScreen) {
                        mayShare = false
                        setSnapshot(snapshot.copy(mayShare = false))
                        stopSharing()
                        if (
                            request != renewalRequest ||
                            ownerSession !== session ||
                            owner !== media ||
                            exitRequested ||
                            !authorizedMedia()
                        ) {
                            return@dispatch
                        }
                    }
                    if (!owner.renew(granted)) {
                        abnormalExit(
                            "会议授权续期未通过，请重新核验入会资格。",
                        )
                        return@dispatch
                    }
                    // owner.renew may also change state or take time, so every token and the
                    // expiry are checked again before committing.
                    if (
                        request != renewalRequest ||
                        ownerSession !== session ||
                        owner !== media ||
                        exitRequested ||
                        !alive() ||
                        now() >= expires
                    ) {
                        return@dispatch
                    }
                    renewalRetryCount = 0
                    renewalUncertain = false
                    if (
                        snapshot.feedback ==
                        "会议授权续期暂未确认；若未恢复，到期后需重新加入。"
                    ) {
                        setSnapshot(snapshot.copy(feedback = null))
                    }
                    // The lease is committed only after all checks pass. The local expiry follows
                    // the new lease, and the expiry timer is re-armed.
                    activeLease = renewed
                    expires = renewed.leaseExpiresAtMillis
                    scheduleExpiry(localMediaId)
                    leaseLapseRecoveryUsed = false
                    if (micWouldChange) {
                        grantedMic = renewed.mayUseMicrophone
                    }
                    if (shareWouldChange) {
                        grantedShare = renewed.mayShareScreen
                    }
                    // If the revision is unchanged and no authority changed, the lifecycle refresh
                    // and share retirement are skipped.
                    if (
                        renewed.revision == lease.revision &&
                        !(micWouldChange && lease.isProviderBound()) &&
                        !shareWouldChange
                    ) {
                        return@dispatch
                    }
                    retireRemoteShares(force = true)
                    refreshMeetingLifecycle()
                } catch (e: Exception) {
                    abnormalExit("会议授权更新失败，请重新加入。")
                } finally {
                    // The grant is discarded on every path, including after owner.renew has used
                    // it.
                    granted?.discard()
                }
            } else {
                granted?.discard()
            }
            }
        }
        try {
            // A throwing provider is treated like a network rejection. renewalPending is already
            // true, so the synthetic result passes the staleness gate.
            provider.renew(ownerSession, lease, callback)
        } catch (e: Exception) {
            callback(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
        }
    }

    private companion object
}
