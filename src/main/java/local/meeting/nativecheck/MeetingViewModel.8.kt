package local.meeting.nativecheck

import android.view.View
import androidx.lifecycle.ViewModel

class MeetingViewModel : ViewModel() {
    private companion object

    private val provider: MeetingProvider
    private val mediaFactory: () -> MeetingMedia
    private val now: () -> Long
    private val dispatch: (() -> Unit) -> Unit
    private val mediaFactoryForGrant: ((MeetingGrant) -> MeetingMedia)?
    private val microphonePermissionGranted: () -> Boolean
    private var generation = 0L
    private var mediaId = 0L
    private var shareId = 0L
    private var microphoneId = 0L
    private var session: LocalRequestSession? = null
    private var media: MeetingMedia? = null
    private var grant: MeetingGrant? = null
    private var activeLease: MeetingLease? = null
    private var remoteConnected = false
    private var expires = 0L
    private var mayMic = false
    private var mayShare = false
    private var grantedMic = false
    private var grantedShare = false
    private var exitRequested = false
    private var automaticJoin = false
    private var leaseLapseRecovery: LeaseLapseRecovery? = null
    private var remoteView: View? = null
    private val screenShare: ScreenShareSession
    private var lifecycleId: String? = null
    private var localMediaUserId = ""
    private var localMediaSdkAppId = 0
    private var localMediaRoomId = 0
    private var renewalPending = false
    private var renewalRequest = 0L
    private var renewalRetryCount = 0
    private var renewalUncertain = false
    private var foreground = false
    private val remoteIdentityBindings = mutableMapOf<String, String>()
    private val mutedRoomMedia = mutableMapOf<String, String>()

    // Joins the meeting with the current grant: sets up the lease, the member permissions,
    // the media engine and its event callbacks.
    private fun joinCurrent() {
        // A join needs a live model, no existing media, the PREJOIN phase and the foreground.
        if (!alive() || media != null || snapshot.phase != MeetingPhase.PREJOIN || !foreground) return
        val current =
            grant
                ?: return
        automaticJoin = false
        if (!current.validFor(session, now(), provider.simulated)) {
            invalidateGrant()
            finishJoinAttempt(MeetingPhase.GRANT_REJECTED)
            return
        }
        current.lease?.let { lease ->
            if (!validLease(current, lease)) {
                invalidateGrant()
                finishJoinAttempt(MeetingPhase.GRANT_REJECTED)
                return
            }
        }
        // Every callback compares its captured token with mediaId, and exit bumps mediaId, so
        // events from an earlier media instance are dropped once a newer join or exit has
        // happened.
        val token = mediaId + 1L
        mediaId = token
        // Captured so callbacks can detect that the account generation changed while the media was
        // entering or in the room.
        val accountGeneration = generation
        activeLease = current.lease
        // A lease's own expiry wins over the grant's; for example, a grant valid until 10:00 with
        // a lease ending 09:30 expires at 09:30.
        expires = current.lease?.leaseExpiresAtMillis ?: current.expiresAtMillis
        val expectedMember = lifecycleState
            ?.takeIf { it.meetingId == current.meetingId }
            ?.members
            ?.singleOrNull { it.principalId == session?.principalId }
        val planningMember = planningSnapshot.controls
            ?.takeIf { it.meetingId == current.meetingId }
            ?.members
            ?.singleOrNull { it.principalId == session?.principalId }
        // The raw grant flags are kept apart from mayMic/mayShare, which may be narrower.
        grantedMic = current.mayUseMicrophone
        grantedShare = current.mayShareScreen
        // A member entry that is absent (null) does not restrict; one that is present can only
        // narrow the grant. The planning member affects the microphone only, not sharing.
        mayMic =
            current.mayUseMicrophone &&
            (expectedMember == null || expectedMember.mayUseMicrophone) &&
            (planningMember == null || planningMember.mayUseMicrophone)
        mayShare = current.mayShareScreen && (expectedMember == null || expectedMember.mayShareScreen)
        exitRequested = false
        localMediaCleanup = null
        remoteConnected = true
        localMediaUserId = current.mediaUserId
        localMediaSdkAppId = current.sdkAppId
        localMediaRoomId = current.roomId
        remoteShares = RemoteShareSnapshot()
        remoteIdentityBindings.clear()
        // Blocked participants from a matching lapse recovery carry over only if they are still
        // ACTIVE members. Without lifecycle state, none are kept.
        leaseLapseRecovery?.takeIf { recoveryMatches(current, it) }
            ?.let { recovery ->
                roomBlockedParticipantIds =
                    recovery.blockedParticipants.filterTo(mutableSetOf()) { participantId ->
                        lifecycleState
                            ?.members
                            ?.any { it.principalId == participantId && it.state == "ACTIVE" }
                            ?: false
                    }
            }
        snapshot =
            snapshot.copy(
                phase = MeetingPhase.ENTERING,
                microphone = MicrophoneState.OFF,
                shareState = ShareState.OFF,
                mayMic = mayMic,
                mayShare = mayShare,
                feedback = null,
                firstMediaFailure = null,
                entryStarted = true,
            )
        screenShare.retire()
        try {
            // A grant-specific factory, when present, takes precedence over the default one.
            val entered = mediaFactoryForGrant?.invoke(current) ?: mediaFactory()
            media = entered
            // The expiry and join deadlines are keyed to this token, so they lapse with the
            // session.
            scheduleExpiry(token)
            armJoinDeadline(token)
            entered.enter(
                current,
                object : MeetingMedia.Events {
                    override fun entered(result: Long) =
                        dispatch {
                            if (token != mediaId || media == null) return@dispatch
                            // A late entry after an account change, teardown or expiry is left
                            // immediately instead of shown.
                            if (
                                generation != accountGeneration ||
                                !alive() ||
                                now() >= expires
                            ) {
                                leave()
                                return@dispatch
                            }
                            // A negative result stops here only when reportEntryFailure handles
                            // it. Otherwise no branch below matches and nothing changes.
                            if (result < 0 && reportEntryFailure(result.toInt())) {
                                return@dispatch
                            }
                            // An exit request or a phase change while entering makes this entry
                            // result obsolete.
                            if (exitRequested || snapshot.phase != MeetingPhase.ENTERING) return@dispatch
                            when {
                                result > 0 -> {
                                    cancelJoinDeadline()
                                    snapshot = snapshot.copy(phase = MeetingPhase.ROOM)
                                    scheduleRenewal(token)
                                    if (remoteIdentityContextValid()) {
                                        entered.setRemoteRoster(
                                            lifecycleState?.members ?: emptyList(),
                                            roomBlockedParticipantIds,
                                        )
                                    }
                                    lifecycleId?.let { reconcileRemoteShares() }
                                    // The recovery is consumed on first entry whether or not it
                                    // applies, so it is never replayed.
                                    val recovery = leaseLapseRecovery
                                    leaseLapseRecovery = null
                                    if (
                                        recovery != null &&
                                        recoveryMatches(current, recovery) &&
                                        mayMic
                                    ) {
                                        val member =
                                            lifecycleState?.members?.singleOrNull {
                                                it.principalId == session?.principalId
                                            }
                                        // The microphone is restored only if the member still
                                        // allows it, the recovery asked for it and the OS
                                        // permission holds. A throwing permission check counts as
                                        // denied.
                                        if (
                                            member?.mayUseMicrophone == true &&
                                            recovery.restoreMicrophone &&
                                            runCatching {
                                                microphonePermissionGranted()
                                            }.getOrDefault(false)
                                        ) {
                                            microphone { complete -> complete(true) }
                                        }
                                    }
                                }
                                // Zero means the outcome is not known; the phase records that
                                // rather than assuming success or failure.
                                result == 0L ->
                                    snapshot = snapshot.copy(
                                        phase = MeetingPhase.ENTER_UNKNOWN,
                                    )
                            }
                        }

                    override fun exited(reason: Int) =
                        dispatch {
                            if (token != mediaId || media == null) return@dispatch
                            // Reasons 1 and 2 are final exits. Only an unrequested exit at or past
                            // expiry queues lease-lapse recovery.
                            if (!exitRequested && reason !in setOf(1, 2) && now() >= expires) {
                                queueLeaseLapseRecovery()
                            }
                            if (!exitRequested) {
                                rememberExit(
                                    when (reason) {
                                        1 -> "已被移出会议，请重新核验入会资格。"
                                        2 -> "会议已结束。"
                                        else -> "会议连接已中断，请重新加入。"
                                    },
                                    reason,
                                )
                            }
                            cancelJoinDeadline()
                            cancelShareDeadline()
                            screenShare.retire()
                            cancelExpiry()
                            closeRoomMembersPanel()
                            cancelRenewal()
                            retireRemoteShares()
                            remoteView = null
                            localMediaUserId = ""
                            remoteShares = RemoteShareSnapshot()
                            remoteIdentityBindings.clear()
                            roomBlockedParticipantIds = emptySet()
                            mutedRoomMedia.clear()
                            localMediaCleanup = "CONFIRMED"
                            media = null
                            // Bumping these ids invalidates every callback and pending share or
                            // microphone action tied to this media instance.
                            mediaId++
                            exitRequested = false
                            shareId++
                            microphoneId++
                            invalidateGrant()
                            expires = 0L
                            mayMic = false
                            mayShare = false
                            grantedMic = false
                            grantedShare = false
                            // A fresh snapshot drops room state but keeps the exit details;
                            // mediaError prefers an already recorded exitCode over the engine's
                            // reason.
                            snapshot =
                                MeetingSnapshot(
                                    localPrincipalId = session?.principalId,
                                    simulated = provider.simulated,
                                    mediaError = snapshot.exitCode ?: reason,
                                    exitReason = snapshot.exitReason,
                                    exitCode = snapshot.exitCode,
                                    rejoinLocator = snapshot.rejoinLocator,
                                    firstMediaFailure = snapshot.firstMediaFailure,
                                )
                            // Called after all state is cleared, so resumed work sees no media and
                            // no grant.
                            resumeAfterLeaseCleanup()
                        }

                    override fun localLeaseExpired() =
                        dispatch {
                            // The identity check rejects a lease-expiry event from any media
                            // object other than the one entered here.
                            if (
                                token != mediaId ||
                                generation != accountGeneration ||
                                media !== entered ||
                                exitRequested
                            ) return@dispatch
                            localLeaseLapsed(true)
                        }

                    override fun error(code: Int) = error(code, null)

                    override fun error(
                        code: Int,
                        message: String?,
                    ) = dispatch {
                        if (token != mediaId || media == null) return@dispatch
                        val scope = MeetingFailurePolicy.scope(code)
                        // -80002 never takes the entry-failure path. ROOM or UNKNOWN scoped codes
                        // do, when reportEntryFailure accepts them.
                        if (
                            code != -80002 &&
                            (scope == MediaFailureScope.ROOM || scope == MediaFailureScope.UNKNOWN) &&
                            reportEntryFailure(code, message)
                        ) {
                            return@dispatch
                        }
                        snapshot =
                            snapshot.copy(
                                mediaError = code,
                                firstMediaFailure =
                                    snapshot.firstMediaFailure?.takeIf {
                                        // The first failure is kept unless it has the same code
                                        // and an empty detail, in which case it is replaced by a
                                        // new record that can carry the message.
                                        it.code != code || it.detail.isNotEmpty()
                                    } ?: MediaFailureRecord.create(
                                        code,
                                        snapshot.phase.name,
                                        message,
                                    ),
                            )
                        if (!exitRequested) handleMediaError(code)
                    }

                    override fun audioTraffic(
                        sentKbps: Int,
                        receivedKbps: Int,
                    ) = dispatch {
                        if (token != mediaId || exitRequested || snapshot.phase != MeetingPhase.ROOM) return@dispatch
                        // Outgoing traffic counts as sending only while the microphone is
                        // REQUESTED_UNVERIFIED.
                        val sending =
                            sentKbps > 0 &&
                                snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED
                        val receiving = receivedKbps > 0
                        // The snapshot is rebuilt only on a change, so steady traffic reports do
                        // not republish state.
                        if (
                            sending != snapshot.sendingAudio ||
                            receiving != snapshot.receivingAudio
                        ) {
                            snapshot =
                                snapshot.copy(
                                    sendingAudio = sending,
                                    receivingAudio = receiving,
                                )
                        }
                    }

                    override fun audioLevel(level: Int) = dispatch {
                        if (token != mediaId || exitRequested || snapshot.phase != MeetingPhase.ROOM) return@dispatch
                        if (snapshot.microphone != MicrophoneState.REQUESTED_UNVERIFIED) return@dispatch
                        // Out-of-range levels are clamped; for example, 130 becomes 100 and -5
                        // becomes 0.
                        val normalized = level.coerceIn(0, 100)
                        if (normalized == snapshot.localAudioLevel) return@dispatch
                        snapshot = snapshot.copy(localAudioLevel = normalized)
                    }

                    override fun connectionAuthorizationExpired() = dispatch {
                        if (
                            token != mediaId ||
                            generation != accountGeneration ||
                            media !== entered ||
                            exitRequested ||
                            snapshot.phase != MeetingPhase.ROOM
                        ) return@dispatch
                        val lease = activeLease
                        // Only provider-bound leases renew here. Bumping renewalRequest and
                        // resetting the retry state makes any in-flight renewal reply stale before
                        // a fresh one starts.
                        if (lease?.isProviderBound() != true) return@dispatch
                        renewalRequest++
                        renewalPending = false
                        renewalUncertain = false
                        renewalRetryCount = 0
                        renewCurrent(token)
                    }

                    override fun connectionLost() = dispatch {
                        if (token != mediaId || media == null || exitRequested) return@dispatch
                        remoteConnected = false
                        screenShare.connection(false)
                        snapshot =
                            snapshot.copy(
                                shareState = screenShare.state,
                                feedback = "网络暂不可用，正在恢复会议连接。",
                            )
                        // Remote shares are marked disconnected rather than kept as live while the
                        // connection is down.
                        retireRemoteShares("DISCONNECTED", true)
                    }

                    override fun connectionRecovered() = dispatch {
                        if (
                            token != mediaId ||
                            generation != accountGeneration ||
                            media == null ||
                            exitRequested ||
                            !authorizedMedia()
                        ) return@dispatch
                        remoteConnected = true
                        screenShare.connection(true)
                        snapshot =
                            snapshot.copy(
                                shareState = screenShare.state,
                            )
                        // The feedback is cleared only if it is still exactly the message set in
                        // connectionLost, so other feedback survives.
                        if (snapshot.feedback == "网络暂不可用，正在恢复会议连接。") {
                            snapshot = snapshot.copy(feedback = null)
                        }
                        wakeRenewal()
                        if (lifecycleId != null) {
                            refreshMeetingLifecycle { refreshed ->
                                if (refreshed) reconcileRemoteShares()
                            }
                        }
                    }
                },
            )
        } catch (e: Exception) {
            rememberExit("会议设备初始化失败，请退出后重新尝试。")
            // If media was already assigned, the engine may hold resources, so it is torn down via
            // leave. Otherwise only the timers are cancelled and the screen returns HOME.
            if (media != null) {
                snapshot = snapshot.copy(phase = MeetingPhase.CLEANUP_BLOCKED)
                leave()
                return
            }
            cancelJoinDeadline()
            cancelExpiry()
            cancelRenewal()
            expires = 0L
            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            return
        } finally {
            // Runs on success and on failure alike, so a grant is consumed by a single join
            // attempt. The early returns above this point call invalidateGrant instead.
            current.discard()
            grant = null
        }
    }
}
