package local.meeting.nativecheck

import androidx.lifecycle.ViewModel

internal class MeetingViewModel(
    private val provider: MeetingProvider,
    private val now: () -> Long,
    private val dispatch: (() -> Unit) -> Unit,
    private val planning: MeetingPlanning? = null,
    private val creator: MeetingCreation? = null
) : ViewModel() {
    private var session: LocalRequestSession? = null
    private var grant: MeetingGrant? = null
    private var media: MeetingMedia? = null
    /**
     * Async callbacks compare their captured copy of this and generation to ignore results that
     * arrive late.
     */
    private var lookupId = 0L
    private var lookupPreparation: MeetingLookupPreparation? = null
    private var generation = 0L
    private var invitationSelection: Pair<String, String>? = null
    private var invitationCreatedSeen: String? = null
    private var automaticJoin = false
    private var lifecycleId: String? = null
    private var leaseLapseRecovery: LeaseLapseRecovery? = null
    private var leaseLapseRecoveryUsed = false

    private companion object

    fun openJoin() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        leaseLapseRecovery = null
        leaseLapseRecoveryUsed = false
        automaticJoin = false
        clearLifecycle()
        creator?.hide()
        planning?.hide()
        invalidateGrant()
        setSnapshot(
            snapshot.copy(
                phase = MeetingPhase.INPUT,
                media = null,
                statusMessage = null,
                grantEvidenceMessage = null,
                lifecycleMessage = null,
                invitationNotice = null
            )
        )
    }

    fun edit(value: String) {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        leaseLapseRecovery = null
        leaseLapseRecoveryUsed = false
        automaticJoin = false
        clearLifecycle()
        // A changed input makes any earlier admission and grant meaningless.
        planning?.invalidateAdmission()
        invalidateGrant()
        setSnapshot(
            snapshot.copy(
                phase = MeetingPhase.INPUT,
                input = value,
                media = null,
                statusMessage = null
            )
        )
    }

    fun lookupAndJoin() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        automaticJoin = true
        if (snapshot.phase == MeetingPhase.PREJOIN) {
            // With a refresh in flight nothing happens now; automaticJoin stays set, so a
            // lookup-started refresh joins when it reports ready.
            if (!lifecycleBusy) join()
        } else lookup()
    }

    fun retryLastMeeting() {
        val lastMeeting = snapshot.rejoinLocator ?: return
        // Retry runs only from HOME and replays openJoin, edit and lookupAndJoin, so it resets
        // state the same way a manual entry does.
        if (!alive() || media != null || snapshot.phase != MeetingPhase.HOME) return
        openJoin()
        edit(lastMeeting)
        lookupAndJoin()
    }

    /**
     * Every ended attempt clears recovery and auto-join and cancels any pending preparation.
     */
    private fun finishJoinAttempt(phase: MeetingPhase, feedback: String? = null) {
        leaseLapseRecovery = null
        automaticJoin = false
        cancelLookupPreparation()
        setSnapshot(
            snapshot.copy(
                phase = phase,
                statusMessage = feedback
            )
        )
    }

    fun lookup() {
        if (!alive() || media != null || snapshot.phase in setOf(MeetingPhase.VERIFYING, MeetingPhase.PREJOIN, MeetingPhase.CLEANUP_BLOCKED)) return
        val normalized = normalizeMeetingIdentifier(snapshot.input)
        if (normalized != snapshot.input) setSnapshot(snapshot.copy(input = normalized))
        val waiting = planning
        if (waiting == null || isGuestMeeting()) {
            lookupGranted()
            return
        }
        val current = session ?: return
        if (!alive() || media != null || snapshot.phase in setOf(MeetingPhase.VERIFYING, MeetingPhase.PREJOIN, MeetingPhase.CLEANUP_BLOCKED)) return
        if (snapshot.input.isBlank()) {
            finishJoinAttempt(MeetingPhase.EMPTY)
            return
        }
        val priorPreparation = lookupPreparation
        lookupPreparation = null
        invalidateGrant()
        // A pending preparation is reused; otherwise a new one is tried. A failure leaves it null
        // and the admission still proceeds.
        val preparation = priorPreparation ?: runCatching { provider.prepareLookup(current) }.getOrNull()
        lookupPreparation = preparation
        // The id is captured without incrementing it. Any lookupGranted call before this callback
        // fires bumps lookupId and makes the callback stale.
        val id = lookupId
        val observedGeneration = generation
        val value = snapshot.input
        setSnapshot(snapshot.copy(
            phase = MeetingPhase.VERIFYING,
            statusMessage = if (leaseLapseRecovery == null) null else "正在重新核验会议状态与入会资格…"
        ))
        waiting.admission(value) { evidence ->
            if (!alive() || current !== session || observedGeneration != generation || id != lookupId || snapshot.phase != MeetingPhase.VERIFYING) return@admission
            // ADMITTED moves the phase back to INPUT first, because lookupGranted refuses to run
            // while the phase is VERIFYING.
            if (evidence?.status == "ADMITTED") setSnapshot(snapshot.copy(phase = MeetingPhase.INPUT))
            else finishJoinAttempt(when (evidence?.status) {
                "NOT_STARTED" -> MeetingPhase.INPUT
                "ENDED" -> MeetingPhase.ENDED
                "REJECTED", "NO_ACCESS" -> MeetingPhase.NO_ACCESS
                "WAITING" -> MeetingPhase.INPUT
                else -> MeetingPhase.NETWORK_ERROR
            })
            // A waiting-room locator is kept only while WAITING. Terminal statuses clear it only
            // when it belongs to this same input.
            if (evidence?.status == "WAITING") setWaitingRoomLocator(value)
            else if (evidence?.status in setOf("ADMITTED", "REJECTED", "NO_ACCESS", "ENDED") && waitingRoomLocator == value) setWaitingRoomLocator(null)
            if (evidence?.status == "ADMITTED") lookupGranted()
        }
    }

    private fun lookupGranted() {
        val current = session ?: return
        if (!alive() || media != null || snapshot.phase in setOf(MeetingPhase.VERIFYING, MeetingPhase.PREJOIN, MeetingPhase.CLEANUP_BLOCKED)) return
        // Keep a pending preparation across invalidateGrant(), which clears it
        val reusedPreparation = lookupPreparation
        lookupPreparation = null
        invalidateGrant()
        lookupPreparation = reusedPreparation
        if (snapshot.input.isBlank()) {
            finishJoinAttempt(MeetingPhase.EMPTY)
            return
        }
        clearLifecycle()
        // Bumping the id turns every earlier lookup or admission callback still in flight into a
        // stale one.
        val id = ++lookupId
        val observedGeneration = generation
        val value = snapshot.input
        setSnapshot(snapshot.copy(
            phase = MeetingPhase.VERIFYING,
            statusMessage = if (leaseLapseRecovery == null) null else "正在重新核验会议状态与入会资格…"
        ))
        val complete: (MeetingLookup) -> Unit = { result ->
            dispatch {
                if (!alive() || generation != observedGeneration || id != lookupId || session !== current || snapshot.phase != MeetingPhase.VERIFYING) {
                    // Stale result: release a grant nobody will use
                    val grant = (result as? MeetingLookup.Allowed)?.grant
                    // The grant this model already holds is never discarded here, only a different
                    // one from a stale result.
                    if (grant !== this.grant) grant?.discard()
                } else {
                    // The preparation is cancelled only if it is still the one this lookup used,
                    // so a newer preparation survives.
                    if (lookupPreparation === reusedPreparation) {
                        lookupPreparation = null
                        reusedPreparation?.cancel()
                    }
                    when (result) {
                        is MeetingLookup.Allowed -> {
                            val recovery = leaseLapseRecovery
                            // The grant must fit the current session and clock. During lease-lapse
                            // recovery it must also match the lapsed lease, or it is dropped.
                            if (!result.grant.validFor(current, now(), provider.simulated) ||
                                (recovery != null && !recoveryMatches(result.grant, recovery))) {
                                result.grant.discard()
                                finishJoinAttempt(MeetingPhase.GRANT_REJECTED)
                                return@dispatch
                            }
                            grant = result.grant
                            invitationCreatedSeen = creationSnapshot.locator
                            invitationSelection = result.grant.meetingId to result.grant.title
                            setSnapshot(snapshot.copy(
                                phase = MeetingPhase.PREJOIN,
                                lookupTitle = result.grant.title,
                                rejoinLocator = result.grant.meetingId,
                                microphone = MicrophoneState.OFF,
                                statusMessage = null,
                                canMicrophone = result.grant.mayUseMicrophone,
                                canShare = result.grant.mayShareScreen
                            ))
                            // Version-1 grants defer automatic join until the lifecycle refresh
                            // reports ready; other grants join at once when automatic.
                            if (result.grant.lifecycleVersion == 1) {
                                lifecycleId = result.grant.meetingId
                                refreshMeetingLifecycle { ready -> if (ready && automaticJoin) joinCurrent() }
                            } else if (automaticJoin) {
                                joinCurrent()
                            }
                        }
                        is MeetingLookup.Rejected -> finishJoinAttempt(result.reason.takeIf { it in setOf(MeetingPhase.NOT_FOUND, MeetingPhase.ENDED, MeetingPhase.NO_ACCESS, MeetingPhase.NETWORK_ERROR, MeetingPhase.NOT_CONFIGURED, MeetingPhase.GRANT_REJECTED) } ?: MeetingPhase.NETWORK_ERROR)
                    }
                }
            }
        }
        // A synchronous throw is reported only while this lookup is still the current one and
        // still verifying.
        try {
            if (reusedPreparation != null) reusedPreparation.lookup(value, complete)
            else provider.lookup(current, value, complete)
        } catch (e: Exception) {
            if (id == lookupId && snapshot.phase == MeetingPhase.VERIFYING) finishJoinAttempt(MeetingPhase.NETWORK_ERROR)
        }
    }

    fun join() {
        // Meetings tracked by lifecycle must refresh before joining; a call made while a refresh
        // is busy is dropped.
        if (lifecycleId != null) {
            if (!lifecycleBusy) refreshMeetingLifecycle { ready -> if (ready) joinCurrent() }
            return
        }
        joinCurrent()
    }

}
