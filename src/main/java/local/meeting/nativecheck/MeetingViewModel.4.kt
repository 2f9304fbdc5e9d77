package local.meeting.nativecheck

import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

class MeetingViewModel : ViewModel() {
    private lateinit var dispatch: ((() -> Unit) -> Unit)
    private lateinit var lifecycleTransport: MeetingLifecycleTransport
    private lateinit var now: (() -> Long)
    private lateinit var expiryHandler: Handler
    private lateinit var visibleDelegate: MutableState<Boolean>
    private lateinit var snapshotDelegate: MutableState<MeetingSnapshot>
    private lateinit var accountSafetyAllowsMeeting: (MeetingLifecycleState) -> Boolean

    private var planning: MeetingPlanning? = null
    private var session: LocalRequestSession? = null
    private var media: MeetingMedia? = null
    private var shareId: Long = 0L
    private var generation: Long = 0L
    private var mayMic: Boolean = false
    private var mayShare: Boolean = false
    private var shareDeadline: Runnable? = null
    private var invitationSelection: Pair<String, String>? = null
    private var automaticJoin: Boolean = false
    private var creator: MeetingCreation? = null
    private var lookupPreparation: MeetingLookupPreparation? = null
    private var meetingText: MeetingTextViewModel? = null
    private var lifecycleId: String? = null
    private var expires: Long = 0L
    private var renewalRetryCount: Int = 0
    private var renewalUncertain: Boolean = false
    private var lifecycleRequest: Long = 0L
    private var recoveryRosterAfter: Long = 0L
    private var backgroundLifecycleRequest: Long? = null
    private var roomMembersPanelId: String? = null
    private var foreground: Boolean = false
    private var exitRequested: Boolean = false
    private var mediaId: Long = 0L
    private var grantedMic: Boolean = false
    private var grantedShare: Boolean = false

    // Applies a lifecycle result only while it still belongs to the current request, session and meeting.
    internal fun onMeetingLifecycleResult(
        finished: AtomicBoolean,
        request: Long,
        generation: Long,
        owner: LocalRequestSession,
        meetingId: String,
        background: Boolean,
        liveMedia: Long,
        onComplete: ((Boolean) -> Unit)?,
        completion: MeetingLifecycleResult,
    ) {
        // Claiming the result before dispatching makes each lifecycle callback take effect at most
        // once, even if the transport reports twice or from another thread.
        if (!finished.compareAndSet(false, true)) return
        dispatch dispatch@{
        if (background) {
            // A background result counts only if it is the one background request still
            // outstanding. The slot is cleared before the media checks, so a result arriving after
            // media changed still frees it.
            if (backgroundLifecycleRequest != request) return@dispatch
            backgroundLifecycleRequest = null
            if (liveMedia != mediaId || media == null || exitRequested) return@dispatch
        }
        // Drops stale results: a newer request, generation, replaced session (checked by identity)
        // or different meeting means this answer no longer applies.
        if (request != lifecycleRequest || generation != this.generation ||
            owner !== session || meetingId != lifecycleId || !alive()
        ) {
            return@dispatch
        }
        // Only a foreground result clears lifecycleBusy, so a background answer cannot release an
        // end or removal that is still running.
        if (!background) lifecycleBusy = false
        // While renewal is uncertain, the result of the request recovery waited for triggers a
        // fresh request. The posted block re-checks its conditions because they may change before
        // it runs.
        if (renewalUncertain && request == recoveryRosterAfter) {
            expiryHandler.post {
                if (renewalUncertain && liveMedia == mediaId && request == lifecycleRequest) {
                    requestMeetingLifecycle(true)
                }
            }
        }
        if (completion is MeetingLifecycleResult.Unavailable) {
            // With media live and the local lease already past expiry, the meeting is lapsed.
            // Otherwise the meeting stays up and a retry message is shown.
            if (media != null && now() >= expires) localLeaseLapsed() else {
                snapshot = snapshot.copy(feedback = "网络暂不可用，正在恢复会议连接。")
                lifecycleMessage = "网络暂不可用，正在重新核验会议状态。"
            }
            onComplete?.invoke(false)
            return@dispatch
        }
        val state = (completion as? MeetingLifecycleResult.Current)?.state
        lifecycleState = state
        meetingText?.refreshContext()
        if (!remoteLifeValid(state)) {
            if (invitationSelection?.first == meetingId) invitationSelection = null
            rememberExit(
                when (state?.phase) {
                    "ENDED" -> "会议已结束。"
                    "EXPIRED" -> "会议已到期。"
                    else -> "会议授权已失效或已被移出，请重新核验入会资格。"
                },
            )
            // Clearing the meeting id and bumping the request counter makes every in-flight
            // lifecycle result fail the staleness check.
            lifecycleId = null
            lifecycleRequest++
            requestExit()
            if (media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
                snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            }
            lifecycleMessage = when (state?.phase) {
                "ENDED" -> "会议已结束。"
                "EXPIRED" -> "会议已到期。"
                else -> "当前会议成员授权无法确认，已发起停止本机媒体。"
            }
            onComplete?.invoke(false)
            return@dispatch
        }
        if (!isGuestMeeting) {
            state?.let { roster ->
                if (!accountSafetyAllowsMeeting(roster)) {
                    val activeMeeting = media != null
                    val feedback = if (activeMeeting) {
                        "会议中有已屏蔽用户，已退出会议。"
                    } else {
                        "会议中有已屏蔽用户，无法加入。"
                    }
                    if (activeMeeting) {
                        rememberExit(feedback)
                        requestExit()
                    } else {
                        invalidateGrant()
                        finishJoinAttempt(MeetingPhase.NO_ACCESS, feedback)
                    }
                    lifecycleMessage = feedback
                    onComplete?.invoke(false)
                    return@dispatch
                }
            }
        }
        // Matches the exact text set for an unavailable network, so only that message is replaced
        // and other feedback stays.
        if (snapshot.feedback == "网络暂不可用，正在恢复会议连接。") {
            snapshot = snapshot.copy(
                feedback = if (renewalUncertain || renewalRetryCount > 0) {
                    "会议授权续期暂未确认；若未恢复，到期后需重新加入。"
                } else {
                    null
                },
            )
        }
        if (lifecycleMessage == "网络暂不可用，正在重新核验会议状态。") lifecycleMessage = ""
        // singleOrNull yields null for a missing or duplicated entry, which then removes
        // microphone and sharing rights.
        val own = state?.members?.singleOrNull { it.principalId == owner.principalId }
        if (media != null) {
            // A right needs both the local grant and the server roster. Losing either stops that
            // media at once.
            mayMic = grantedMic && own?.mayUseMicrophone == true
            mayShare = grantedShare && own?.mayShareScreen == true
            snapshot = snapshot.copy(mayMic = mayMic, mayShare = mayShare)
            if (!mayMic) stopMicrophone()
            if (!mayShare) stopSharing()
        }
        if (media != null && remoteIdentityContextValid()) {
            media?.setRemoteRoster(
                state?.members ?: emptyList(),
                roomBlockedParticipantIds,
            )
        }
        if (
            foreground && roomMembersPanelId == meetingId &&
            snapshot.phase == MeetingPhase.ROOM && !isGuestMeeting
        ) {
            planning?.refreshRoomManagement(meetingId)
        }
        refreshRoomBlocks()
        reconcileRemoteShares()
        state?.let { observeLeaseRecovery(owner, it, request) }
        onComplete?.invoke(true)
        }
    }

    fun endMeeting() = changeMeetingLifecycle(console = null)

    fun removeMeetingMember(principal: String) = changeMeetingLifecycle(principal)

    private fun changeMeetingLifecycle(console: String?) {
        val active = session ?: return
        val meetingId = lifecycleId ?: return
        val state = lifecycleState ?: return
        // Only the host of an ACTIVE meeting may end it or remove members. lifecycleBusy keeps two
        // changes from overlapping.
        if (!alive() || lifecycleBusy || state.role != "HOST" || state.phase != "ACTIVE")
            return
        if (console != null) {
            // Removal is refused for the caller's own principal and for anyone who is not an
            // ACTIVE member with role MEMBER.
            if (console == active.principalId || state.members.none { member ->
                    member.principalId == console && member.role == "MEMBER" && member.state == "ACTIVE"
                }) {
                return
            }
        }
        // These captures let finish ignore a completion that arrives after the session, meeting,
        // generation or request has moved on.
        val owner = active
        val owned = meetingId
        val serial = generation
        lifecycleRequest++
        val request = lifecycleRequest
        if (console == null) {
            if (invitationSelection?.first == meetingId) invitationSelection = null
            // Ending stops local media right away, without waiting for the server.
            requestExit()
            if (media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
                snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            }
        }
        lifecycleBusy = true
        lifecycleMessage = if (console == null) "已发起停止本机媒体，正在结束会议…" else "正在更新成员…"
        val finish = { completed: Boolean ->
            dispatch {
                if (
                    serial == generation && owner === session &&
                    owned == lifecycleId && request == lifecycleRequest && alive()
                ) {
                    lifecycleBusy = false
                    if (console == null && completed) {
                        // A confirmed end is recorded locally as ENDED without another fetch.
                        lifecycleState = state.copy(phase = "ENDED")
                        lifecycleId = null
                        lifecycleMessage = "会议已结束。"
                    } else {
                        lifecycleMessage = when {
                            completed -> "成员已移除。"
                            console == null -> "已发起停止本机媒体，服务器结束结果未确认。"
                            else -> "移除结果未确认，请刷新成员状态。"
                        }
                        // A confirmed removal or an unconfirmed outcome refreshes, so the shown
                        // state comes from the server.
                        refreshMeetingLifecycle()
                    }
                }
            }
        }
        try {
            if (console == null) lifecycleTransport.end(owner, owned, finish)
            else lifecycleTransport.remove(owner, owned, console, finish)
        } catch (_: Exception) {
            // A synchronous throw from the transport is reported as an unconfirmed result.
            finish(false)
        }
    }

    val creationSnapshot: MeetingCreationSnapshot get() = creator?.snapshot ?: MeetingCreationSnapshot()

    fun openCreate() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        clearLifecycle()
        invalidateGrant()
        snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        val planner = planning
        val workflow = creator
        if (planner != null) {
            workflow?.hide()
            planner.openForm()
        } else {
            workflow?.open()
        }
    }

    internal fun openMeetingForm(kind: MeetingPlanFormKind) {
        openCreate()
        planning?.chooseForm(kind)
    }

    fun quickCreate() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        openCreate()
        planning?.quickStart(::joinCreatedMeeting)
    }

    internal fun joinCreatedMeeting(locator: String) {
        // The lookup preparation is held aside across openJoin and edit, then restored before
        // lookupAndJoin uses it.
        val reconciledLookup = lookupPreparation
        lookupPreparation = null
        openJoin()
        edit(locator)
        lookupPreparation = reconciledLookup
        lookupAndJoin()
    }

    fun submitCreate(title: String, peers: List<String>) {
        if (!alive() || media != null) return
        creator?.submit(title, peers)
    }

    fun reconcileCreate() {
        if (!alive() || media != null) return
        creator?.reconcile()
    }

    fun continueCreatedMeeting() {
        val finished = creationSnapshot
        if (finished.phase != MeetingCreationPhase.CREATED || finished.locator == null) return
        creator?.hide()
        openJoin()
        edit(finished.locator)
        lookup()
    }

    var snapshot: MeetingSnapshot
        get() = snapshotDelegate.value
        private set(value) { snapshotDelegate.value = value }

    var visible: Boolean
        get() = visibleDelegate.value
        private set(value) { visibleDelegate.value = value }

    val isGuestMeeting: Boolean get() = session?.guestMeetingId != null

    internal val requiresNumericMeetingNumber: Boolean
        get() = session?.serviceOrigin?.startsWith("https://") == true

    internal fun guestMeetingClient(): GuestMeetingClient? =
        session?.let { GuestMeetingClient(it) }

    val joiningAutomatically: Boolean get() = automaticJoin

    private fun cancelShareDeadline() {
        shareDeadline?.let(expiryHandler::removeCallbacks)
        shareDeadline = null
    }

    /**
     * Re-arming cancels the previous deadline, so only one is ever pending. The share, generation
     * and media ids are captured when it is armed.
     */
    private fun armShareDeadline(stopping: Boolean) {
        cancelShareDeadline()
        val operation = shareId
        val owner = generation
        val mediaGeneration = mediaId
        val runnable = Runnable { onShareDeadline(operation, owner, mediaGeneration, stopping) }
        shareDeadline = runnable
        // A stop gets 10 seconds and a start gets 60 before the deadline fires.
        expiryHandler.postDelayed(runnable, if (stopping) 10_000L else 60_000L)
    }

}
