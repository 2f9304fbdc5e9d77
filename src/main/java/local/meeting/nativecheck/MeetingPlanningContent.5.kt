package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Form sections of the meeting plan sheet (title, time, invitees, waiting room) and the duration options.
// The helpers it uses, declared elsewhere in the file:
//   private fun planTitle(state: MutableState<String>): String
//   private fun planAccount1(state: MutableState<String>): String
//   private fun planAccount2(state: MutableState<String>): String
//   private fun scheduleExpanded(state: MutableState<Boolean>): Boolean
//   private fun setScheduleExpanded(state: MutableState<Boolean>, z: Boolean)
//   private fun waitingEnabled(state: MutableState<Boolean>): Boolean
//   private fun setWaitingEnabled(state: MutableState<Boolean>, z: Boolean)
//   private fun startTime(state: MutableState<String>): String
//   private fun endTime(state: MutableState<String>): String
//   private fun durationMinutes(state: MutableIntState): Int
//   private fun setDurationExpanded(state: MutableState<Boolean>, z: Boolean)
//   private fun normalizeAccount(trusted: Boolean, raw: String): String
//   private fun PlanOption(label: String, value: String, modifierTag: String, enabled: Boolean, onClick: () -> Unit)
//   private fun setPlanTitle(state: MutableState<String>, value: String)
//   private fun setPlanAccount1(state: MutableState<String>, value: String)
//   private fun setPlanAccount2(state: MutableState<String>, value: String)
//   private fun setStartTime(state: MutableState<String>, value: String)
//   private fun setEndTime(state: MutableState<String>, value: String)
//   private fun setDurationMinutes(state: MutableIntState, value: Int)

@Composable
private fun ColumnScope.meetingPlanTitleField(
    snapshot: MeetingPlanningSnapshot,
    title: MutableState<kotlin.String>
) {
    // Like every control in these sections, this field is disabled while `snapshot.busy` is true.
    MeetingSetupField(
        label = "会议主题",
        value = planTitle(title),
        placeholder = "例如：项目沟通会",
        keyboardTag = "meeting_plan_title",
        enabled = !snapshot.busy,
        fontWeight = FontWeight.Medium,
        onValueChange = { setPlanTitle(title, it) }
    )
}

@Composable
private fun ColumnScope.meetingPlanTimeSection(
    useWebParity: kotlin.Boolean,
    scheduled: kotlin.Boolean,
    snapshot: MeetingPlanningSnapshot,
    scheduleState: MutableState<kotlin.Boolean>,
    timeZone: kotlin.String?,
    startTimeState: MutableState<kotlin.String>,
    durationMode: kotlin.Boolean,
    showDurationSheet: MutableState<kotlin.Boolean>,
    endTimeState: MutableState<kotlin.String>,
    durationMinutesState: MutableIntState
) {
    // In web-parity mode only a heading is drawn and there is no schedule toggle, so `scheduled`
    // cannot be switched from this section.
    if (useWebParity) {
        Label("时间安排", size = 16, line = 22, weight = FontWeight.SemiBold)
    } else {
        // The label reads the `scheduled` parameter, while the click flips `scheduleState`. The
        // text only changes once the caller recomposes with a new `scheduled` value.
        PlanOption(
            label = "预约会议",
            value = if (scheduled) "已开启" else "即刻会议",
            modifierTag = "meeting_plan_schedule",
            enabled = !snapshot.busy,
            onClick = { setScheduleExpanded(scheduleState, !scheduleExpanded(scheduleState)) }
        )
    }
    // Start and end fields appear only for a scheduled meeting, so an instant meeting shows no
    // time input at all.
    if (scheduled) {
        // A null time zone is passed on as an empty string, not as null.
        MeetingDateTimeField(
            label = "开始时间",
            tag = "meeting_plan_start",
            value = startTime(startTimeState),
            enabled = !snapshot.busy,
            timeZone = timeZone ?: "",
            onValueChange = { setStartTime(startTimeState, it) }
        )
        // Exactly one way of ending the meeting is shown: a duration picker when `durationMode` is
        // true, or an explicit end-time field when it is false.
        if (durationMode) {
            PlanOption(
                label = "会议时长",
                value = "${durationMinutes(durationMinutesState)} 分钟",
                modifierTag = "meeting_plan_duration",
                enabled = !snapshot.busy,
                onClick = { setDurationExpanded(showDurationSheet, true) }
            )
        } else {
            MeetingDateTimeField(
                label = "结束时间",
                tag = "meeting_plan_end",
                value = endTime(endTimeState),
                enabled = !snapshot.busy,
                timeZone = timeZone ?: "",
                onValueChange = { setEndTime(endTimeState, it) }
            )
        }
    }
}

@Composable
private fun ColumnScope.meetingPlanInviteSection(
    desktopUser: kotlin.Boolean,
    snapshot: MeetingPlanningSnapshot,
    phoneKeyboard: KeyboardOptions,
    peer0: MutableState<kotlin.String>,
    peer1: MutableState<kotlin.String>
) {
    Label("邀请参会", size = 16, line = 22, weight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // Every edit goes through `normalizeAccount` with `desktopUser` before it is stored, so the
    // state holds the normalized text rather than the raw keystrokes.
    MeetingSetupField(
        label = if (desktopUser) "六位参会账号（可选）" else "联系人账号（可选）",
        value = planAccount1(peer0),
        placeholder = if (desktopUser) "输入参会账号" else "请输入联系人账号",
        keyboardTag = "meeting_plan_peer0",
        enabled = !snapshot.busy,
        keyboardOptions = phoneKeyboard,
        onValueChange = { setPlanAccount1(peer0, normalizeAccount(desktopUser, it)) }
    )
    Spacer(Modifier.height(12.dp))
    MeetingSetupField(
        label = if (desktopUser) "第二个参会账号（可选）" else "第二位联系人（选填）",
        value = planAccount2(peer1),
        placeholder = if (desktopUser) "输入第二个参会账号" else "请输入另一位联系人账号",
        keyboardTag = "meeting_plan_peer1",
        enabled = !snapshot.busy,
        keyboardOptions = phoneKeyboard,
        onValueChange = { setPlanAccount2(peer1, normalizeAccount(desktopUser, it)) }
    )
    // This hint appears only for desktop users. Its limit of two invitees matches the two account
    // fields above.
    if (desktopUser) {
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
    waitingState: MutableState<kotlin.Boolean>
) {
    RoomSettingToggle("启用等候室", waitingEnabled(waitingState), !snapshot.busy, "meeting_plan_waiting") {
        setWaitingEnabled(waitingState, it)
    }
    Label("启用后，参会者需要主持人批准才能加入。", size = 13, line = 20, color = Ui.sub)
}

@Composable
private fun ColumnScope.meetingPlanDurationOptions(
    snapshot: MeetingPlanningSnapshot,
    durationMinutesState: MutableIntState,
    showDurationSheet: MutableState<kotlin.Boolean>
) {
    // Only these six durations can be picked here. A stored duration outside this list leaves
    // every option unmarked. Each tag includes the minutes, e.g. 30 gives
    // "meeting_plan_duration_30".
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
 * Only the new meeting's id is used to refresh the management data.
 */
private fun MeetingPlanning.refreshAfterPlanned(planned: MeetingPlanResult.Planned) {
    refreshManagement(planned.meetingId)
}

// Picks a duration and closes the duration sheet.
private fun meetingPlanDurationSelected(
    minutes: kotlin.Int,
    durationMinutesState: MutableIntState,
    showDurationSheet: MutableState<kotlin.Boolean>
) {
    // The chosen minutes are stored first, and then the sheet is closed, in the same click.
    setDurationMinutes(durationMinutesState, minutes)
    setDurationExpanded(showDurationSheet, false)
}
