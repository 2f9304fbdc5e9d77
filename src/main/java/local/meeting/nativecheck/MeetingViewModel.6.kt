package local.meeting.nativecheck

import android.os.Handler
import androidx.lifecycle.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

class MeetingViewModel(
  private val provider: MeetingProvider,
  private val now: () -> Long,
  private val dispatch: (() -> Unit) -> Unit,
  private val planning: MeetingPlanning?,
  private var accountSafetyAllowsMeeting: (MeetingLifecycleState) -> Boolean,
  private val creator: MeetingCreation?,
  private val expiryHandler: Handler
) : ViewModel() {
  private var session: LocalRequestSession? = null
  private var invitationSelection: Pair<String, String>? = null
  private var invitationCreatedSeen: String? = null
  private var expiryTask: Runnable? = null
  private var renewalTask: Runnable? = null
  private var lifecyclePollTask: Runnable? = null
  private var backgroundLifecycleRequest: Long? = null
  private var generation = 0L
  private var mediaId = 0L
  private var closed = false
  private var foreground = false
  private var exitRequested = false
  private var expires = 0L
  private var activeLease: MeetingLease? = null
  private var grant: MeetingGrant? = null
  private var pendingReplacement: MeetingGrant? = null
  private var grantedMic = false
  private var grantedShare = false
  private var mayMic = false
  private var mayShare = false
  private var lifecycleId: String? = null
  private var lifecycleRequest = 0L
  private var recoveryAttempts = 0
  private var recoveryDispatchFence: AtomicBoolean? = null
  private var recoveryRosterAfter = 0L
  private var renewalPending = false
  private var renewalRequest = 0L
  private var renewalRetryCount = 0
  private var renewalUncertain = false
  private var leaseLapseRecoveryUsed = false
  private var leaseLapseRecovery: LeaseLapseRecovery? = null
  private var media: MeetingMedia? = null

  private fun usableMedia(): Boolean = foreground && authorizedMedia()

  private fun wakeRenewal() {
    activeLease?.let { lease ->
      if (now() >= lease.renewAfterMillis) renewCurrent(mediaId)
    }
  }

  private fun observeLeaseRecovery(owner: LocalRequestSession, state: MeetingLifecycleState, observation: Long) {
    val lease = activeLease ?: return
    val media = media ?: return
    // Recovery runs only while a renewal is uncertain, and only on a roster observed after
    // recoveryRosterAfter. Any lifecycle state requested before the replacement grant arrived is
    // ignored.
    if (!renewalUncertain || observation <= recoveryRosterAfter ||
      !authorizedMedia() || !remoteIdentityContextValid()
    ) return
    val token = mediaId
    // The pending replacement is taken once. It is cleared before validation and always discarded
    // in the finally block, whether it is applied or rejected.
    pendingReplacement?.let { lookup ->
      pendingReplacement = null
      try {
        val replacement = lookup.lease
        val authorizedMember = state.members.filter { it.principalId == owner.principalId }
          .singleOrNull()
        // A replacement is applied only if it is valid now, is not older than the observed roster
        // revision, and grants no permission that the owner's single ACTIVE roster entry lacks.
        if (replacement == null || !lookup.validFor(owner, now(), provider.simulated) ||
          !validLease(lookup, replacement) || state.revision < replacement.revision ||
          authorizedMember == null || authorizedMember.state != "ACTIVE" ||
          replacement.mayUseMicrophone && !authorizedMember.mayUseMicrophone ||
          replacement.mayShareScreen && !authorizedMember.mayShareScreen ||
          !media.renew(lookup)
        ) {
          abnormalExit("会议授权恢复未通过，请重新加入。")
          return
        }
        // The room or owner changed while renewing; leave the newer state alone.
        if (token != mediaId || media !== this.media || owner !== session || !authorizedMedia()) return
        activeLease = replacement
        expires = replacement.leaseExpiresAtMillis
        renewalRetryCount = 0
        renewalUncertain = false
        recoveryAttempts = 0
        grantedMic = replacement.mayUseMicrophone
        grantedShare = replacement.mayShareScreen
        // The effective rights are the intersection of the lease and the roster. For example, a
        // lease with microphone access and a roster entry without it gives mayMic = false, which
        // stops the microphone.
        mayMic = grantedMic && authorizedMember.mayUseMicrophone
        mayShare = grantedShare && authorizedMember.mayShareScreen
        snapshot = snapshot.copy(
          mayMic = mayMic,
          mayShare = mayShare,
          feedback = snapshot.feedback?.takeUnless { it == "会议授权续期暂未确认；若未恢复，到期后需重新加入。" }
        )
        if (!mayMic) stopMicrophone()
        if (!mayShare) stopSharing()
        if (token == mediaId && media === this.media && !exitRequested) scheduleExpiry(token)
      } catch (_: Exception) {
        abnormalExit("会议授权恢复失败，请重新加入。")
      } finally {
        lookup.discard()
      }
      return
    }
    // At most two recovery requests are made per uncertain renewal. The counter resets only when a
    // replacement is applied.
    if (renewalPending || renewalTask != null || recoveryAttempts >= 2) return
    recoveryAttempts++
    renewalPending = true
    val request = ++renewalRequest
    // The provider reads this fence through fence::get. It turns false once a result is accepted.
    val fence = AtomicBoolean(true)
    recoveryDispatchFence = fence
    val onResult: (MeetingLookup) -> Unit = { result ->
      dispatch recoveryResult@{
        val lookup = (result as? MeetingLookup.Allowed)?.grant
        val current = renewalPending && request == renewalRequest &&
          token == this.mediaId && owner === session && media === this.media && !exitRequested
        if (!current) {
          // A stale result discards its grant, unless that grant is already the pending
          // replacement.
          if (lookup !== pendingReplacement) lookup?.discard()
          return@recoveryResult
        }
        renewalPending = false
        fence.set(false)
        recoveryDispatchFence = null
        if (!authorizedMedia()) {
          lookup?.discard()
          return@recoveryResult
        }
        // Only network errors are retried, once more after one second. Every other rejection
        // leaves lookup null and exits below.
        if (result is MeetingLookup.Rejected && result.reason == MeetingPhase.NETWORK_ERROR) {
          if (recoveryAttempts < 2) {
            val retry = Runnable {
              renewalTask = null
              if (token == mediaId && renewalUncertain && authorizedMedia()) {
                recoveryRosterAfter = lifecycleRequest
                requestMeetingLifecycle(true)
              }
            }
            renewalTask = retry
            expiryHandler.postDelayed(retry, 1_000)
          }
          return@recoveryResult
        }
        if (lookup == null || !lookup.validFor(owner, now(), provider.simulated) ||
          lookup.lease?.isFreshReplacementOf(lease) != true
        ) {
          lookup?.discard()
          abnormalExit("会议授权恢复未通过，请重新加入。")
          return@recoveryResult
        }
        // The grant is held, not applied, until a fresh lifecycle roster confirms the member's
        // rights.
        pendingReplacement = lookup
        recoveryRosterAfter = lifecycleRequest
        requestMeetingLifecycle(true)
      }
    }
    try {
      provider.recover(owner, lease, fence::get, onResult)
    } catch (_: Exception) {
      // A synchronous throw is handled the same way as a network rejection, through the dispatched
      // result path.
      onResult(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
    }
  }

  private fun queueLeaseLapseRecovery(fromMediaDeadline: Boolean = false): Boolean {
    val owner = session ?: return false
    val lease = activeLease ?: return false
    val lifecycle = lifecycleState ?: return false
    val authorizedMember = lifecycle.members.filter { it.principalId == owner.principalId }
      .singleOrNull()
    // Lapse recovery is allowed once per attach, only in the foreground room, and only while the
    // meeting and the member are still ACTIVE and not past business expiry. Unless the media
    // deadline triggered it, the lease must also have actually expired.
    if (lease.liveKit == null || leaseLapseRecoveryUsed || leaseLapseRecovery != null ||
      !foreground || !alive() || snapshot.phase != MeetingPhase.ROOM || exitRequested ||
      !fromMediaDeadline && now() < expires ||
      lifecycle.meetingId != lease.meetingId ||
      lifecycle.phase != "ACTIVE" ||
      authorizedMember?.state != "ACTIVE" ||
      lifecycle.businessExpiry != "NONE" && now() >= lifecycle.expiresAtMillis ||
      !isGuestMeeting() && !accountSafetyAllowsMeeting(lifecycle)
    ) return false
    leaseLapseRecoveryUsed = true
    leaseLapseRecovery = LeaseLapseRecovery(
      owner,
      generation,
      lease,
      snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED && mayMic,
      roomBlockedParticipantIds.toSet()
    )
    return true
  }

  private fun localLeaseLapsed(fromMediaDeadline: Boolean = false) {
    if (queueLeaseLapseRecovery(fromMediaDeadline)) {
      snapshot = snapshot.copy(
        feedback = "正在重新核验会议状态与入会资格…"
      )
      // When recovery is queued, the room exits with the session cleared, and the rejoin waits for
      // resumeAfterLeaseCleanup.
      clearLifecycle()
      requestExit(clearSession = true)
    } else {
      abnormalExit("会议授权已到期，请重新加入。")
    }
  }

  private fun resumeAfterLeaseCleanup() {
    val recovery = leaseLapseRecovery ?: return
    // Rejoin happens only after media cleanup is CONFIRMED on HOME, for the same owner and
    // generation. Otherwise the recovery is dropped.
    if (media != null || snapshot.phase != MeetingPhase.HOME ||
      localMediaCleanup != "CONFIRMED" || recovery.owner !== session ||
      recovery.generation != generation || !foreground || !alive()
    ) {
      leaseLapseRecovery = null
      return
    }
    openJoin()
    edit(recovery.previous.locator)
    // This is set again after openJoin and edit, so the recovery is in place when lookupAndJoin
    // runs.
    leaseLapseRecovery = recovery
    leaseLapseRecoveryUsed = true
    snapshot = snapshot.copy(
      feedback = "正在重新核验会议状态与入会资格…"
    )
    lookupAndJoin()
  }

  private fun recoveryMatches(grant: MeetingGrant, recovery: LeaseLapseRecovery): Boolean {
    val next = grant.lease ?: return false
    val previous = recovery.previous
    // A rejoin counts as recovery only if it keeps the same meeting, identity, nonce, room and
    // server, and its revision does not go backwards.
    return recovery.owner === session && recovery.generation == generation &&
      foreground && grant.owner === recovery.owner && grant.liveKitAuthorization != null &&
      next.meetingId == previous.meetingId && next.locator == previous.locator &&
      next.mediaUserId == previous.mediaUserId && next.authVersion == previous.authVersion &&
      next.sessionNonce == previous.sessionNonce &&
      next.revision >= previous.revision &&
      next.liveKit?.roomName == previous.liveKit?.roomName &&
      next.liveKit?.identity == previous.liveKit?.identity &&
      next.liveKit?.serverUrl == previous.liveKit?.serverUrl
  }

  fun canAttach(login: LocalRequestSession): Boolean =
    !closed && media == null &&
      snapshot.phase != MeetingPhase.CLEANUP_BLOCKED &&
      LocalContactsClient(login).isUsable()

  fun attachAuthenticated(login: LocalRequestSession) {
    leaseLapseRecovery = null
    leaseLapseRecoveryUsed = false
    check(canAttach(login))
    waitingRoomLocator = null
    clearLifecycle()
    invalidateGrant()
    invitationSelection = null
    invitationCreatedSeen = null
    // Bumping the generation makes any recovery captured under the previous login fail to match.
    generation++
    session = login
    creator?.attach(login)
    planning?.attach(login)
    snapshot = MeetingSnapshot(principalId = login.principalId, simulated = provider.simulated)
    visible = false
  }

  private fun alive(): Boolean =
    !closed && session?.let { current ->
      current.guestMeetingId?.let { current.hasMeetingAccess(it) }
        ?: LocalContactsClient(current).isUsable()
    } == true

  /**
   * Guest invitation links are token-scoped sessions, not contact-backed ones.
   * A guest can enter only while no media room is running or in cleanup, and
   * only when no other session owner is attached.
   */
  internal fun enterAsGuest(owner: LocalRequestSession): Boolean {
    val token = owner.guestMeetingId ?: return false
    if (closed || provider.simulated || !owner.hasMeetingAccess(token) ||
      media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED
    ) return false
    val current = session
    // A guest cannot take over while a different owner is attached.
    if (current != null && current !== owner) return false
    if (current !== owner) {
      clearLifecycle()
      invalidateGrant()
      generation++
      session = owner
      snapshot = MeetingSnapshot(principalId = owner.principalId, simulated = false)
    }
    visible = true
    // This skips a second lookup while one is verifying or a lifecycle request is in flight.
    if (snapshot.phase != MeetingPhase.VERIFYING && !lifecycleBusy) {
      if (snapshot.phase != MeetingPhase.PREJOIN) {
        openJoin()
        edit(token)
      }
      lookupAndJoin()
    }
    return true
  }

  internal fun detachGuestMeeting(owner: LocalRequestSession) {
    if (session !== owner || !isGuestMeeting()) return
    suspendAuthenticatedSession()
    // The snapshot is left in place while media still exists, so cleanup state stays visible.
    if (media == null) snapshot = MeetingSnapshot(simulated = provider.simulated)
  }

  private fun authorizedMedia(): Boolean {
    // This check has a side effect: when media is present and the session is dead or the lease has
    // passed, it triggers lapse handling.
    if (!alive() || now() >= expires) {
      if (media != null) localLeaseLapsed()
      return false
    }
    return snapshot.phase == MeetingPhase.ROOM && !exitRequested
  }

  private fun cancelExpiry() {
    expiryTask?.let(expiryHandler::removeCallbacks)
    expiryTask = null
    cancelLifecyclePoll()
  }

  private fun cancelLifecyclePoll() {
    lifecyclePollTask?.let(expiryHandler::removeCallbacks)
    lifecyclePollTask = null
    backgroundLifecycleRequest = null
  }

  private fun scheduleLifecyclePoll(token: Long) {
    if (lifecyclePollTask != null || lifecycleId == null ||
      media == null || exitRequested || token != mediaId
    ) return
    val poll = Runnable {
      lifecyclePollTask = null
      if (token != mediaId || media == null || exitRequested || lifecycleId == null) return@Runnable
      // The next poll is re-armed before requesting, so polling continues every 5 seconds while
      // the room lasts.
      scheduleLifecyclePoll(token)
      requestMeetingLifecycle(true)
    }
    lifecyclePollTask = poll
    expiryHandler.postDelayed(poll, 5_000)
  }

  private fun scheduleExpiry(token: Long) {
    expiryTask?.let(expiryHandler::removeCallbacks)
    // Re-arm while the lease is still valid; otherwise treat it as lapsed.
    val task = Runnable {
      if (token == mediaId && media != null && !exitRequested) {
        if (!alive() || now() >= expires) localLeaseLapsed()
        else scheduleExpiry(token)
      }
    }
    expiryTask = task
    // An expiry already passed still posts after 1 ms, rather than a zero or negative delay.
    expiryHandler.postDelayed(task, (expires - now()).coerceAtLeast(1))
    scheduleLifecyclePoll(token)
    scheduleRenewal(token)
  }

  fun show() {
    if (alive()) visible = true
  }

}
