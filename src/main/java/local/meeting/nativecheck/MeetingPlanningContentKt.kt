package local.meeting.nativecheck

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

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
        // The weighted title takes the leftover width, pushing the value and arrow to the end.
        Label(title, Modifier.weight(1f), 14, 22)
        Label(value, Modifier, 13, 20, color = Ui.blue)
        Label("  ›", color = Ui.sub)
    }
}

@Composable
fun MeetingPlansContent(model: MeetingViewModel) {
    // With no planning state the screen draws nothing at all, not even the back action.
    val planning = model.planning ?: return
    val state = planning.snapshot

    Column(
        modifier = Modifier.fillMaxWidth().testTag("meeting_plans_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PlanAction("自定义创建或预约", "meeting_plan_new", enabled = !state.busy) { model.openCreate() }
        PlanAction("刷新列表", "meeting_plans_refresh", enabled = !state.busy) { planning.loadPlans() }
        state.rows.forEach { plan ->
            UiCard {
                Label(plan.title, bold = true)
                Label("${statusText(plan.status)} · ${formatPlanTime(plan.startTime)}")
                if (plan.endTime > 0L) Label("结束：${formatPlanTime(plan.endTime)}")
                PlanAction(
                    title = "加入会议",
                    tag = "meeting_plan_select_${plan.meetingId}",
                    enabled = !state.busy && plan.status in setOf("ACTIVE", "SCHEDULED"),
                ) { model.prepareInvitationAndJoin(plan.meetingId) }
                PlanAction(
                    title = "查看与管理",
                    tag = "meeting_plan_inspect_${plan.meetingId}",
                    enabled = !state.busy,
                ) { planning.refreshManagement(plan.meetingId) }
            }
        }
        // Checking busy keeps the empty-list notice from flashing while the first page is still
        // loading.
        if (state.rows.isEmpty() && !state.busy) Label("暂无会议记录。")
        // A non-empty cursor means more pages remain; the button disappears once it is cleared.
        if (state.cursor.isNotEmpty()) PlanAction("加载更多", "meeting_plans_more", enabled = !state.busy) {
            planning.loadPlans(true)
        }
        if (state.message.isNotEmpty()) Label(state.message)
        // Back stays enabled even when busy, so the user can always leave.
        PlanAction("返回", "meeting_plans_back", enabled = true, onClick = model::back)
    }
}
