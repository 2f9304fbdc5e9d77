package local.meeting.nativecheck

import androidx.lifecycle.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

class MeetingViewModel(
    private val dispatch: ((() -> Unit) -> Unit),
    private val lifecycleTransport: MeetingLifecycleTransport,
    private val planning: MeetingPlanning?,
) : ViewModel() {

    private companion object

    private var activeLease: MeetingLease? = null
    private var backgroundLifecycleRequest: Long? = null
    private var exitRequested = false
    private var generation = 0L
    private var lifecycleId: String? = null
    private var lifecycleRequest = 0L
    private var media: MeetingMedia? = null
    private var mediaId = 0L
    private var meetingText: MeetingTextViewModel? = null
    private var remoteChoice: RemoteChoice? = null
    private var remoteEpoch = 0L
    private var remoteObserving = false
    private var remoteWatchEpoch = 0L
    private var roomMembersPanelId: String? = null
    private var session: LocalRequestSession? = null
    private var remoteConnected = false
    private var localMediaUserId: String? = null
    private val remoteIdentityBindings: MutableMap<String, String> = LinkedHashMap()
    private val mutedRoomMedia: MutableMap<String, String> = LinkedHashMap()
    private val announcedRemoteOffers = LinkedHashSet<String>()
    private var accountSafetyAllowsMeeting: ((MeetingLifecycleState) -> Boolean)? = null
    private var foreground = false

    private fun reconcileRemoteShares() {
        if (snapshot.phase != MeetingPhase.ROOM || media == null || !foreground || !remoteConnected || exitRequested) {
            return
        }
        if (!remoteLifeValid(lifecycleState)) {
            requestExit()
            return
        }
        if (!remoteIdentityContextValid()) {
            retireRemoteShares("NOT_CONFIGURED")
            return
        }
        val state = checkNotNull(lifecycleState)
        for (member in state.members) {
            val userId = member.mediaUserId ?: continue
            // The first ACTIVE member to claim a media user id keeps the binding until the map is
            // cleared or pruned.
            if (member.state == "ACTIVE" && userId !in remoteIdentityBindings) {
                remoteIdentityBindings[userId] = member.principalId
            }
        }
        val choice = remoteChoice
        if (choice != null && !authorizedRemoteId(choice.mediaUserId)) retireRemoteShares()
        // retireRemoteShares may have requested exit or left the room, so the guards are checked
        // again before shares are touched.
        if (exitRequested || snapshot.phase != MeetingPhase.ROOM || media == null) return
        remoteShares = remoteShares.copy(
            status = if (remoteShares.status == "DISCONNECTED") "IDLE" else remoteShares.status,
            revision = state.revision
        )
        updateRemoteShareOffers()
        // Only one listener registration exists per observation. Later calls just refresh status
        // and offers.
        if (remoteObserving) return
        // Bumping the epoch invalidates any listener registered under an earlier epoch.
        val epoch = ++remoteEpoch
        val activeMeetingId = mediaId
        val activeGeneration = generation
        val activeMedia = media ?: return
        remoteObserving = true
        try {
            activeMedia.setRemoteShareEvents(object : MeetingMedia.RemoteShareEvents {
                // An event is stale if the observation epoch, media id, generation or media
                // instance changed after registration. Stale events change nothing.
                private fun current(): Boolean {
                    return epoch == remoteEpoch
                            && activeMeetingId == mediaId
                            && activeGeneration == generation
                            && activeMedia === media
                            && remoteObserving
                            && remoteReady()
                }
                override fun available(userId: String, available: Boolean) {
                    dispatch {
                        val lease = activeLease
                        // The id pattern depends on the lease: up to 128 characters when the lease
                        // is provider-bound, otherwise up to 32. Events about the local media user
                        // are never treated as remote offers.
                        if (current() && Regex(if (lease != null && lease.isProviderBound()) "[A-Za-z0-9_-]{1,128}" else "[A-Za-z0-9_-]{1,32}").matches(userId) && userId != localMediaUserId) {
                            if (available) {
                                // At most 128 ids are kept. Announcements past the cap are
                                // dropped, while removals still apply.
                                if (announcedRemoteOffers.size < 128) announcedRemoteOffers.add(userId)
                            } else {
                                announcedRemoteOffers.remove(userId)
                                if (remoteChoice?.mediaUserId == userId) stopWatchingRemoteShare()
                            }
                            updateRemoteShareOffers()
                            if (available && remoteChoice?.mediaUserId == userId) resumeChosenRemoteShare()
                        }
                    }
                }
                override fun userLeft(userId: String) = available(userId, false)
                override fun frameSize(userId: String, width: Int, height: Int) {
                    // The watch epoch is taken when the event arrives, before dispatching.
                    val watchEpoch = remoteWatchEpoch
                    dispatch {
                        if (watchEpoch == remoteWatchEpoch
                            && current()
                            && remoteShares.selected == userId
                            && userId in remoteShares.offers
                            && width in 1..32768
                            && height in 1..32768
                        ) {
                            remoteShares = remoteShares.copy(width = width, height = height)
                        }
                    }
                }
                override fun firstFrame(userId: String) {
                    // Captured before dispatch, as in frameSize. A first frame from a watch
                    // replaced in between never sets PLAYING.
                    val watchEpoch = remoteWatchEpoch
                    dispatch {
                        if (watchEpoch == remoteWatchEpoch && current() && remoteShares.selected == userId && userId in remoteShares.offers) {
                            remoteShares = remoteShares.copy(status = "PLAYING")
                        }
                    }
                }
            })
        } catch (_: Exception) {
            retireRemoteShares("STOP_UNKNOWN")
            requestExit()
        }
        waitForRemoteShareRecovery()
    }
    private fun updateRemoteShareOffers() {
        // Offers keep announcement order and hold only authorized ids. State is reassigned only on
        // a real change, to avoid redundant updates.
        val value = announcedRemoteOffers.filter { id -> authorizedRemoteId(id) }
        if (value != remoteShares.offers) remoteShares = remoteShares.copy(offers = value)
    }

    internal fun setRoomMembersPanelVisible(meetingId: String, visible: Boolean) {
        if (!visible) {
            if (roomMembersPanelId == meetingId) closeRoomMembersPanel()
            return
        }
        if (meetingId != lifecycleId || snapshot.phase != MeetingPhase.ROOM || exitRequested || roomMembersPanelId == meetingId) {
            return
        }
        roomMembersPanelId = meetingId
        // Opening the panel starts a background refresh so room management sees current state.
        if (foreground) requestMeetingLifecycle(background = true)
    }

    private fun closeRoomMembersPanel() {
        roomMembersPanelId = null
        planning?.cancelRoomManagementRefresh()
    }

    internal fun bindAccountSafety(allowed: (MeetingLifecycleState) -> Boolean) {
        accountSafetyAllowsMeeting = allowed
    }

    private fun clearLifecycle() {
        retireRemoteShares()
        meetingText?.leave()
        // Bumping the request counter makes responses still in flight fail the request match.
        lifecycleRequest++
        lifecycleId = null
        lifecycleState = null; lifecycleBusy = false; lifecycleMessage = ""
        cancelLifecyclePoll()
        closeRoomMembersPanel()
        roomBlockedParticipantIds = emptySet()
        mutedRoomMedia.clear()
    }

    internal fun setRoomParticipantBlocked(principal: String, blocked: Boolean): Boolean {
        // The viewer can never block themselves.
        if (!usableMedia() || !remoteIdentityContextValid() || principal == snapshot.principalId) return false
        // singleOrNull refuses when a principal has zero or several ACTIVE entries.
        val member = lifecycleState?.members?.singleOrNull {
            it.principalId == principal && it.state == "ACTIVE"
        } ?: return false
        val target = member.mediaUserId ?: return false
        val activeMedia = media ?: return false
        // Local block state is recorded only when the media call returns true. A thrown exception
        // counts as failure.
        if (runCatching { activeMedia.setParticipantAudioMuted(target, blocked) }.getOrNull() != true) return false
        if (blocked) {
            roomBlockedParticipantIds += principal
            mutedRoomMedia[principal] = target
            if (remoteChoice?.principalId == principal) stopWatchingRemoteShare()
        } else {
            roomBlockedParticipantIds -= principal
            mutedRoomMedia -= principal
        }
        updateRemoteShareOffers()
        return true
    }

    private fun refreshRoomBlocks() {
        if (roomBlockedParticipantIds.isEmpty() || !remoteIdentityContextValid()) return
        val activeMedia = media ?: return
        for (member in lifecycleState?.members.orEmpty()) {
            val target = member.mediaUserId ?: continue
            if (member.principalId !in roomBlockedParticipantIds
                || member.state != "ACTIVE"
                || mutedRoomMedia[member.principalId] == target
            ) {
                continue
            }
            if (runCatching { activeMedia.setParticipantAudioMuted(target, true) }.getOrNull() == true) {
                mutedRoomMedia[member.principalId] = target
            }
        }
    }

    fun refreshMeetingLifecycle(after: ((Boolean) -> Unit)? = null) {
        requestMeetingLifecycle(background = false, after = after)
    }

    private fun requestMeetingLifecycle(background: Boolean, after: ((Boolean) -> Unit)? = null) {
        val activeSession = session
        val activeMeetingId = lifecycleId
        if (activeSession == null || activeMeetingId == null || !alive()) { after?.invoke(false); return }
        // Only one background refresh runs at a time, and none while a foreground refresh is busy
        // or media is absent. The callback is not invoked here.
        if (background && (lifecycleBusy || backgroundLifecycleRequest != null || media == null || exitRequested)) {
            return
        }
        val activeGeneration = generation
        val request = ++lifecycleRequest
        val activeMediaId = mediaId
        if (background) backgroundLifecycleRequest = request else lifecycleBusy = true
        // Ensures the busy/background flags are released once, even if complete runs more than
        // once.
        val accountChecked = AtomicBoolean(false)
        fun complete(result: MeetingLifecycleResult) {
            if (accountChecked.compareAndSet(false, true)) {
                if (background || request == lifecycleRequest) {
                    if (backgroundLifecycleRequest == request) backgroundLifecycleRequest = null
                } else {
                    lifecycleBusy = false
                }
            }
            // Results are ignored if the view model died, or if the generation, session or meeting
            // changed while the request was out.
            if (!alive() || activeGeneration != generation || activeSession != session || activeMeetingId != lifecycleId) {
                after?.invoke(false)
            } else when (result) {
                MeetingLifecycleResult.Unavailable -> {
                    if (!background) {
                        lifecycleMessage = tr("房间状态暂时不可用", "Room status is temporarily unavailable")
                    }
                    after?.invoke(false)
                }
                MeetingLifecycleResult.Closed -> {
                    if (background) retireRemoteShares(stopped = true)
                    clearLifecycle()
                    navigate(NativeRoute.MEETINGS)
                    after?.invoke(false)
                }
                is MeetingLifecycleResult.Success -> {
                    val value = result.value
                    // A different history id means this meeting is no longer the current one, so
                    // local lifecycle state is dropped.
                    if (value.historyId != activeMeetingId) {
                        if (background) retireRemoteShares(stopped = true)
                        clearLifecycle()
                        if (background) navigate(NativeRoute.MEETINGS)
                        after?.invoke(false)
                    } else {
                        val viewer = value.viewer ?: run {
                            after?.invoke(false)
                            return
                        }
                        val member = value.members.singleOrNull {
                            it.id == value.historyId
                        }?.takeIf { it.state == "ACTIVE" }
                        // Every provider field must be present. providerProtocol is non-null past
                        // that check, so an active member matched on the history id must carry a
                        // media user id.
                        if (
                            (value.phase != "Room" && value.phase != "Ended")
                            || value.provider == null
                            || value.providerProtocol == null
                            || value.providerApiVersion == null
                            || viewer.providerMembershipGeneration == null
                            || (member != null && (member.mediaUserId == null != (value.providerProtocol == null)))
                        ) {
                            after?.invoke(false)
                        } else {
                            if (background) retireRemoteShares()
                            lifecycleState = value
                            // A background refresh rebuilds identity bindings from scratch.
                            // Otherwise, bindings whose principal is no longer ACTIVE are pruned
                            // below.
                            if (background) remoteIdentityBindings.clear()
                            for (principal in remoteIdentityBindings.keys.toList()) {
                                if (value.members.none { it.state == "ACTIVE" && it.principalId == principal }) {
                                    remoteIdentityBindings -= principal
                                }
                            }
                            lifecycleMessage = ""
                            if (authorizedRemoteId(remoteChoice?.mediaUserId.orEmpty())) {
                                remoteShares = remoteShares.copy(selected = remoteChoice?.mediaUserId, status = if (remoteShares.status == "DISCONNECTED") "IDLE" else remoteShares.status, revision = value.revision)
                            } else {
                                retireRemoteShares(stopped = true)
                            }
                            // Order matters: the new state is stored first, so reconciling shares
                            // and reapplying blocks both see the fresh member list.
                            scheduleLifecyclePoll()
                            reconcileRemoteShares()
                            refreshRoomBlocks()
                            planning?.maintainRoomManagement(
                                value,
                                roomMembersPanelId == value.historyId,
                                activeSession,
                                activeMeetingId,
                            )
                            // When exactly one active member has unknown recovery status and
                            // planning is still resolving its risk, the refresh reports false with
                            // a message.
                            if (
                                viewer.accountRole == "owner" &&
                                    value.members.singleOrNull {
                                        it.state == "ACTIVE" && recoveryStatusKnown(value, it) == null
                                    }?.principalId
                                    ?.let { planning?.isResolvingOwnershipRisk(value.historyId, it) } == true
                            ) {
                                lifecycleMessage = tr("正在确认账号风险状态", "Checking the account risk state")
                                after?.invoke(false)
                            } else {
                                // Ended recovery starts at most once per history id, and only
                                // without a recovery id or pending retry.
                                if (
                                    value.phase == "Ended" &&
                                        lifecycleState?.providerRecoveryId == null &&
                                        retryAfterMs == 0L &&
                                        endedPanelId != value.historyId
                                ) {
                                    endedPanelId = value.historyId
                                    beginEndedRecovery(false, false)
                                }
                                after?.invoke(true)
                            }
                        }
                    }
                }
            }
        }
        val wrapped: (MeetingLifecycleResult) -> Unit = { given ->
            if (!background || meetingContinuity()) {
                val accepted = given as? MeetingLifecycleResult.Success
                // While in the room, a viewer principal that differs from the session principal
                // sends the result through own-risk recovery before it completes.
                if (
                    accepted?.value?.phase == "Room" &&
                        lifecycleState?.phase == "Room" &&
                        session?.principal?.principalId != accepted.value.viewer?.principalId
                ) {
                    val candidate = MeetingLifecycleMember(
                        historyId = accepted.value.historyId,
                        principalId = accepted.value.viewer?.principalId.orEmpty(),
                        role = "",
                        state = "",
                        memberRevision = "0",
                        mediaUserId = accepted.value.viewer?.mediaUserId,
                        providerIdentityBinding = accepted.value.viewer?.providerIdentityBinding,
                        providerMembershipGeneration = accepted.value.viewer?.providerMembershipGeneration,
                    )
                    planning?.requestOwnRiskRecovery(
                        accepted.value,
                        candidate,
                        null,
                    ) recovered@{ status, reason, _, _ ->
                        if (
                            !alive() ||
                                activeGeneration != generation ||
                                activeSession != session ||
                                status == null ||
                                activeMeetingId != lifecycleId
                        ) {
                            // A recovery answer that arrives stale, or with no status, is reported
                            // as Unavailable.
                            complete(MeetingLifecycleResult.Unavailable)
                            return@recovered
                        }
                        if (reason == "risk_in_remediation" || status.riskState == "remediation_pending") {
                            lifecycleState = accepted.value
                            remoteIdentityBindings.clear()
                            retireRemoteShares(stopped = true)
                            val remediation = status.requestId
                            // The remediation id must be a version-4 UUID in canonical hex form,
                            // for example 123e4567-e89b-42d3-a456-426614174000.
                            if (remediation?.matches(
                                    Regex("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-4[0-9A-Fa-f]{3}-[89ABab][0-9A-Fa-f]{3}-[0-9A-Fa-f]{12}")
                                ) == true
                            ) {
                                startRiskRemediationObservation(
                                    remediation,
                                    activeSession,
                                    activeMediaId,
                                    activeGeneration,
                                )
                                complete(MeetingLifecycleResult.Success(accepted.value))
                            } else {
                                complete(MeetingLifecycleResult.Unavailable)
                            }
                            return@recovered
                        }
                        // Remediation has been ruled out by this point. The safety hook is
                        // notified before the recovery or unrestrict path is chosen.
                        accountSafetyAllowsMeeting?.invoke(accepted.value)
                        if (status.active) planning?.startRiskRecovery(activeSession, status.recoveryId)
                        else if (status.riskState == "restricted" || status.unrestrictRequestId != null) {
                            startRiskUnrestrictObservation(
                                status.unrestrictRequestId,
                                activeSession,
                                activeMediaId,
                                activeGeneration,
                            )
                        }
                        complete(MeetingLifecycleResult.Success(accepted.value))
                    }
                } else {
                    complete(given)
                }
            }
        }
        // A synchronous throw from the transport is routed through wrapped as Unavailable, so the
        // same completion path runs.
        try {
            lifecycleTransport.stateResult(activeSession, activeMeetingId, wrapped)
        } catch (_: Exception) {
            wrapped(MeetingLifecycleResult.Unavailable)
        }
    }

}
