package local.meeting.nativecheck

import android.view.View
import androidx.lifecycle.ViewModel
import kotlin.Pair

class MeetingViewModel(
    private val planning: MeetingPlanning? = null,
    private val creator: MeetingCreation? = null,
    private val backgroundMicrophoneAvailable: () -> Boolean = { false },
) : ViewModel() {

    private data class LeaseLapseRecovery(
        val owner: LocalRequestSession,
        val generation: Long,
        val previous: MeetingLease,
        val restoreMicrophone: Boolean,
        val blockedParticipants: Set<String>,
    )
    private data class RemoteChoice(val principalId: String, val mediaUserId: String)

    private val screenShare =
        ScreenShareSession(AndroidScreenShareProjectionHost(::finishScreenShareProjection))
    private var media: MeetingMedia? = null
    private var meetingText: MeetingTextViewModel? = null
    private var remoteView: View? = null
    private var session: LocalRequestSession? = null
    private var grant: MeetingGrant? = null
    private var invitationSelection: Pair<String, String>? = null
    private var generation = 0L
    private var lookupId = 0L
    private var microphoneId = 0L
    private var shareId = 0L
    private var mayMic = false
    private var automaticJoin = false
    private var closed = false
    private var exitRequested = false
    private var leaseLapseRecovery: LeaseLapseRecovery? = null
    private var leaseLapseRecoveryUsed = false

    private companion object

    fun leave() {
        clearLifecycle()
        requestExit()
    }

    // Short-circuits, so the callback runs only when the other checks pass; a throwing callback
    // counts as unavailable.
    private fun canKeepBackgroundMicrophone(): Boolean =
        snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED &&
            mayMic &&
            authorizedMedia() &&
            try {
                backgroundMicrophoneAvailable()
            } catch (_: Exception) {
                false
            }

    private fun requestExit(
        microphoneAlreadyAttempted: Boolean = false,
        shareAlreadyAttempted: Boolean = false,
        keepLeaseRecovery: Boolean = false,
    ) {
        // Callers pass keepLeaseRecovery to keep the recovery record through the exit.
        if (!keepLeaseRecovery) leaseLapseRecovery = null
        meetingText?.leave()
        invalidateGrant()
        cancelJoinDeadline()
        cancelShareDeadline()
        cancelExpiry()
        closeRoomMembersPanel()
        cancelRenewal()
        microphoneId++
        shareId++
        screenShare.retire()
        // Grant, timers, panel and counters above are reset on every call, even with no media;
        // only the stop sequence below is guarded so it runs once.
        val sdk = media ?: return
        if (exitRequested) return
        exitRequested = true
        setLocalMediaCleanup("PENDING")
        setSnapshot(
            snapshot.copy(
                phase = MeetingPhase.EXITING,
            ),
        )
        retireRemoteShares()
        remoteView = null
        // Each stop step may replace the media instance, so it is checked again after every call.
        if (media !== sdk) return
        // When the caller already tried stopping the microphone, it is not stopped a second time.
        if (!microphoneAlreadyAttempted) {
            setSnapshot(snapshot.copy(microphone = MicrophoneState.STOPPING))
            try {
                sdk.stopMicrophone()
                // Marked OFF only if the same media instance is still current, so a replacement's
                // state is never overwritten.
                if (media === sdk) setSnapshot(snapshot.copy(microphone = MicrophoneState.OFF))
            } catch (_: Exception) {
                if (media === sdk) {
                    setSnapshot(snapshot.copy(microphone = MicrophoneState.STOP_UNKNOWN))
                }
            }
        }
        if (media !== sdk) return
        if (!shareAlreadyAttempted) {
            setSnapshot(snapshot.copy(share = ShareState.STOPPING))
            try {
                sdk.stopSharing()
            } catch (_: Exception) {
                if (media === sdk) setSnapshot(snapshot.copy(share = ShareState.STOP_UNKNOWN))
            }
        }
        if (media !== sdk) return
        try {
            sdk.exit()
        } catch (_: Exception) {
            // An exit failure leaves the phase as CLEANUP_BLOCKED, and back() then only hides the
            // view.
            if (media === sdk) setSnapshot(snapshot.copy(phase = MeetingPhase.CLEANUP_BLOCKED))
        }
    }

    fun back() {
        cancelLookupPreparation()
        leaseLapseRecovery = null
        automaticJoin = false
        clearLifecycle()
        // Closing the planning form or list returns to HOME without leaving the meeting.
        if (planningSnapshot.formVisible || planningSnapshot.listVisible) {
            planning?.hide()
            setSnapshot(snapshot.copy(phase = MeetingPhase.HOME))
            return
        }
        planning?.hide()
        if (creationSnapshot.visible) {
            creator?.hide()
            setSnapshot(snapshot.copy(phase = MeetingPhase.HOME))
        } else if (media != null) {
            leave()
        } else if (snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) {
            setVisible(false)
        } else {
            invalidateGrant()
            // From any other phase, back first resets to HOME, and a second back hides the view.
            if (snapshot.phase == MeetingPhase.HOME) {
                setVisible(false)
            } else {
                setSnapshot(
                    snapshot.copy(
                        phase = MeetingPhase.HOME,
                        title = "",
                        subtitle = "",
                        notice = "",
                    ),
                )
            }
        }
    }

    fun suspendAuthenticatedSession() {
        leaseLapseRecovery = null
        leaseLapseRecoveryUsed = false
        automaticJoin = false
        setWaitingRoomLocator(null)
        clearLifecycle()
        invitationSelection = null
        creator?.detach()
        planning?.detach()
        // Values captured with the old generation no longer match it.
        generation++
        session = null
        setVisible(false)
        invalidateGrant()
        leave()
        // This runs after leave(), so the identity fields are cleared while the EXITING phase set
        // there is kept.
        setSnapshot(
            snapshot.copy(
                meetingId = null,
                title = "",
                subtitle = "",
                notice = "",
                principalId = null,
                mediaUserId = null,
                lease = null,
                expiresAt = null,
                errorMessage = null,
            ),
        )
    }

    private fun invalidateGrant() {
        cancelLookupPreparation()
        lookupId++
        grant?.discard()
        grant = null
    }

    override fun onCleared() {
        suspendAuthenticatedSession()
        // Set afterwards, so the teardown above runs while closed is still false.
        closed = true
    }
}
