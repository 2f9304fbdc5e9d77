package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Action area of the meeting plan form: the label and button shown depend on
// whether a meeting was already created and on the planning create phase.
@Composable
internal fun ColumnScope.MeetingPlanningContent(
    viewModel: MeetingViewModel,
    finished: Boolean,
    retrying: Boolean,
    showCreateForm: Boolean,
    canCreate: Boolean,
    actionLabel: String,
    startMs: Long?,
    endMs: Long?,
    planning: MeetingPlanning,
    snapshot: MeetingPlanningSnapshot,
    titleState: MutableState<String>,
    conferencePids: List<String>,
    microphoneState: MutableState<Boolean>,
) {

    // This branch must stay ahead of the plain created check, because a created meeting that is
    // also finished offers only a new meeting.
    if (snapshot.created != null && finished) {
        UiButton(
            "完成", "meeting_plan_done", enabled = !snapshot.busy, fontSize = 15,
            onClick = { viewModel.createNewMeeting() }
        )
    } else if (snapshot.created != null) {
        Label(
            "核验通过后自动加入", size = 13, line = 20, color = Ui.sub
        )
        UiButton(
            if (retrying) "重试加入" else "加入会议", "meeting_plan_join",
            enabled = !snapshot.busy, fontSize = 15,
            onClick = {
                viewModel.prepareInvitationAndJoin(snapshot.created.meetingId)
            }
        )
    } else if (snapshot.createPhase == "INPUT") {
        Label(
            if (showCreateForm) "保存预约，开始后可加入" else "加入后默认关闭麦克风。",
            size = 13, line = 20, color = Ui.sub
        )
        UiButton(
            if (showCreateForm) "预约会议" else actionLabel, "meeting_plan_submit",
            enabled = canCreate && !snapshot.busy, fontSize = 15, topSpacing = 17,
            onClick = {
                if (startMs != null && endMs != null) {
                    // The click does nothing unless both startMs and endMs are set, even when the
                    // button is enabled. The title is trimmed before submit.
                    planning.submit(
                        titleState.value.trim(),
                        conferencePids, startMs, endMs,
                        microphoneState.value,
                    ) { meetingId -> viewModel.joinCreatedMeeting(meetingId) }
                }
            }
        )
    } else if (snapshot.createPhase == "UNKNOWN") {
        // The UNKNOWN phase offers only receipt recovery, never a new submit.
        UiButton(
            "核实原创建结果", "meeting_plan_receipt",
            enabled = !snapshot.busy, fontSize = 9, topSpacing = 17,
            onClick = planning::recoverReceipt
        )
    } else if (snapshot.createPhase == "SUBMITTING") {
        // This uses the same test tag as the INPUT submit button but is always disabled. Phases
        // other than these four render no action.
        UiButton("正在保存…", "meeting_plan_submit", enabled = false, fontSize = 9, topSpacing = 17, onClick = {})
    }
}
