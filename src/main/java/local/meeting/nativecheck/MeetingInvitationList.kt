/*
 * Draws the recipient's meeting invitations and keeps the invitation view model pointed at the
 * meeting the user can invite into. SyncInvitationMeeting reads MeetingViewModel state during
 * composition. Through a LaunchedEffect keyed on principal and meeting, it either selects that
 * meeting in MeetingInvitationsViewModel or clears the selection. MeetingInvitationList reads the
 * invitations snapshot on each recomposition and routes every button to the view model. Accepted
 * invitations are handed on to MeetingViewModel.prepareInvitationAndJoin. The two text helpers
 * turn server state and attempt-phase strings into labels, with a catch-all label for any value
 * they do not list.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Feeds the meeting the user is in or has made to the invitation view model, so the contact rows
 * offer to invite into it; without one the selection is cleared. invitationMeeting() reads plain
 * fields, so the meeting snapshot and lifecycle are read here to recompose when a join or an exit
 * changes it, and the principal to select again after a new login.
 */
@Composable
internal fun SyncInvitationMeeting(meetings: MeetingViewModel, invitations: MeetingInvitationsViewModel) {
    val principal = invitations.snapshot.principalId
    meetings.snapshot
    meetings.lifecycleState
    val meeting = meetings.invitationMeeting()
    // The effect restarts only when principal or the meeting pair changes by equality, so
    // recompositions that yield an equal pair do not call selectMeeting again.
    LaunchedEffect(principal, meeting) {
        // With no signed-in principal, nothing is selected or cleared, and whatever selection the
        // view model holds stays as it was.
        if (principal == null) return@LaunchedEffect
        if (meeting != null) invitations.selectMeeting(meeting.first, meeting.second) else invitations.clearSelectedMeeting()
    }
}

/**
 * Any state other than the four listed, including an unknown server value, gets the same fallback
 * label.
 */
private fun invitationStateText(state: String) = when (state) {
    "PENDING" -> "待回复"
    "ACCEPTED" -> "已接受"
    "REJECTED" -> "已拒绝"
    "EXPIRED" -> "已过期"
    else -> "已失效"
}

/**
 * The label is chosen by phase, and for PROCESSING and DENIED also by kind: only kind SEND gets
 * the sending wording, and every other kind gets the reply wording. Unlisted phases fall to the
 * last label.
 */
private fun invitationAttemptText(attempt: MeetingInvitationAttempt) = when (attempt.phase) {
    "PROCESSING" -> if (attempt.kind == "SEND") "正在发送邀请…" else "正在提交回复…"
    "UNKNOWN" -> "结果尚未确认，请核实原操作；请勿重复操作。"
    "SENT" -> "邀请已发送。"
    "ACCEPTED" -> "已接受邀请，正在进入会议。"
    "REJECTED" -> "已拒绝邀请。"
    "EXPIRED" -> "邀请已过期。"
    "DENIED" -> if (attempt.kind == "SEND") "无法邀请对方加入这个会议。" else "无法处理这条邀请。"
    else -> "邀请状态已变化，本次操作未生效。"
}

/**
 * The recipient's meeting invitations for PendingRequestsScreen's invitationContent slot: accept
 * (the accepted locator joins through the meeting flow), reject, the current attempt's reconcile
 * and reset, and paging. The list loads once per signed-in principal; later loads come from
 * onResume and the refresh action.
 */
@Composable
internal fun MeetingInvitationList(invitations: MeetingInvitationsViewModel, meetings: MeetingViewModel) {
    // The snapshot is read once, so every check below sees the same state; without a principal the
    // composable draws nothing at all.
    val s = invitations.snapshot
    val principal = s.principalId ?: return
    // This reads invitations.snapshot at launch rather than s, so a load already started by
    // onResume or refresh is not repeated; it loads only while the status is still IDLE.
    LaunchedEffect(principal) { if (invitations.snapshot.status == "IDLE") invitations.load() }
    // Every accept, reconcile and join path hands its locator to this same meeting-flow entry.
    val join: (String) -> Unit = meetings::prepareInvitationAndJoin
    // Accept and reject are enabled only when the model allows a new operation and the list is
    // READY. During loading or after a failure, both stay disabled.
    val idle = s.canStartOperation && s.status == "READY"
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp).testTag("meeting_invitations"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("会议邀请", Modifier.weight(1f), size = 16, line = 24, weight = FontWeight.Medium)
            UiButton("刷新", "meeting_invitation_refresh", !s.busy, secondary = true, fontSize = 13, height = 40, onClick = invitations::load)
        }
        s.attempt?.let { attempt ->
            UiCard(Modifier.testTag("meeting_invitation_attempt"), gap = 8) {
                Label(attempt.title, weight = FontWeight.Medium)
                // UNKNOWN and DENIED are drawn in red. The phase line is a polite live region, so
                // a phase change is announced without interrupting.
                Label(
                    invitationAttemptText(attempt),
                    Modifier.testTag("meeting_invitation_attempt_phase").semantics { liveRegion = LiveRegionMode.Polite },
                    size = 13,
                    color = if (attempt.phase in setOf("UNKNOWN", "DENIED")) Ui.red else Ui.sub,
                )
                // Reconcile passes join, so a reconciled acceptance can go on into the meeting.
                if (s.canReconcile) {
                    UiButton("核实原操作结果", "meeting_invitation_reconcile", secondary = true) { invitations.reconcileAndContinue(join) }
                }
                // An acceptance whose continuation was retired (the screen stopped) still enters here.
                invitations.acceptedLocator()?.let { locator ->
                    UiButton("进入会议", "meeting_invitation_join") { join(locator) }
                }
                if (s.canReset) UiButton("完成", "meeting_invitation_reset", secondary = true, onClick = invitations::resetTerminal)
            }
        }
        // Any status other than FAILED and READY, such as IDLE, shows the loading line. READY with
        // rows shows nothing here, because the rows follow.
        when (s.status) {
            "FAILED" -> Column(Modifier.testTag("meeting_invitation_failure")) {
                Label("暂时无法加载会议邀请，请重试。", size = 13, color = Ui.sub)
                UiButton("重试", "meeting_invitation_retry", !s.busy, secondary = true, onClick = invitations::load)
            }
            "READY" -> if (s.rows.isEmpty()) Label("暂无会议邀请", Modifier.testTag("meeting_invitation_empty"), size = 13, color = Ui.sub)
            else -> Label("正在加载会议邀请…", Modifier.testTag("meeting_invitation_loading"), size = 13, color = Ui.sub)
        }
        // Rows are drawn whatever the status, so rows already loaded stay under a failure or
        // loading line.
        s.rows.forEach { row ->
            val id = row.invitationId
            UiCard(Modifier.testTag("meeting_invitation_row_$id"), gap = 8) {
                Label(row.title, weight = FontWeight.Medium)
                Label("${accountLabel(row.senderId)} 邀请你加入 · 会议号 ${row.meetingId}", size = 13, color = Ui.sub)
                // The expiry is formatted from epoch milliseconds in the device's default time
                // zone as month-day hour:minute, and is appended only for PENDING rows.
                Label(
                    invitationStateText(row.state) + if (row.state == "PENDING") " · 有效期至 " +
                        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(row.expiresAtMillis)) else "",
                    Modifier.testTag("meeting_invitation_state_$id"),
                    size = 13,
                    color = Ui.sub,
                )
                // Only PENDING rows offer a decision; answered, expired or invalid rows are
                // read-only.
                if (row.state == "PENDING") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        UiButton("接受并入会", "meeting_invitation_accept_$id", idle, modifier = Modifier.weight(1f), fontSize = 13) {
                            // Accept goes through decideAndContinue with join, so a confirmed
                            // acceptance enters the meeting; reject below uses decide with no
                            // continuation.
                            invitations.decideAndContinue(id, "ACCEPT", join)
                        }
                        UiButton("拒绝", "meeting_invitation_reject_$id", idle, secondary = true, destructive = true, modifier = Modifier.weight(1f), fontSize = 13) {
                            invitations.decide(id, "REJECT")
                        }
                    }
                }
            }
        }
        // The more button shows only while the model holds a cursor, and it is disabled while the
        // model is busy.
        if (s.nextCursor != null) {
            UiButton("加载更多", "meeting_invitation_next", !s.busy, secondary = true, onClick = invitations::nextPage)
        }
    }
}
