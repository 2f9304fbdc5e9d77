package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Helpers for the meeting management sheet, the cancel confirmation, and the setters used by the plan form.

private fun meetingManagementConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMeetingManagementConfirmOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Only the meeting ID is passed on; the selection's other fields are not used.
 */
private fun onMeetingManagementSelected(planning: MeetingPlanning, management: MeetingManagement) {
    planning.refreshManagement(management.meetingId)
}

/**
 * Toggles on the member's current role: only an exact "COHOST" is revoked; any other role is
 * promoted.
 */
private fun onMemberCohostChanged(planning: MeetingPlanning, member: MeetingManagedMember, memberId: String) {
    planning.manage(if (member.role == "COHOST") "REVOKE_COHOST" else "SET_COHOST", memberId)
}

/**
 * Sends the opposite of the member's current microphone permission.
 */
private fun onMemberMicrophoneChanged(planning: MeetingPlanning, member: MeetingControlMember, memberId: String) {
    planning.control(if (member.microphoneAllowed) "DENY_MICROPHONE" else "ALLOW_MICROPHONE", memberId)
}

/**
 * Flips the lock based on the controls state passed in.
 */
private fun onControlsLockChanged(planning: MeetingPlanning, controls: MeetingControls) {
    planning.control(if (controls.locked) "UNLOCK" else "LOCK")
}

/**
 * handRaised is the current state; the requested command is its opposite.
 */
private fun onRaiseHandChanged(planning: MeetingPlanning, handRaised: Boolean) {
    planning.control(if (handRaised) "LOWER_HAND" else "RAISE_HAND")
}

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
    // Only the confirm button takes meetingButtonsEnabled.
    UiButton("确认", "meeting_plan_cancel_confirm", meetingButtonsEnabled, destructive = true) { onCancelConfirmed(planning, confirmOpen) }
    UiButton(
        "取消",
        "meeting_plan_cancel_dismiss",
        secondary = true,
    ) { setMeetingManagementConfirmOpen(confirmOpen, false) }
}

/**
 * Closes the confirmation before sending CANCEL, so the sheet is dismissed whatever the request's
 * outcome.
 */
private fun onCancelConfirmed(planning: MeetingPlanning, confirmOpen: MutableState<Boolean>) {
    setMeetingManagementConfirmOpen(confirmOpen, false)
    planning.manage("CANCEL")
}

private fun setPlanFormField3(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanFormField6(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanFormField9(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanFormField18(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanFormField21(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlanFormIntField24(state: MutableIntState, value: Int) {
    state.intValue = value
}
