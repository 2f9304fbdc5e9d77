/*
 * Draws the meeting planning screens with Compose: the list of planned meetings, the create or
 * reserve form with its result view, and the management panel for one meeting. Each screen reads
 * MeetingViewModel and its MeetingPlanning snapshot, and it returns early, drawing nothing, when
 * planning is absent. Clicks go back through viewModel or planning calls, and the next snapshot
 * redraws the screen. The form keeps its inputs in remembered state keyed on the principal id and
 * the form kind. On each composition it derives start, end, peers and a validation message from
 * those inputs, and it enables submit only when they all pass. Plan times move between text and
 * milliseconds through formatPlanTime and parsePlanTime, which share one pattern so that parsing
 * can check the text round-trips.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders a millisecond timestamp in the default time zone, using the same pattern parsePlanTime
 * reads. Zero is not treated as a time here but as the marker for an immediate meeting, so it
 * yields that label instead of the epoch.
 */
private fun formatPlanTime(value: Long): String {
    if (value == 0L) return "即刻会议"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(value))
}

@Suppress("ReturnCount") // 拒绝格式不完整、越界或不存在的日期，再返回解析出的毫秒时间戳。
fun parsePlanTime(value: String): Long? {
    // Every failure path ends in null, whether or not something was thrown, so callers treat null
    // as invalid input.
    return try {
        // With isLenient off, out-of-range fields such as month 13 or minute 60 fail instead of
        // rolling over into the next unit.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { isLenient = false }
        // This form of parse returns null on failure instead of throwing, and it records in the
        // position how far it read, which the length check below relies on.
        val position = ParsePosition(0)
        val parsed = formatter.parse(value, position)?.time ?: return null
        // SimpleDateFormat 会接受末尾多余字符，位置检查确保输入完全匹配 yyyy-MM-dd HH:mm。
        if (position.index != value.length) return null
        // Round trip: the timestamp must format back to exactly the input. Format always
        // zero-pads, so text with a one-digit month, for example, is rejected even if it parses. A
        // value that parses to exactly 0 formats as the immediate label and is rejected too.
        parsed.takeIf { formatPlanTime(it) == value }
    } catch (exception: Exception) {
        null
    }
}

/**
 * Maps a status code to its label. Any code other than the three named ones, including unexpected
 * ones, shows the ended label.
 */
private fun statusText(value: String): String = when (value) {
    "SCHEDULED" -> "预约中"
    "ACTIVE" -> "进行中"
    "CANCELLED" -> "已取消"
    else -> "已结束"
}

/**
 * A full-width row that acts as a button and keeps at least 48dp of height. When it is disabled it
 * ignores clicks and its label turns from blue to the secondary color.
 */
@Composable
private fun PlanAction(label: String, tag: String, enabled: Boolean = true, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(48.dp).testTag(tag)
            .clickable(enabled = enabled, role = Role.Button, onClick = action).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(label, Modifier.weight(1f), 14, 22, color = if (enabled) Ui.blue else Ui.sub)
        Label("›", color = Ui.sub)
    }
}

/**
 * A single-line text field preceded by its label. The same label is set as the content
 * description, so accessibility services announce the field by it.
 */
@Composable
private fun PlanField(label: String, tag: String, value: String, change: (String) -> Unit) {
    Label(label)
    BasicTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth().heightIn(48.dp).background(Color(0xFFEDF1F5)).padding(12.dp)
            .testTag(tag).semantics { contentDescription = label },
        singleLine = true,
    )
}

/**
 * A row button with the title on the left and the current value in blue on the right. It keeps at
 * least 48dp of height and ignores clicks when disabled.
 */
@Composable
private fun PlanOption(
    title: String,
    value: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(title, Modifier.weight(1f), 14, 22)
        Label(value, Modifier, 13, 20, color = Ui.blue)
        Label("  ›", color = Ui.sub)
    }
}

/**
 * Lists the planned meetings from the planning snapshot, with actions to create, refresh, join,
 * inspect, load more and go back. It draws nothing while model.planning is null.
 */
@Composable
internal fun MeetingPlansContent(model: MeetingViewModel) {
    val planning = model.planning ?: return
    val state = planning.snapshot

    Column(
        modifier = Modifier.fillMaxWidth().testTag("meeting_plans_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // All list actions except back are disabled while the snapshot is busy, so they cannot be
        // clicked during a running request.
        PlanAction("自定义创建或预约", "meeting_plan_new", enabled = !state.busy) { model.openCreate() }
        PlanAction("刷新列表", "meeting_plans_refresh", enabled = !state.busy) { planning.loadPlans() }
        state.rows.forEach { plan ->
            UiCard {
                Label(plan.title, bold = true)
                Label("${statusText(plan.status)} · ${formatPlanTime(plan.startTime)}")
                if (plan.endTime > 0L) Label("结束：${formatPlanTime(plan.endTime)}")
                // Joining is enabled only for ACTIVE or SCHEDULED plans. Rows with a cancelled or
                // any other status show it disabled.
                PlanAction(
                    label = "加入会议",
                    tag = "meeting_plan_select_${plan.meetingId}",
                    enabled = !state.busy && plan.status in setOf("ACTIVE", "SCHEDULED"),
                ) { model.prepareInvitationAndJoin(plan.meetingId) }
                // Asks planning to load the management state for this meeting id.
                PlanAction(
                    label = "查看与管理",
                    tag = "meeting_plan_inspect_${plan.meetingId}",
                    enabled = !state.busy,
                ) { planning.refreshManagement(plan.meetingId) }
            }
        }
        // The empty notice is held back while busy, so it does not show during a load that may
        // still bring rows.
        if (state.rows.isEmpty() && !state.busy) Label("暂无会议记录。")
        // A non-empty cursor means more rows can be fetched. This call passes true to loadPlans,
        // while refresh uses its default argument.
        if (state.cursor.isNotEmpty()) PlanAction("加载更多", "meeting_plans_more", enabled = !state.busy) {
            planning.loadPlans(true)
        }
        if (state.message.isNotEmpty()) Label(state.message)
        // Back stays enabled even while busy.
        PlanAction("返回", "meeting_plans_back", enabled = true, action = model::back)
    }
}

/**
 * Builds the create or reserve form for planning.formKind and hands the derived values to the
 * setup page and its action area. IMMEDIATE and RESERVATION are account mode, with six-digit
 * accounts. Only CUSTOM has a schedule toggle. Only RESERVATION is always scheduled, and it uses a
 * duration instead of an end time.
 */
@Composable
internal fun MeetingPlanForm(model: MeetingViewModel) {
    val planning = model.planning ?: return
    val snapshot = planning.snapshot
    val kind = planning.formKind
    val accountMode = kind != MeetingPlanFormKind.CUSTOM
    val reservationMode = kind == MeetingPlanFormKind.RESERVATION
    val currentPrincipalId = model.snapshot.principalId
    // Every field is keyed on the principal id and form kind. Switching the account or the kind
    // resets the whole form to its defaults. peer0State and peer1State hold the two invited
    // accounts, scheduleState the schedule switch and waitingState the waiting room.
    val titleState = remember(currentPrincipalId, kind) { mutableStateOf("") }
    val peer0State = remember(currentPrincipalId, kind) { mutableStateOf("") }
    val peer1State = remember(currentPrincipalId, kind) { mutableStateOf("") }
    val scheduleState = remember(currentPrincipalId, kind) { mutableStateOf(false) }
    val waitingState = remember(currentPrincipalId, kind) { mutableStateOf(false) }
    // The default start is 15 minutes from now for a reservation (900,000 ms) and 60 minutes from
    // now (3,600,000 ms) otherwise. The default end is two hours from now, so a scheduled custom
    // form starts one hour before its default end.
    val startState = remember(currentPrincipalId, kind) {
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + if (reservationMode) 15 * 60 * 1000L else 60 * 60 * 1000L))
    }
    val endState = remember(currentPrincipalId, kind) {
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + 2 * 60 * 60 * 1000L))
    }
    // Reservation length in minutes.
    val durationState = remember(currentPrincipalId, kind) { mutableIntStateOf(60) }
    // Open flag for the duration sheet. Like the other fields, it is reset when a key changes.
    val durationSheetState = remember(currentPrincipalId, kind) { mutableStateOf(false) }
    // RESERVATION counts as scheduled whatever scheduleState holds. scheduleState only matters for
    // CUSTOM, the only kind whose time section draws the toggle.
    val scheduled = reservationMode || scheduleState.value
    // Empty fields are dropped, so one filled account gives a one-element list and two empty
    // fields give an empty list.
    val parsedPeers = listOf(peer0State.value, peer1State.value)
        .map { normalizeMeetingIdentifier(it) }
        .filter { it.isNotEmpty() }
    // An unscheduled form uses 0 for its times, the marker that formatPlanTime shows as immediate.
    // A scheduled form gets null when its text does not parse.
    val start = if (scheduled) parsePlanTime(startState.value) else 0L
    // A reservation end is derived from the duration: with 90 minutes it is start plus 90 × 60,000
    // = 5,400,000 ms. A null start gives a null end.
    val end = if (reservationMode) {
        start?.plus(durationState.intValue * 60_000L)
    } else if (scheduled) {
        parsePlanTime(endState.value)
    } else {
        0L
    }
    // In account mode each remaining account must have exactly six characters. A field holding
    // "123" blocks the form with the six-digit message before meetingPlanValidation runs.
    val validation = if (accountMode && parsedPeers.any { it.length != 6 }) {
        "请输入完整的六位账号。"
    } else {
        meetingPlanValidation(
            principal = currentPrincipalId ?: "",
            title = titleState.value.trim(),
            peers = parsedPeers,
            scheduled = scheduled,
            start = start,
            end = end,
        )
    }
    // Creation needs all of these: no validation message, both times parsed, and a
    // MeetingPlanOperation that passes valid(). A null principal id is sent as an empty string.
    // The peers are sorted as MeetingPlanning.submit sorts them, since valid() wants them in order.
    val canContinue = validation == null &&
        start != null &&
        end != null &&
        MeetingPlanOperation(
            principalId = currentPrincipalId ?: "",
            operationId = "form",
            title = titleState.value.trim(),
            peers = parsedPeers.sorted(),
            startTime = start,
            endTime = end,
            waitingRoom = waitingState.value,
        ).valid()
    // For unscheduled forms this title also serves as the submit label in MeetingPlanningContent.
    val title = when (kind) {
        MeetingPlanFormKind.IMMEDIATE -> "立即开会"
        MeetingPlanFormKind.RESERVATION -> "预约会议"
        MeetingPlanFormKind.CUSTOM -> "创建会议"
    }
    // Account mode asks for a numeric keyboard without autocorrect on both account fields. CUSTOM
    // uses the default options.
    val accountInput = if (accountMode) {
        KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number)
    } else {
        KeyboardOptions.Default
    }
    val created = snapshot.created
    // While a created meeting exists, the setup page gets different spacing, title weight and
    // border. The page slot below shows either the form or that meeting's summary.
    MeetingSetupPage(
        title,
        { if (!snapshot.busy) model.back() },
        {
            // A saved reservation has nothing to join yet, so it is finished; a meeting this
            // account already left offers joining again.
            MeetingPlanningContent(
                model,
                finished = (created?.operation?.startTime ?: 0L) > 0L,
                retrying = created != null && model.snapshot.rejoinLocator == created.meetingId,
                scheduled = scheduled,
                canCreate = canContinue,
                actionLabel = title,
                startMs = start,
                endMs = end,
                planning = planning,
                snapshot = snapshot,
                titleState = titleState,
                peers = parsedPeers,
                waitingState = waitingState,
            )
        },
        if (snapshot.created != null) 40 else 16,
        titleWeight = if (snapshot.created != null) FontWeight.Medium else FontWeight.SemiBold,
        navBorder = if (snapshot.created != null) Ui.line.copy(alpha = 0.6f) else Color(0xFFF3F4F6),
        footerGap = if (snapshot.created != null) 10 else 12,
        footerTop = if (snapshot.created != null) 12 else 8,
        footerBottom = if (snapshot.created == null) 12 else 16,
    ) {
        MeetingPlanningPage(
            snapshot, kind, validation, scheduled, titleState, accountMode, scheduleState, currentPrincipalId,
            startState, reservationMode, durationSheetState, endState, durationState, accountInput,
            peer0State, peer1State, waitingState, planning,
        )
    }
    // In reservation mode this flag opens the duration sheet; picking a length closes it.
    if (durationSheetState.value && reservationMode) {
        // Dismissing the sheet only closes it, and the chosen duration stays as it was.
        UiSheet(
            "会议时长",
            { durationSheetState.value = false },
        ) {
            meetingPlanDurationOptions(snapshot, durationState, durationSheetState)
        }
    }
}

// In account mode only ASCII digits are kept, at most six.
private fun normalizeAccount(accountMode: Boolean, rawValue: String) =
    if (accountMode) {
        // If normalizeMeetingIdentifier returned "12-34 5678", the stored value would be "123456":
        // the non-digits are removed, then the first six digits are kept.
        normalizeMeetingIdentifier(rawValue).filter { it in '0'..'9' }.take(6)
    } else {
        rawValue
    }

// Action area of the meeting plan form: the label and button shown depend on
// whether a meeting was already created and on the planning create phase.
@Composable
internal fun ColumnScope.MeetingPlanningContent(
    viewModel: MeetingViewModel,
    finished: Boolean,
    retrying: Boolean,
    scheduled: Boolean,
    canCreate: Boolean,
    actionLabel: String,
    startMs: Long?,
    endMs: Long?,
    planning: MeetingPlanning,
    snapshot: MeetingPlanningSnapshot,
    titleState: MutableState<String>,
    peers: List<String>,
    waitingState: MutableState<Boolean>,
) {

    // The branches are exclusive and checked in this order, so a created meeting wins over any
    // create phase. A phase other than INPUT, UNKNOWN or SUBMITTING with no created meeting draws
    // no button.
    if (snapshot.created != null && finished) {
        UiButton(
            "完成", "meeting_plan_done", enabled = !snapshot.busy, fontSize = 15,
            onClick = { viewModel.createNewMeeting() }
        )
    } else if (snapshot.created != null) {
        Label(
            "核验通过后自动加入", size = 13, line = 20, color = Ui.sub
        )
        // The meeting id comes from the created result, so the same call serves the first attempt
        // and a retry after leaving.
        UiButton(
            if (retrying) "重试加入" else "加入会议", "meeting_plan_join",
            enabled = !snapshot.busy, fontSize = 15,
            onClick = {
                viewModel.prepareInvitationAndJoin(snapshot.created.meetingId)
            }
        )
    } else if (snapshot.createPhase == "INPUT") {
        Label(
            if (scheduled) "保存预约，开始后可加入" else "加入后默认关闭麦克风。",
            size = 13, line = 20, color = Ui.sub
        )
        // The reservation label appears whenever the form is scheduled, including a CUSTOM form
        // with its toggle on. Otherwise the label is the form title.
        UiButton(
            if (scheduled) "预约会议" else actionLabel, "meeting_plan_submit",
            enabled = canCreate && !snapshot.busy, fontSize = 15, topSpacing = 17,
            onClick = {
                if (startMs != null && endMs != null) {
                    // The click does nothing unless both startMs and endMs are set, even when the
                    // button is enabled. The title is trimmed before submit; an immediate
                    // meeting is joined once created.
                    viewModel.planCreate(
                        MeetingPlanDraft(
                            title = titleState.value.trim(),
                            peers = peers,
                            waitingRoom = waitingState.value,
                            startAt = startMs,
                            endAt = endMs,
                        ),
                    )
                }
            }
        )
    } else if (snapshot.createPhase == "UNKNOWN") {
        // When an earlier create is unconfirmed, no submit is offered; this button asks
        // planning.reconcile to check that outcome.
        UiButton(
            "核实原创建结果", "meeting_plan_receipt",
            enabled = !snapshot.busy, fontSize = 9, topSpacing = 17,
            onClick = planning::reconcile
        )
    } else if (snapshot.createPhase == "SUBMITTING") {
        // Shares the submit test tag, but it is always disabled and has a no-op click while a
        // submit is in flight.
        UiButton("正在保存…", "meeting_plan_submit", enabled = false, fontSize = 9, topSpacing = 17, onClick = {})
    }
}

// Content of the meeting setup page: the input form with its validation notice
// while the plan is being entered, then the summary of the created meeting.
@Composable
private fun ColumnScope.MeetingPlanningPage(
    snapshot: MeetingPlanningSnapshot,
    kind: MeetingPlanFormKind,
    validation: String?,
    scheduled: Boolean,
    titleState: MutableState<String>,
    accountMode: Boolean,
    scheduleState: MutableState<Boolean>,
    ownerKey: String?,
    startState: MutableState<String>,
    durationMode: Boolean,
    durationSheetState: MutableState<Boolean>,
    endState: MutableState<String>,
    durationState: MutableIntState,
    options: KeyboardOptions,
    peer0State: MutableState<String>,
    peer1State: MutableState<String>,
    waitingState: MutableState<Boolean>,
    planning: MeetingPlanning,
) {
    // The form is drawn only in the INPUT phase. The created summary below does not depend on the
    // phase and shows whenever created is set.
    if (snapshot.createPhase == "INPUT") {
        Column(Modifier.testTag("meeting_plan_form"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            UiCard(gap = 0) { meetingPlanTitleField(snapshot, titleState) }
            // IMMEDIATE has no time card, so its times stay at 0, as set in MeetingPlanForm.
            if (kind != MeetingPlanFormKind.IMMEDIATE) {
                UiCard {
                    meetingPlanTimeSection(
                        accountMode, scheduled, snapshot, scheduleState, ownerKey, startState, durationMode, durationSheetState,
                        endState, durationState,
                    )
                }
            }
            // The invitee and waiting-room cards are shown for every kind.
            UiCard(padding = 16, gap = 0) { meetingPlanInviteSection(accountMode, snapshot, options, peer0State, peer1State) }
            UiCard(padding = 16, gap = 0) { meetingPlanWaitingSection(snapshot, waitingState) }
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Ui.tint).padding(16.dp), contentAlignment = Alignment.TopStart) {
                MeetingMicrophoneNote()
            }
            // The validation notice stays hidden on an untouched form: it appears only after the
            // title or an account has text, or when a schedule is shown. An empty
            // validation string still counts as a message here; only null hides it.
            if (validation != null && (
                    titleState.value.isNotEmpty() ||
                        peer0State.value.isNotEmpty() ||
                        peer1State.value.isNotEmpty() ||
                        scheduled
                    )
            ) {
                Label(validation, Modifier.testTag("meeting_plan_validation").semantics { liveRegion = LiveRegionMode.Polite }, size = 13, line = 20, color = Ui.red)
            }
        }
    }
    // Summary of the created meeting. A start time above 0 marks a saved reservation, which
    // changes the subtitle and adds the formatted start.
    snapshot.created?.let { created ->
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFEBF3FF)), contentAlignment = Alignment.Center) {
                StitchAsset(R.drawable.stitch_15_3, Modifier.size(28.dp), Ui.blue)
            }
            Spacer(Modifier.height(16.dp))
            Label("会议已创建", size = 24, line = 30, weight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Label(
                if (created.operation.startTime > 0) "预约已保存，开始后可加入" else "核验通过后即可加入会议",
                size = 14,
                line = 21,
                color = Ui.sub,
            )
            Spacer(Modifier.height(28.dp))
            UiCard(padding = 20, gap = 0) {
                Label("会议主题", size = 13, line = 13, color = Ui.sub)
                Spacer(Modifier.height(8.dp))
                Label(created.operation.title, size = 20, line = 28, weight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Label("会议号", size = 14, line = 21, color = Ui.sub)
                    Spacer(Modifier.width(16.dp))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        BasicText(
                            created.meetingId,
                            Modifier.testTag("meeting_plan_created_id"),
                            TextStyle(
                                color = Ui.ink,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = (-0.4).sp,
                                lineHeight = 24.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            )
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Label("参会人数", size = 14, line = 21, color = Ui.sub)
                    // The count adds one for the current account, so two invited peers show 3.
                    Label("${created.operation.peers.size + 1} 人（含你）", size = 16, line = 24, weight = FontWeight.Medium)
                }
                if (created.operation.startTime > 0) {
                    Spacer(Modifier.height(14.dp))
                    Label(formatPlanTime(created.operation.startTime), size = 13, line = 20, color = Ui.sub)
                }
            }
            Spacer(Modifier.height(16.dp))
            MeetingMicrophoneInline()
        }
        // Loads the management state for the created meeting id through refreshAfterPlanned. It is
        // disabled while busy.
        UiButton("管理会议", "meeting_plan_manage", !snapshot.busy, true, radius = 9) { planning.refreshAfterPlanned(created) }
    }
    // FOREIGN and UNKNOWN are shown as red notices here. Only UNKNOWN also gets the reconcile
    // button in MeetingPlanningContent.
    if (snapshot.createPhase == "FOREIGN") Label("此前创建结果未确认，请使用原账号核实。", color = Ui.red)
    if (snapshot.createPhase == "UNKNOWN") Label("创建结果尚未确认，请先核实原操作。", color = Ui.red)
    // Planning messages show here only while no meeting has been created.
    if (snapshot.message.isNotBlank() && snapshot.created == null) Label(snapshot.message, Modifier.testTag("meeting_plan_message"), size = 13, line = 20, color = Ui.red)
}

// Form sections of the meeting plan sheet (title, time, invitees, waiting room) and the duration options.

@Composable
private fun ColumnScope.meetingPlanTitleField(
    snapshot: MeetingPlanningSnapshot,
    title: MutableState<String>
) {
    // Title edits are stored untrimmed. Trimming happens where the form validates and submits.
    MeetingSetupField(
        label = "会议主题",
        value = planTitle(title),
        hint = "例如：项目沟通会",
        tag = "meeting_plan_title",
        enabled = !snapshot.busy,
        labelWeight = FontWeight.Medium,
        change = { setPlanTitle(title, it) }
    )
}

@Composable
private fun ColumnScope.meetingPlanTimeSection(
    accountMode: Boolean,
    scheduled: Boolean,
    snapshot: MeetingPlanningSnapshot,
    scheduleState: MutableState<Boolean>,
    ownerKey: String?,
    startTimeState: MutableState<String>,
    durationMode: Boolean,
    showDurationSheet: MutableState<Boolean>,
    endTimeState: MutableState<String>,
    durationMinutesState: MutableIntState
) {
    // In account mode only a heading is drawn and there is no schedule toggle, so `scheduled`
    // cannot be switched from this section.
    if (accountMode) {
        Label("时间安排", size = 16, line = 22, weight = FontWeight.SemiBold)
    } else {
        // Each click flips scheduleState, which adds or removes the start and end fields on the
        // next composition.
        PlanOption(
            title = "预约会议",
            value = if (scheduled) "已开启" else "即刻会议",
            tag = "meeting_plan_schedule",
            enabled = !snapshot.busy,
            onClick = { setScheduleExpanded(scheduleState, !scheduleExpanded(scheduleState)) }
        )
    }
    if (scheduled) {
        // A null owner (no principal) is passed on as an empty string, not as null.
        MeetingDateTimeField(
            label = "开始时间",
            tag = "meeting_plan_start",
            value = startTime(startTimeState),
            enabled = !snapshot.busy,
            ownerKey = ownerKey ?: "",
            change = {
                setStartTime(startTimeState, it)
                // Keeps the end after the start. If the end is not later than the new start, it
                // moves to start plus one hour. An end that will not parse counts as 0, so it is
                // always moved. A duration skips this because its end is derived.
                val picked = parsePlanTime(it) ?: 0L
                if (!durationMode && (parsePlanTime(endTime(endTimeState)) ?: 0L) <= picked) {
                    // For example, a new start of 10:00 with an end of 09:30 moves the end to
                    // 11:00.
                    setEndTime(endTimeState, formatPlanTime(picked + 60 * 60 * 1000L))
                }
            }
        )
        // A reservation shows its length and opens the duration sheet. Other scheduled forms show
        // an editable end time instead.
        if (durationMode) {
            PlanOption(
                title = "会议时长",
                value = "${durationMinutes(durationMinutesState)} 分钟",
                tag = "meeting_plan_duration",
                enabled = !snapshot.busy,
                onClick = { setDurationExpanded(showDurationSheet, true) }
            )
        } else {
            // Editing the end never changes the start.
            MeetingDateTimeField(
                label = "结束时间",
                tag = "meeting_plan_end",
                value = endTime(endTimeState),
                enabled = !snapshot.busy,
                ownerKey = ownerKey ?: "",
                change = { setEndTime(endTimeState, it) }
            )
        }
    }
}

@Composable
private fun ColumnScope.meetingPlanInviteSection(
    accountMode: Boolean,
    snapshot: MeetingPlanningSnapshot,
    keyboardOptions: KeyboardOptions,
    peer0: MutableState<String>,
    peer1: MutableState<String>
) {
    Label("邀请参会", size = 16, line = 22, weight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // Every edit goes through `normalizeAccount` with `accountMode` before it is stored, so the
    // state holds the normalized text rather than the raw keystrokes.
    MeetingSetupField(
        label = if (accountMode) "六位参会账号（可选）" else "联系人账号（可选）",
        value = planAccount1(peer0),
        hint = if (accountMode) "输入参会账号" else "请输入联系人账号",
        tag = "meeting_plan_peer0",
        enabled = !snapshot.busy,
        keyboardOptions = keyboardOptions,
        change = { setPlanAccount1(peer0, normalizeAccount(accountMode, it)) }
    )
    Spacer(Modifier.height(12.dp))
    MeetingSetupField(
        label = if (accountMode) "第二个参会账号（可选）" else "第二位联系人（选填）",
        value = planAccount2(peer1),
        hint = if (accountMode) "输入第二个参会账号" else "请输入另一位联系人账号",
        tag = "meeting_plan_peer1",
        enabled = !snapshot.busy,
        keyboardOptions = keyboardOptions,
        change = { setPlanAccount2(peer1, normalizeAccount(accountMode, it)) }
    )
    // This hint appears only in account mode. Its limit of two invitees matches the two account
    // fields above.
    if (accountMode) {
        Label(
            "直接填写六位账号，无需添加好友，最多邀请2人。",
            modifier = Modifier.padding(top = 8.dp),
            size = 13,
            line = 20,
            color = Ui.sub
        )
    }
}

@Composable
private fun ColumnScope.meetingPlanWaitingSection(
    snapshot: MeetingPlanningSnapshot,
    waitingState: MutableState<Boolean>
) {
    // The toggle writes waitingState, which MeetingPlanForm passes into both the valid() check and
    // the submitted draft.
    RoomSettingToggle("启用等候室", waitingEnabled(waitingState), !snapshot.busy, "meeting_plan_waiting") {
        setWaitingEnabled(waitingState, it)
    }
    Label("启用后，参会者需要主持人批准才能加入。", size = 13, line = 20, color = Ui.sub)
}

@Composable
private fun ColumnScope.meetingPlanDurationOptions(
    snapshot: MeetingPlanningSnapshot,
    durationMinutesState: MutableIntState,
    showDurationSheet: MutableState<Boolean>
) {
    // Offers six fixed lengths. The one matching durationState is marked as selected, which is 60
    // on a fresh form.
    listOf(15, 30, 60, 90, 120, 180).forEach { minutes ->
        PlanOption(
            "$minutes 分钟",
            if (minutes == durationMinutes(durationMinutesState)) "已选" else "",
            "meeting_plan_duration_$minutes",
            !snapshot.busy
        ) {
            meetingPlanDurationSelected(minutes, durationMinutesState, showDurationSheet)
        }
    }
}

/**
 * Opens management for a just-created meeting by its id.
 */
private fun MeetingPlanning.refreshAfterPlanned(planned: MeetingPlanResult.Planned) {
    refreshManagement(planned.meetingId)
}

// Picks a duration and closes the duration sheet.
private fun meetingPlanDurationSelected(
    minutes: Int,
    durationMinutesState: MutableIntState,
    showDurationSheet: MutableState<Boolean>
) {
    setDurationMinutes(durationMinutesState, minutes)
    setDurationExpanded(showDurationSheet, false)
}

// Management section of a meeting: the member list with admission, role and
// control actions, the host controls, and the plan-cancel sheet.
@Composable
internal fun MeetingManagementContent(model: MeetingViewModel) {
    // This state is created before the early returns, so it is remembered on every composition,
    // including ones that then draw nothing.
    val cancel = remember { mutableStateOf(false) }
    val planning = model.planning ?: return
    // Draws nothing until planning holds a management state.
    val management = planning.snapshot.management ?: return
    // A lookup only counts when exactly one member matches.
    val me = management.members.singleOrNull { it.principalId == management.principalId } ?: return
    // If the viewer is missing from the members or listed twice, the panel is empty. HOST and
    // COHOST both count as privileged for admission, microphone and mute-all actions, while
    // host-only actions check host.
    val privileged = me.role == "HOST" || me.role == "COHOST"
    val host = me.role == "HOST"
    // Changes are allowed only when the snapshot is not busy, no earlier change is awaiting
    // confirmation, and the meeting is ACTIVE or SCHEDULED. Controls also need controlsVerified.
    val writable = !planning.snapshot.busy && !planning.snapshot.mutationUnconfirmed &&
        management.status in setOf("ACTIVE", "SCHEDULED")
    val controllable = writable && planning.snapshot.controlsVerified
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Ui.surface).padding(16.dp).testTag("meeting_management"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Label(management.title, bold = true)
        val roleLabel = when (me.role) {
            "HOST" -> "主持人"
            "COHOST" -> "联席主持人"
            else -> "成员"
        }
        Label(statusText(management.status) + " · " + roleLabel)
        PlanAction("刷新管理状态", "meeting_management_refresh", !planning.snapshot.busy) {
            onMeetingManagementSelected(planning, management)
        }
        // Live room data is used only when the lifecycle is for this meeting and ACTIVE, the model
        // is in the room phase, and the signed-in principal matches the management one. Otherwise
        // room is null and only plan members show. The loop visits plan members first, then
        // room-only members, each id once.
        val room = model.lifecycleState?.takeIf {
            it.meetingId == management.meetingId && it.phase == "ACTIVE" &&
                model.snapshot.phase == MeetingPhase.ROOM &&
                model.snapshot.principalId == management.principalId
        }
        (management.members.map { it.principalId } + (room?.members ?: emptyList()).map { it.principalId })
            .distinct().forEach { principal ->
                val planMember = management.members.singleOrNull { it.principalId == principal }
                val roomMember = room?.members?.singleOrNull { it.principalId == principal }
                // The plan role wins over the room role. A room-only principal takes its room
                // role, and with neither role the label falls back to member.
                val role = planMember?.role ?: roomMember?.role
                // The admission text comes from the plan record when there is one, else from the
                // room state. Unknown values show a pending-verification label.
                val admission = if (planMember != null) {
                    when (planMember.admission) {
                        "WAITING" -> "等候准入"
                        "REJECTED" -> "未获准入"
                        "ADMITTED" -> "已准入"
                        else -> "准入待核实"
                    }
                } else {
                    when (roomMember?.state) {
                        "ACTIVE" -> "在会"
                        "REMOVED" -> "已移除"
                        "LEFT" -> "已离开"
                        else -> "状态待核实"
                    }
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    UiAvatar(principal)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Label(accountLabel(principal), size = 15, line = 22)
                        Label(
                            (when (role) {
                                "HOST" -> "主持人"
                                "COHOST" -> "联席主持人"
                                else -> "成员"
                            }) +
                                (if (principal == management.principalId) " · 我" else "") + " · " + admission,
                            color = Ui.sub, size = 12, line = 18
                        )
                    }
                }
                // Removal needs the viewer to be host in both the plan and the room. The target
                // must be someone else who is an active MEMBER in the room, and the lifecycle must
                // not be busy.
                if (host && room?.role == "HOST" && principal != management.principalId &&
                    roomMember?.role == "MEMBER" && roomMember.state == "ACTIVE"
                ) {
                    PlanAction("移除成员", "meeting_remove_$principal", writable && !model.lifecycleBusy) {
                        model.removeMeetingMember(principal)
                    }
                }
                if (planMember != null) {
                    // Admit and reject appear only for waiting members with role MEMBER, and only
                    // to HOST or COHOST viewers.
                    if (privileged && planMember.role == "MEMBER" && planMember.admission == "WAITING") {
                        PlanAction("允许加入", "meeting_admit_$principal", writable) {
                            planning.manage("ADMIT", principal)
                        }
                        PlanAction("拒绝加入", "meeting_reject_$principal", writable) {
                            planning.manage("REJECT", principal)
                        }
                    }
                    // Host-only actions for another admitted member: the cohost button flips that
                    // member's current role, and transfer hands over the host role.
                    if (host && planMember.admission == "ADMITTED" && principal != management.principalId) {
                        PlanAction(
                            if (planMember.role == "COHOST") "撤销联席主持人" else "设为联席主持人",
                            "meeting_cohost_$principal",
                            writable
                        ) {
                            onMemberCohostChanged(planning, planMember, principal)
                        }
                        PlanAction("移交主持人", "meeting_transfer_$principal", writable) {
                            planning.manage("TRANSFER_HOST", principal)
                        }
                    }
                    // Control state is matched by principal. With no controls or no matching
                    // entry, there is no hand label and no microphone button.
                    val control = planning.snapshot.controls?.members?.singleOrNull { it.principalId == principal }
                    if (control?.handRaised == true) Label("已举手")
                    // The microphone policy button needs an ACTIVE meeting and an admitted MEMBER.
                    // It is enabled only when controllable, so it shows disabled while controls
                    // are unverified.
                    if (privileged && planMember.role == "MEMBER" && planMember.admission == "ADMITTED" &&
                        control != null && management.status == "ACTIVE"
                    ) {
                        PlanAction(
                            if (control.microphoneAllowed) "禁止发言" else "允许手动开启麦克风",
                            "meeting_mic_policy_$principal",
                            controllable
                        ) {
                            onMemberMicrophoneChanged(planning, control, principal)
                        }
                    }
                }
            }
        // Meeting-wide controls exist only while ACTIVE, so a SCHEDULED meeting shows none.
        val controls = planning.snapshot.controls?.takeIf { management.status == "ACTIVE" }
        if (controls != null) {
            Label("权限收回会停止本机麦克风。权限恢复后请重新核验入会，再手动开启。", size = 12)
            if (privileged) {
                PlanAction("全体静音", "meeting_mute_all", controllable) {
                    planning.control("MUTE_ALL")
                }
            }
            if (host) PlanAction(
                if (controls.locked) "解锁会议" else "锁定会议",
                "meeting_lock",
                controllable
            ) {
                onControlsLockChanged(planning, controls)
            }
            // Raise hand is offered to every role and flips based on the viewer's own control
            // entry. Without an entry the hand counts as not raised.
            val myControl = controls.members.singleOrNull { it.principalId == management.principalId }
            val raised = myControl?.handRaised == true
            PlanAction(if (raised) "放下举手" else "举手", "meeting_raise_hand", controllable) {
                onRaiseHandChanged(planning, raised)
            }
        }
        // Only the host can cancel. A SCHEDULED meeting is cancelled and an ACTIVE one is ended,
        // both through the confirm sheet.
        if (host && management.status in setOf("SCHEDULED", "ACTIVE")) {
            PlanAction(
                if (management.status == "SCHEDULED") "取消预约" else "结束会议",
                "meeting_plan_cancel",
                writable
            ) { setMeetingManagementConfirmOpen(cancel, true) }
        }
        if (planning.snapshot.message.isNotEmpty()) {
            Label(planning.snapshot.message, Modifier.testTag("meeting_management_message"))
        }
    }
    // Opening the sheet does not recheck writable. The confirm button does, using the value from
    // this composition.
    if (meetingManagementConfirmOpen(cancel)) UiSheet(
        if (management.status == "SCHEDULED") "取消预约？" else "结束所有人的会议？",
        { setMeetingManagementConfirmOpen(cancel, false) }
    ) {
        meetingManagementCancelSheet(writable, planning, cancel)
    }
}

// Helpers for the meeting management sheet, the cancel confirmation, and the setters used by the plan form.

private fun meetingManagementConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMeetingManagementConfirmOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun onMeetingManagementSelected(planning: MeetingPlanning, management: MeetingManagement) {
    planning.refreshManagement(management.meetingId)
}

/**
 * Sends REVOKE_COHOST for a current COHOST and SET_COHOST for anyone else.
 */
private fun onMemberCohostChanged(planning: MeetingPlanning, member: MeetingManagedMember, memberId: String) {
    planning.manage(if (member.role == "COHOST") "REVOKE_COHOST" else "SET_COHOST", memberId)
}

/**
 * Flips the member's microphone policy: an allowed member gets DENY_MICROPHONE, otherwise
 * ALLOW_MICROPHONE.
 */
private fun onMemberMicrophoneChanged(planning: MeetingPlanning, member: MeetingControlMember, memberId: String) {
    planning.control(if (member.microphoneAllowed) "DENY_MICROPHONE" else "ALLOW_MICROPHONE", memberId)
}

/**
 * Sends UNLOCK when the meeting is locked and LOCK otherwise.
 */
private fun onControlsLockChanged(planning: MeetingPlanning, controls: MeetingControls) {
    planning.control(if (controls.locked) "UNLOCK" else "LOCK")
}

/**
 * Sends LOWER_HAND when the hand is raised and RAISE_HAND otherwise.
 */
private fun onRaiseHandChanged(planning: MeetingPlanning, handRaised: Boolean) {
    planning.control(if (handRaised) "LOWER_HAND" else "RAISE_HAND")
}

/**
 * Confirm body for cancelling or ending. Confirm follows meetingButtonsEnabled, while dismiss is
 * never disabled.
 */
@Composable
internal fun ColumnScope.meetingManagementCancelSheet(
    meetingButtonsEnabled: Boolean,
    planning: MeetingPlanning,
    confirmOpen: MutableState<Boolean>,
) {
    Label(
        "此操作将对所有参会者生效。",
        color = Ui.sub,
    )
    UiButton("确认", "meeting_plan_cancel_confirm", meetingButtonsEnabled, destructive = true) { onCancelConfirmed(planning, confirmOpen) }
    UiButton(
        "取消",
        "meeting_plan_cancel_dismiss",
        secondary = true,
    ) { setMeetingManagementConfirmOpen(confirmOpen, false) }
}

/**
 * Closes the sheet before sending CANCEL, so the sheet closes whatever the request then does.
 */
private fun onCancelConfirmed(planning: MeetingPlanning, confirmOpen: MutableState<Boolean>) {
    setMeetingManagementConfirmOpen(confirmOpen, false)
    planning.manage("CANCEL")
}

/**
 * Plain setters that write each value as given, with no trimming or checks. Callers such as the
 * invite section normalize first.
 */
private fun setPlanTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanAccount1(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanAccount2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStartTime(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEndTime(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDurationMinutes(state: MutableIntState, value: Int) {
    state.intValue = value
}

// The plan form's reads and the flags it flips, paired with the setters above.
private fun planTitle(state: MutableState<String>): String = state.value
private fun planAccount1(state: MutableState<String>): String = state.value
private fun planAccount2(state: MutableState<String>): String = state.value
private fun startTime(state: MutableState<String>): String = state.value
private fun endTime(state: MutableState<String>): String = state.value
private fun durationMinutes(state: MutableIntState): Int = state.intValue
private fun scheduleExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setScheduleExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun waitingEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setWaitingEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDurationExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
