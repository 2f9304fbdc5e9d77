/*
 * Builds the Compose screens for joining a meeting: a shared page scaffold, a labeled single-line
 * field, microphone notices, and the join and pre-join pages. MeetingJoinPage reads the view
 * model's snapshot and planning snapshot on every recomposition and derives readiness, busy and
 * error flags from them. It cleans each edit before passing it to model.edit. Status text comes
 * from meetingAdmissionMessage first, and falls back to feedback or meetingLookupMessage only when
 * that returns null. The footer button calls continueJoin on the join page and enter on the
 * pre-join page.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stacks a top bar, a divider, a scrolling body and a footer in one full-screen column. The body
 * takes all remaining height by weight, so the footer stays pinned and only the content scrolls.
 * The system back action and the back button both call the same onBack.
 */
@Composable
internal fun MeetingSetupPage(
    title: String,
    onBack: () -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
    contentTop: Int = 16,
    navPadding: Int = 8,
    titleWeight: FontWeight = FontWeight.SemiBold,
    navBorder: Color = Color(0xFFF3F4F6),
    footerGap: Int = 8,
    footerTop: Int = 8,
    footerBottom: Int = 12,
    backAsset: Int = R.drawable.stitch_20_1,
    content: @Composable ColumnScope.() -> Unit,
) {
    // BackHandler sends the system back gesture to onBack rather than the default behavior, so it
    // matches the top-left button.
    BackHandler(onBack = onBack)
    // Safe-drawing insets plus imePadding keep the footer above the system bars and the soft
    // keyboard, so the button stays reachable while typing.
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing).imePadding()) {
        Row(
            Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 64.dp).padding(horizontal = navPadding.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(48.dp).testTag("meeting_back").clickable(role = Role.Button, onClick = onBack).semantics {
                contentDescription = "返回"
            }, contentAlignment = Alignment.Center) {
                StitchAsset(backAsset, Modifier.size(24.dp), Ui.ink)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { Label(title, size = 20, line = 28, weight = titleWeight) }
            // This 48dp spacer mirrors the back button's width on the right side of the row.
            Spacer(Modifier.width(48.dp))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(navBorder))
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = contentTop.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) { content() }
        // Footer padding is clamped to at least 12 on top and 16 on the bottom, so the defaults of
        // 8 and 12 actually render as 12 and 16.
        Column(
            Modifier.fillMaxWidth().background(Ui.surface).padding(start = 20.dp, top = footerTop.coerceAtLeast(12).dp, end = 20.dp, bottom = footerBottom.coerceAtLeast(16).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(footerGap.dp),
        ) { footer() }
    }
}

/**
 * Wraps BasicTextField with a label above it and a hint shown while the value is empty. Focus is
 * tracked locally to restyle the surface, and every edit goes straight to change without
 * filtering.
 */
@Composable
internal fun MeetingSetupField(
    label: String,
    tag: String,
    value: String,
    hint: String,
    enabled: Boolean = true,
    fieldHeight: Int = 52,
    labelGap: Int = 4,
    labelLine: Int = 21,
    labelColor: Color = Ui.ink,
    labelWeight: FontWeight = FontWeight.Normal,
    hintColor: Color = Ui.sub,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    change: (String) -> Unit,
) {
    // Focus state is keyed on tag, so a field given a different tag starts unfocused. The state
    // feeds nativeFieldSurface so the surface changes with focus.
    var focused by remember(tag) { mutableStateOf(false) }
    // labelGap is clamped to at least 8, so the default of 4 still gives an 8dp gap.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(labelGap.coerceAtLeast(8).dp)) {
        Label(label, size = 14, line = labelLine, color = labelColor, weight = labelWeight)
        // The height minimum is clamped to 56, so the default of 52 renders as 56. Only the field
        // tagged meeting_number uses 20sp text; every other tag gets 16sp.
        BasicTextField(
            value = value,
            onValueChange = change,
            modifier = Modifier.fillMaxWidth().heightIn(min = fieldHeight.coerceAtLeast(56).dp).onFocusChanged { focused = it.isFocused }
                .nativeFieldSurface(focused, enabled)
                .testTag(tag).semantics { contentDescription = label },
            enabled = enabled,
            textStyle = androidx.compose.ui.text.TextStyle(
                color = Ui.ink,
                fontSize = if (tag == "meeting_number") 20.sp else 16.sp,
                fontFamily = StitchTypography.body,
                lineHeight = 26.sp,
                platformStyle = PlatformTextStyle(false),
            ),
            keyboardOptions = keyboardOptions,
            singleLine = true,
            decorationBox = { inner ->
                Box(Modifier.padding(horizontal = 14.dp, vertical = 14.dp), contentAlignment = Alignment.CenterStart) {
                    // The hint and the inner text share one Box, and the hint is drawn only while
                    // value is empty, so it disappears with the first typed character.
                    if (value.isEmpty()) Label(hint, size = 16, line = 24, color = hintColor)
                    inner()
                }
            },
        )
    }
}

/**
 * Shows a two-line microphone notice next to an icon; the pre-join page places it inside a card.
 */
@Composable
internal fun MeetingMicrophoneNote() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        StitchAsset(R.drawable.stitch_20_2, Modifier.size(20.dp), Ui.sub)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Label("入会时麦克风关闭", size = 14, line = 19, weight = FontWeight.Medium)
            Label("进入会议后可手动开启", size = 12, line = 17, color = Ui.sub)
        }
    }
}

/**
 * A centered single-line form of the same microphone notice, with a smaller icon.
 */
@Composable
internal fun MeetingMicrophoneInline() {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        StitchAsset(R.drawable.stitch_15_4, Modifier.size(18.dp), Ui.sub)
        Spacer(Modifier.width(6.dp))
        Label("入会时麦克风关闭 · 进入会议后可手动开启", size = 13, line = 17, color = Ui.sub)
    }
}

@Composable
internal fun MeetingJoinPage(model: MeetingViewModel, onBack: () -> Unit) {
    val s = model.snapshot
    // The admission status counts only when the admission record's meetingId equals the current
    // input. After the number is edited, a record for another meeting yields null, and no
    // admission message appears.
    val admissionStatus = model.planningSnapshot.admission?.takeIf { it.meetingId == s.input }?.status
    val waitingAdmission = admissionStatus == "WAITING"
    // && binds tighter than ||, so this is true in VERIFYING, or in PREJOIN while the lifecycle is
    // busy.
    val preparingJoin = s.phase == MeetingPhase.VERIFYING || s.phase == MeetingPhase.PREJOIN && model.lifecycleBusy
    // In numeric mode, exactly nine ASCII digits are required: "123456789" is ready but "12345678"
    // is not. Otherwise any non-blank input is ready.
    val inputReady = if (model.requiresNumericMeetingNumber) {
        s.input.length == 9 && s.input.all { it in '0'..'9' }
    } else {
        s.input.isNotBlank()
    }
    // Membership in these phases turns whichever status label is shown red.
    val errorPhase = s.phase in setOf(
        MeetingPhase.NOT_FOUND,
        MeetingPhase.ENDED,
        MeetingPhase.NO_ACCESS,
        MeetingPhase.NETWORK_ERROR,
        MeetingPhase.NOT_CONFIGURED,
        MeetingPhase.GRANT_REJECTED,
    )
    val admissionMessage = meetingAdmissionMessage(s.phase, admissionStatus)
    MeetingSetupPage(title = "加入会议", onBack = onBack, backAsset = R.drawable.stitch_7_1, footer = {
        Label("核验通过后自动加入 · 麦克风关闭", size = 12, line = 12, color = Ui.sub)
        UiButton(
            when {
                // Branch order sets priority: while preparing, the button shows the verifying
                // label even if admission is WAITING. PREJOIN without a busy lifecycle shows the
                // retry label.
                preparingJoin -> "正在核验…"
                waitingAdmission -> "刷新准入状态"
                s.phase == MeetingPhase.PREJOIN -> "重试加入"
                else -> "加入会议"
            },
            "meeting_continue",
            enabled = inputReady && !preparingJoin,
            radius = 9,
            fontSize = 17,
            onClick = model::continueJoin,
        )
    }) {
        UiCard(Modifier.testTag("meeting_join"), padding = 20, gap = 12) {
            // In numeric mode, edits keep only digits and truncate to nine; for example, pasting
            // "123 456 7890" gives "123456789". Otherwise only regular and non-breaking spaces are
            // removed. The field is disabled while preparing.
            MeetingSetupField(
                label = "会议号",
                tag = "meeting_number",
                value = s.input,
                change = {
                    val cleaned = if (model.requiresNumericMeetingNumber) it.filter { ch -> ch in '0'..'9' }.take(9) else it.replace(" ", "").replace("\u00A0", "")
                    model.edit(cleaned)
                },
                hint = "请输入9位数字会议号",
                enabled = !preparingJoin,
                fieldHeight = 56,
                labelGap = 8,
                labelLine = 18,
                hintColor = Ui.sub,
                labelWeight = FontWeight.Medium,
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number),
            )
            // An admission message replaces the lookup status, so exactly one of the two status
            // labels is shown.
            if (admissionMessage == null) {
                // In PREJOIN this shows verifying text when busy, or else feedback, falling back
                // to a retry prompt. In other phases, feedback takes precedence over the phase's
                // default message.
                Label(
                    if (s.phase == MeetingPhase.PREJOIN) if (preparingJoin) "正在核验会议状态与当前账号权限…" else s.feedback ?: "会议状态未能确认，请重试。" else s.feedback ?: meetingLookupMessage(s.phase),
                    modifier = Modifier.testTag("meeting_lookup_status").semantics { liveRegion = LiveRegionMode.Polite },
                    size = 13, line = 20, color = if (errorPhase) Ui.red else Ui.sub,
                )
            }
            // Both status labels are polite live regions, so accessibility services announce
            // changes without interrupting.
            admissionMessage?.let { Label(it, modifier = Modifier.testTag("meeting_admission_status").semantics { liveRegion = LiveRegionMode.Polite }, size = 13, line = 20, color = if (errorPhase) Ui.red else Ui.sub) }
        }
    }
}

/**
 * Only four exact phase and status pairs produce text; for example, status WAITING during
 * NO_ACCESS returns null, and the caller falls back to the lookup message.
 */
internal fun meetingAdmissionMessage(phase: MeetingPhase, status: String?): String? = when {
    phase == MeetingPhase.INPUT && status == "WAITING" -> "已在等候室，等待主持人准入。请刷新准入状态。"
    phase == MeetingPhase.INPUT && status == "NOT_STARTED" -> "会议尚未开始，请到预约时间后重新核验。"
    phase == MeetingPhase.NO_ACCESS && status == "REJECTED" -> "主持人未允许本次加入。"
    phase == MeetingPhase.ENDED && status == "ENDED" -> "会议已结束或已取消。"
    else -> null
}

/**
 * Maps each failure or progress phase to its own message, and any phase not listed gets the
 * general instruction text.
 */
internal fun meetingLookupMessage(phase: MeetingPhase): String = when (phase) {
    MeetingPhase.EMPTY -> "请输入会议号。"
    MeetingPhase.VERIFYING -> "正在核验会议状态与当前账号权限…"
    MeetingPhase.NOT_FOUND -> "未找到该会议，请检查会议号后重试。"
    MeetingPhase.ENDED -> "会议已结束，无法加入。"
    MeetingPhase.NO_ACCESS -> "当前账号无权加入该会议，请联系主持人确认邀请或入会权限。"
    MeetingPhase.NETWORK_ERROR -> "入会连接未能完成，请重试。"
    MeetingPhase.NOT_CONFIGURED -> "会议服务尚未配置，暂时无法加入。"
    MeetingPhase.GRANT_REJECTED -> "入会授权无效或已过期，请重新核验。"
    else -> "输入发起人提供的会议号，核验通过后自动加入会议。"
}

/**
 * Shows the meeting title, ID and account from the snapshot, plus the muted-microphone notice. The
 * footer's join button is disabled while lifecycleBusy, so enter cannot be triggered twice during
 * a lifecycle operation.
 */
@Composable
internal fun MeetingPrejoinPage(model: MeetingViewModel, onBack: () -> Unit) {
    val s = model.snapshot
    MeetingSetupPage(title = "入会准备", onBack = onBack, footer = {
        Label("确认会议信息后加入", size = 12, line = 18, color = Ui.sub)
        UiButton("加入会议", "meeting_enter", enabled = !model.lifecycleBusy, radius = 9, fontSize = 17, onClick = model::enter)
    }) {
        UiCard(Modifier.testTag("meeting_prejoin")) {
            Label("会议主题", size = 12, color = Ui.sub)
            Label(s.title, size = 20, line = 28, bold = true)
            Label("会议号", size = 12, color = Ui.sub)
            Label(s.meetingId, size = 13, line = 20)
        }
        UiCard(Modifier.testTag("meeting_account")) {
            Label("当前账号", size = 12, color = Ui.sub)
            // A null principalId reaches accountLabel as an empty string.
            Label(accountLabel(s.principalId.orEmpty()), size = 14, line = 22)
        }
        UiCard(Modifier.testTag("meeting_mic_off")) { MeetingMicrophoneNote() }
        // The simulation notice appears only when the snapshot is flagged simulated.
        if (s.simulated) Label("模拟会议 · 未连接真实音视频", modifier = Modifier.testTag("meeting_simulation"), size = 12, line = 18, color = Ui.blue)
        // The lifecycle message is rendered in red, and only when it contains non-blank text.
        if (model.lifecycleMessage.isNotBlank()) Label(model.lifecycleMessage, modifier = Modifier.testTag("meeting_lifecycle_message"), size = 13, line = 20, color = Ui.red)
    }
}
