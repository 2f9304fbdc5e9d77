package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Management section of a meeting: the member list with admission, role and
// control actions, the host controls, and the plan-cancel sheet.
@Composable
fun MeetingManagementContent(model: MeetingViewModel) {
    // This is declared before the early returns, so the sheet flag is remembered on every
    // composition.
    var cancel by remember { mutableStateOf(false) }
    val planning = model.planning ?: return
    val management = planning.snapshot.management ?: return
    // A lookup only counts when exactly one member matches.
    val me = management.members.singleOrNull { it.principalId == management.principalId } ?: return
    val privileged = me.role == "HOST" || me.role == "COHOST"
    val host = me.role == "HOST"
    // Any mutation is blocked while a request is busy or unconfirmed, or once the meeting is
    // neither ACTIVE nor SCHEDULED.
    val writable = !planning.snapshot.busy && !planning.snapshot.mutationUnconfirmed &&
        management.status in setOf("ACTIVE", "SCHEDULED")
    // Control actions also need verified controls on top of the general write conditions.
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
            planning.refreshManagement(management.meetingId)
        }
        // Room data counts only when the lifecycle is for this meeting, it is ACTIVE, the app is
        // in the ROOM phase and the same principal is signed in. Otherwise it is null and the list
        // below shows plan members alone.
        val room = model.lifecycleState?.takeIf {
            it.meetingId == management.meetingId && it.phase == "ACTIVE" &&
                model.snapshot.phase == MeetingPhase.ROOM &&
                model.snapshot.principalId == management.principalId
        }
        (management.members.map { it.principalId } + (room?.members ?: emptyList()).map { it.principalId })
            .distinct().forEach { principal ->
                val planMember = management.members.singleOrNull { it.principalId == principal }
                val roomMember = room?.members?.singleOrNull { it.principalId == principal }
                // Plan members are listed first, then room-only principals, each once. The plan
                // role wins, and the room role is used only for principals missing from the plan.
                val role = planMember?.role ?: roomMember?.role
                // Unknown admission or room-state values fall back to a "to be verified" label.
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
                // Removal needs host rights in both the plan and the room. The target must be
                // another principal who is an ACTIVE plain member in the room.
                if (host && room?.role == "HOST" && principal != management.principalId &&
                    roomMember?.role == "MEMBER" && roomMember.state == "ACTIVE"
                ) {
                    PlanAction("移除成员", "meeting_remove_$principal", writable && !model.lifecycleBusy) {
                        model.removeMeetingMember(principal)
                    }
                }
                if (planMember != null) {
                    // Co-hosts can admit too, but only plain members who are still WAITING.
                    if (privileged && planMember.role == "MEMBER" && planMember.admission == "WAITING") {
                        PlanAction("允许加入", "meeting_admit_$principal", writable) {
                            planning.manage("ADMIT", principal)
                        }
                        PlanAction("拒绝加入", "meeting_reject_$principal", writable) {
                            planning.manage("REJECT", principal)
                        }
                    }
                    // The host cannot change their own role. One button toggles co-host status.
                    if (host && planMember.admission == "ADMITTED" && principal != management.principalId) {
                        PlanAction(
                            if (planMember.role == "COHOST") "撤销联席主持人" else "设为联席主持人",
                            "meeting_cohost_$principal",
                            writable
                        ) {
                            planning.manage(if (planMember.role == "COHOST") "REVOKE_COHOST" else "GRANT_COHOST", principal)
                        }
                        PlanAction("移交主持人", "meeting_transfer_$principal", writable) {
                            planning.manage("TRANSFER_HOST", principal)
                        }
                    }
                    val control = planning.snapshot.controls?.members?.singleOrNull { it.principalId == principal }
                    if (control?.handRaised == true) Label("已举手")
                    // The mic action appears only when the member has a control entry and the
                    // meeting is ACTIVE.
                    if (privileged && planMember.role == "MEMBER" && planMember.admission == "ADMITTED" &&
                        control != null && management.status == "ACTIVE"
                    ) {
                        PlanAction(
                            if (control.microphoneAllowed) "禁止发言" else "允许手动开启麦克风",
                            "meeting_mic_policy_$principal",
                            controllable
                        ) {
                            // This sends the opposite of the current permission.
                            planning.control("AUDIO_POLICY", principal, !control.microphoneAllowed)
                        }
                    }
                }
            }
        // The controls section is hidden unless the meeting is ACTIVE.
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
                planning.control("LOCK", value = !controls.locked)
            }
            val myControl = controls.members.singleOrNull { it.principalId == management.principalId }
            // With no own control entry, the button offers raising the hand.
            val raised = myControl?.handRaised == true
            PlanAction(if (raised) "放下举手" else "举手", "meeting_raise_hand", controllable) {
                planning.control(if (raised) "LOWER_HAND" else "RAISE_HAND")
            }
        }
        // The same button cancels a SCHEDULED plan and ends an ACTIVE meeting.
        if (host && management.status in setOf("SCHEDULED", "ACTIVE")) {
            PlanAction(
                if (management.status == "SCHEDULED") "取消预约" else "结束会议",
                "meeting_plan_cancel",
                writable
            ) { cancel = true }
        }
        if (planning.snapshot.message.isNotEmpty()) {
            Label(planning.snapshot.message, Modifier.testTag("meeting_management_message"))
        }
    }
    // The title follows the status on each recomposition, not the status when the sheet opened.
    if (cancel) UiSheet(
        if (management.status == "SCHEDULED") "取消预约？" else "结束所有人的会议？",
        { cancel = false }
    ) {
        PlanAction("返回", "meeting_cancel_no") { cancel = false }
        PlanAction(
            "确认", "meeting_cancel_yes", writable
        ) {
            // The sheet closes before the request is sent.
            cancel = false
            planning.cancelMeeting()
        }
    }
}
