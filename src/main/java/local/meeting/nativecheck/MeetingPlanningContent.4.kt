package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the meeting setup page: the input form with its validation notice
// while the plan is being entered, then the summary of the created meeting.
@Composable
private fun ColumnScope.MeetingPlanningPage(
    snapshot: MeetingPlanningSnapshot,
    kind: MeetingPlanFormKind,
    validation: String?,
    showValidation: Boolean,
    titleState: MutableState<String>,
    showNote: Boolean,
    timeState: MutableState<String>,
    kindLabel: String,
    kindState: MutableState<String>,
    kindFlag: Boolean,
    peerState: MutableState<String>,
    noteState: MutableState<String>,
    countState: MutableIntState,
    options: KeyboardOptions,
    nameState: MutableState<String>,
    detailState: MutableState<String>,
    actionState: MutableState<String>,
    planning: MeetingPlanning,
) {
    if (snapshot.createPhase == "INPUT") {
        Column(Modifier.testTag("meeting_plan_form"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            UiCard(gap = 0) { PlanFormTitleField(snapshot, titleState) }
            // Immediate meetings have no time, kind or peer input, so the whole card is skipped.
            if (kind != MeetingPlanFormKind.IMMEDIATE) {
                UiCard { PlanFormKindField(showNote, showValidation, snapshot, timeState, kindLabel, kindState, kindFlag, peerState, noteState, countState) }
            }
            UiCard(padding = 16, gap = 0) { PlanFormNoteField(showNote, snapshot, options, nameState, detailState) }
            UiCard(padding = 16, gap = 0) { PlanFormActionField(snapshot, actionState) }
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Ui.tint).padding(16.dp), contentAlignment = Alignment.TopStart) {
                MeetingMicrophoneNote()
            }
            // The validation notice stays hidden on an untouched form: it appears only after the
            // title, name or detail has text, or when showValidation forces it. An empty
            // validation string still counts as a message here; only null hides it.
            if (validation != null && (
                    titleState.value.isNotEmpty() ||
                        nameState.value.isNotEmpty() ||
                        detailState.value.isNotEmpty() ||
                        showValidation
                    )
            ) {
                // A polite live region lets screen readers announce a changed validation message
                // without interrupting speech already in progress.
                Label(validation, Modifier.testTag("meeting_plan_validation").semantics { liveRegion = LiveRegionMode.Polite }, size = 13, line = 20, color = Ui.red)
            }
        }
    }
    // The summary depends only on snapshot.created, not on createPhase, so it is drawn whenever a
    // created meeting is present.
    snapshot.created?.let { created ->
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFEBF3FF)), contentAlignment = Alignment.Center) {
                StitchAsset(R.drawable.stitch_15_3, Modifier.size(28.dp), Ui.blue)
            }
            Spacer(Modifier.height(16.dp))
            Label("会议已创建", size = 24, line = 30, weight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            // A startTime above zero marks a scheduled meeting. Zero or a negative value is
            // treated as an immediate meeting, so this subtitle and the time row below must use
            // the same test.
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
                        // A monospace font keeps the meeting id's digits at equal width.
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
                    // The peer list does not include the current user, so one is added. For
                    // example, 2 peers shows "3 人（含你）".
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
        // The button is disabled while the snapshot is busy, so management cannot start during
        // another operation.
        UiButton("管理会议", "meeting_plan_manage", !snapshot.busy, true, radius = 9) { onManagePlanClick(planning, created) }
    }
    // Phases are matched as exact strings. Any phase other than INPUT, FOREIGN or UNKNOWN adds no
    // text of its own here.
    if (snapshot.createPhase == "FOREIGN") Label("此前创建结果未确认，请使用原账号核实。", color = Ui.red)
    if (snapshot.createPhase == "UNKNOWN") Label("创建结果尚未确认，请先核实原操作。", color = Ui.red)
    // Any message is suppressed once a meeting exists, so a stale message never appears under the
    // summary.
    if (snapshot.message.isNotBlank() && snapshot.created == null) Label(snapshot.message, Modifier.testTag("meeting_plan_message"), size = 13, line = 20, color = Ui.red)
}
