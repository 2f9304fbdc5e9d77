/*
 * Chooses and draws the meeting surface from MeetingViewModel's phase and planning snapshot, and
 * defines the home page, the room and the room's member panel. MeetingScreen tests its conditions
 * in a fixed order, so exactly one page is drawn even when several flags are set. Every page reads
 * model.snapshot, lifecycleState and planningSnapshot on recomposition and calls back into the
 * model for each action. meetingDisplayAccounts gathers member ids from the management page and
 * the room, then loads their account labels on the IO dispatcher. The room keeps two pieces of
 * local UI state, the member panel toggle and the report target, and both are remembered per
 * meeting id.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These are the phases that show the join page. PREJOIN is not among them, because it has its own
 * branch in MeetingScreen.
 */
private val JOIN_PHASES = setOf(
    MeetingPhase.INPUT,
    MeetingPhase.EMPTY,
    MeetingPhase.VERIFYING,
    MeetingPhase.NOT_FOUND,
    MeetingPhase.ENDED,
    MeetingPhase.NO_ACCESS,
    MeetingPhase.NETWORK_ERROR,
    MeetingPhase.NOT_CONFIGURED,
    MeetingPhase.GRANT_REJECTED,
)

/**
 * These are all phases from ENTERING through CLEANUP_BLOCKED in MeetingPhase. A phase left out of
 * this set would fall through to the planning, join or home branches.
 */
private val ROOM_PHASES = setOf(
    MeetingPhase.ENTERING,
    MeetingPhase.ENTER_UNKNOWN,
    MeetingPhase.ROOM,
    MeetingPhase.EXITING,
    MeetingPhase.CLEANUP_BLOCKED,
)

/**
 * The meeting surface the shell shows while MeetingViewModel.visible. The room and its exit states
 * come first, because in-room management refreshes also fill the planning snapshot; then the
 * planning pages, the pre-join and join pages, and home. Back always goes to model.back().
 */
@Composable
internal fun MeetingScreen(model: MeetingViewModel, text: MeetingTextViewModel, microphone: () -> Unit) {
    val s = model.snapshot
    val planning = model.planningSnapshot
    when {
        s.phase in ROOM_PHASES -> MeetingRoom(model, text, microphone)
        // The planning pages. Management comes first: it is opened from the plans list and from
        // the created summary, both of which stay flagged underneath it.
        planning.management != null -> MeetingSetupPage("会议管理", model::back, footer = {}) {
            MeetingManagementContent(model)
        }
        // The form draws its own page (title, back, footer).
        planning.formVisible -> MeetingPlanForm(model)
        planning.plansLoading -> MeetingSetupPage("我的会议", model::back, footer = {}) {
            MeetingPlansContent(model)
        }
        // PREJOIN is tested after the planning pages, so an open form or plans list hides the
        // pre-join page until it is closed.
        s.phase == MeetingPhase.PREJOIN -> MeetingPrejoinPage(model, model::back)
        // The four branches on phase cover every MeetingPhase value except HOME, so only HOME
        // reaches the home page.
        s.phase in JOIN_PHASES -> MeetingJoinPage(model, model::back)
        else -> MeetingHome(model)
    }
}

/**
 * The six-digit accounts of the members of the meeting on screen (the room's roster and the
 * management page's members), loaded for that meeting off the main thread whenever the set of
 * members changes; the shell provides them over the meeting surface as LocalDisplayAccounts.
 */
@Composable
internal fun meetingDisplayAccounts(model: MeetingViewModel): Map<String, String> {
    val management = model.planningSnapshot.management
    // The management page's meeting takes precedence over the room's, so with both present the
    // labels follow the management page.
    val meetingId = management?.meetingId ?: model.lifecycleState?.meetingId
    // Room members count only when the lifecycle state is for that same meeting; otherwise only
    // the management members are used.
    val room = model.lifecycleState?.takeIf { it.meetingId == meetingId }?.members.orEmpty()
    // Ids are joined management-first, guest ids are dropped, and distinct keeps each id's first
    // occurrence. The list, order included, is a produceState key, so a reordered list also
    // reloads.
    val ids = (management?.members.orEmpty().map { it.principalId } + room.map { it.principalId })
        .filterNot(::isMeetingGuestId).distinct()
    // The client is rebuilt when the model or the signed-in principal changes. A null client means
    // no accounts are loaded.
    val client = remember(model, model.snapshot.principalId) { model.displayAccountsClient() }
    // produceState keeps its last value across key changes, so earlier labels stay on screen until
    // a later load succeeds. This also holds when ids become empty or load returns null.
    return produceState(emptyMap(), client, meetingId, ids) {
        if (client != null && meetingId != null && ids.isNotEmpty()) {
            // load blocks on Dispatchers.IO, and the result is assigned back on the producer's
            // coroutine.
            withContext(Dispatchers.IO) { client.load(ids, meetingId) }?.let { value = it }
        }
    }.value
}

@Composable
private fun MeetingHome(model: MeetingViewModel) {
    val s = model.snapshot
    // Back on home hides the meeting surface.
    BackHandler(onBack = model::back)
    // The page pads itself by the safe-drawing insets, and only the inner column scrolls, beneath
    // the header.
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        UiHeader("会议", model::back)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MeetingNotices(model)
            UiCard(Modifier.testTag("meeting_home")) {
                // Joining is offered to everyone, guests included, whether or not planning is
                // available.
                UiButton("加入会议", "meeting_home_join", onClick = model::openJoin)
                // Creation and plans exist only with a planning transport, and only for a
                // signed-in user, not a guest.
                if (model.planningSnapshot.available && !model.isGuestMeeting) {
                    UiButton("快速会议", "meeting_quick_start", secondary = true, onClick = model::quickCreate)
                    UiButton("预约会议", "meeting_reserve", secondary = true) {
                        model.openMeetingForm(MeetingPlanFormKind.RESERVATION)
                    }
                    UiButton("自定义创建", "meeting_create", secondary = true, onClick = model::openCreate)
                    UiButton("我的会议", "meeting_plans", secondary = true, onClick = model::openPlans)
                }
            }
            // The rejoin button appears only while the snapshot holds a locator, and shows that
            // locator in its label.
            s.rejoinLocator?.let {
                UiButton("重新加入会议 $it", "meeting_retry", secondary = true, onClick = model::retryLastMeeting)
            }
            // The waiting-room button appears only while the model holds a waiting-room locator.
            model.waitingRoomLocator?.let {
                UiButton("返回等候室 $it", "meeting_resume_waiting", secondary = true, onClick = model::resumeWaitingRoom)
            }
        }
    }
}

/** Why the last meeting ended, and the lifecycle and feedback messages, each only when set. */
@Composable
private fun MeetingNotices(model: MeetingViewModel) {
    val s = model.snapshot
    // One polite live-region modifier is shared by all three labels, and each label adds its own
    // test tag to it.
    val polite = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    s.exitReason?.let { Label(it, polite.testTag("meeting_exit_reason"), size = 13, color = Ui.red) }
    // The lifecycle message is a string, not nullable, so it is tested for blank rather than for
    // null.
    if (model.lifecycleMessage.isNotBlank()) {
        Label(model.lifecycleMessage, polite.testTag("meeting_lifecycle_message"), size = 13, color = Ui.red)
    }
    s.feedback?.let { Label(it, polite.testTag("meeting_feedback"), size = 13, color = Ui.sub) }
}

@Composable
private fun MeetingRoom(model: MeetingViewModel, text: MeetingTextViewModel, microphone: () -> Unit) {
    val s = model.snapshot
    val state = model.lifecycleState
    val inRoom = s.phase == MeetingPhase.ROOM
    // Both values are remembered per meeting id, so a different meeting starts with the panel
    // closed and no report pending.
    var membersVisible by remember(s.meetingId) { mutableStateOf(false) }
    var reportTarget by remember(s.meetingId) { mutableStateOf<String?>(null) }
    // Back in the room leaves the meeting; once cleanup is blocked it only hides the surface.
    BackHandler(onBack = model::back)
    // The panel's background management refresh lives as long as the panel is shown; disposing
    // uses the visibility and meeting id of the composition that opened it.
    DisposableEffect(membersVisible, s.meetingId) {
        // When a key changes, the previous run's onDispose fires first with its own captured
        // values. Closing the panel in meeting A therefore reports A hidden. After a switch to
        // meeting B, membersVisible resets to false, so A is reported hidden and nothing is
        // reported shown for B.
        if (membersVisible) model.setRoomMembersPanelVisible(s.meetingId, true)
        onDispose { if (membersVisible) model.setRoomMembersPanelVisible(s.meetingId, false) }
    }
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing).testTag("meeting_room")) {
        // A blank title falls back to the generic meeting label.
        UiHeader(s.title.ifBlank { "会议" }, model::back)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Label("会议号 ${s.meetingId}", size = 13, color = Ui.sub)
            // ROOM and any other phase fall to the last label, which adds the receiving-audio note
            // only while audio arrives. Only CLEANUP_BLOCKED is drawn in red.
            Label(
                when (s.phase) {
                    MeetingPhase.ENTERING -> "正在进入会议…"
                    MeetingPhase.ENTER_UNKNOWN -> "入会结果尚未确认，正在等待…"
                    MeetingPhase.EXITING -> "正在退出会议…"
                    MeetingPhase.CLEANUP_BLOCKED -> "本机媒体清理未确认，请关闭并重新打开应用。"
                    else -> if (s.receivingAudio) "会议中 · 正在接收音频" else "会议中"
                },
                Modifier.testTag("meeting_room_status").semantics { liveRegion = LiveRegionMode.Polite },
                size = 13,
                color = if (s.phase == MeetingPhase.CLEANUP_BLOCKED) Ui.red else Ui.sub,
            )
            MeetingNotices(model)
            // Media controls appear only in ROOM, not while entering, unknown, exiting or blocked.
            if (inRoom) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled in PERMISSION_PENDING, STOPPING and STOP_UNKNOWN. In
                    // REQUESTED_UNVERIFIED it shows the local level only while audio is sent, and
                    // every other state offers to turn the microphone on. The click is the
                    // caller's microphone lambda.
                    UiButton(
                        when (s.microphone) {
                            MicrophoneState.PERMISSION_PENDING -> "等待授权…"
                            MicrophoneState.REQUESTED_UNVERIFIED -> if (s.sendingAudio) "关闭麦克风 · ${s.localAudioLevel}" else "关闭麦克风"
                            MicrophoneState.STOPPING -> "正在关闭…"
                            MicrophoneState.STOP_UNKNOWN -> "麦克风未确认"
                            else -> "开启麦克风"
                        },
                        "meeting_microphone",
                        enabled = s.microphone !in setOf(MicrophoneState.PERMISSION_PENDING, MicrophoneState.STOPPING, MicrophoneState.STOP_UNKNOWN),
                        modifier = Modifier.weight(1f),
                        fontSize = 13,
                        onClick = microphone,
                    )
                    UiButton(
                        if (s.speakerEnabled) "切换听筒" else "切换扬声器",
                        "meeting_speaker",
                        secondary = true,
                        modifier = Modifier.weight(1f),
                        fontSize = 13,
                        onClick = model::toggleSpeaker,
                    )
                    // s is captured at composition, so the click picks start or stop from the
                    // share state drawn on screen. Any state other than OFF is labelled as stop.
                    UiButton(
                        if (s.share == ShareState.OFF) "共享屏幕" else "停止共享",
                        "meeting_share",
                        enabled = s.share !in setOf(ShareState.STOPPING, ShareState.STOP_UNKNOWN),
                        secondary = true,
                        modifier = Modifier.weight(1f),
                        fontSize = 13,
                        onClick = { if (s.share == ShareState.OFF) model.startSharing() else model.stopSharing() },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (inRoom) {
                    // The count is the ACTIVE members of the lifecycle roster, and 0 when there is
                    // no state.
                    UiButton(
                        if (membersVisible) "收起成员" else "成员 ${state?.members?.count { it.state == "ACTIVE" } ?: 0}",
                        "meeting_members",
                        secondary = true,
                        modifier = Modifier.weight(1f),
                        fontSize = 13,
                    ) { membersVisible = !membersVisible }
                }
                // In CLEANUP_BLOCKED the leave button is replaced by one that calls back. Leave is
                // disabled while EXITING, so a second leave cannot start.
                if (s.phase == MeetingPhase.CLEANUP_BLOCKED) {
                    UiButton("返回", "meeting_cleanup_back", secondary = true, modifier = Modifier.weight(1f), onClick = model::back)
                } else {
                    UiButton(
                        "离开会议", "meeting_leave",
                        enabled = s.phase != MeetingPhase.EXITING,
                        destructive = true, secondary = true,
                        modifier = Modifier.weight(1f), fontSize = 13,
                        onClick = model::leave,
                    )
                }
                // Only the host of an ACTIVE meeting may end it for everyone.
                if (inRoom && state?.role == "HOST" && state.phase == "ACTIVE") {
                    // Ending is disabled while a lifecycle call is running.
                    UiButton(
                        "结束会议", "meeting_end",
                        enabled = !model.lifecycleBusy,
                        destructive = true,
                        modifier = Modifier.weight(1f), fontSize = 13,
                        onClick = model::endMeeting,
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The panel needs ROOM as well; in other phases the share and text content shows, even
            // when membersVisible is still true.
            if (membersVisible && inRoom) {
                RoomMembersPanel(model, state) { reportTarget = it }
            } else {
                Column(Modifier.fillMaxSize()) {
                    MeetingRemoteShareContent(model)
                    MeetingTextContent(text, model)
                }
            }
        }
    }
    // The value is copied to a local so the null check smart-casts. The sheet's dismiss callback
    // clears it.
    val target = reportTarget
    if (target != null && state != null) {
        // The guest client is remembered per model and principal. Without a client no sheet is
        // drawn, but reportTarget stays set.
        val client = remember(model, s.principalId) { model.guestMeetingClient() }
        if (client != null) RoomReportSheet(client, state.meetingId, target) { reportTarget = null }
    }
}

/**
 * Active members of the room with their microphone right; others can be muted locally or
 * reported, and the host of an ACTIVE meeting may remove a MEMBER and admit guests.
 */
@Composable
private fun RoomMembersPanel(model: MeetingViewModel, state: MeetingLifecycleState?, report: (String) -> Unit) {
    val self = model.snapshot.principalId
    // This is the same host rule the room uses for ending the meeting: role HOST and a lifecycle
    // phase of ACTIVE.
    val host = state?.role == "HOST" && state.phase == "ACTIVE"
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("meeting_members_panel"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Members in any state other than ACTIVE are omitted, so they get no card and no actions.
        state?.members.orEmpty().filter { it.state == "ACTIVE" }.forEach { member ->
            val id = member.principalId
            UiCard(Modifier.testTag("meeting_member_$id"), gap = 8) {
                Row {
                    Label(roomMemberLabel(id) + if (id == self) "（我）" else "", Modifier.weight(1f), weight = FontWeight.Medium)
                    Label(if (member.role == "HOST") "主持人" else "成员", size = 13, color = Ui.sub)
                }
                Label(if (member.mayUseMicrophone) "可发言" else "已禁止发言", size = 12, color = Ui.sub)
                if (id != self) {
                    // Blocking is local to the model: the button toggles the id in and out of
                    // roomBlockedParticipantIds.
                    val blocked = id in model.roomBlockedParticipantIds
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        UiButton(
                            if (blocked) "取消屏蔽" else "屏蔽声音", "meeting_member_block_$id",
                            secondary = true, modifier = Modifier.weight(1f), fontSize = 13,
                        ) { model.setRoomParticipantBlocked(id, !blocked) }
                        // Removal is offered only on MEMBER rows, so a HOST row never gets it, and
                        // it is disabled while a lifecycle call runs.
                        if (host && member.role == "MEMBER") {
                            UiButton(
                                "移出", "meeting_member_remove_$id",
                                enabled = !model.lifecycleBusy, secondary = true, destructive = true,
                                modifier = Modifier.weight(1f), fontSize = 13,
                            ) { model.removeMeetingMember(id) }
                        }
                        // Reporting is offered for every other active member, whatever their role.
                        UiButton(
                            "举报", "meeting_member_report_$id",
                            secondary = true, modifier = Modifier.weight(1f), fontSize = 13,
                        ) { report(id) }
                    }
                }
            }
        }
        // In-room management: the panel's background refresh fills the planning snapshot.
        MeetingManagementContent(model)
        // Guest controls need the ACTIVE-meeting host rule, a session that is not a guest one, a
        // client and a lifecycle state.
        if (host && !model.isGuestMeeting) {
            val client = remember(model, self) { model.guestMeetingClient() }
            if (client != null && state != null) RoomGuestControls(client, state.meetingId)
        }
    }
}
