/*
 * Renders the in-meeting text chat panel: a refresh bar, a scrolling timeline of messages taken
 * from the text view model's snapshot, status and action items, and a composer at the bottom.
 * Everything shown is read from text.snapshot and meeting.snapshot during composition. Refresh,
 * connect and send first call meeting.refreshMeetingLifecycle and only reach the text view model
 * when its callback reports the meeting as current. Reconcile and reset call the text view model
 * directly. The draft text is the only local state.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MeetingTextContent(text: MeetingTextViewModel, meeting: MeetingViewModel) {
    val snapshot = text.snapshot
    val inRoom = meeting.snapshot.phase == MeetingPhase.ROOM
    // The draft is keyed on room membership and visit id, so leaving the room or switching to
    // another visit discards it, while ordinary recomposition keeps it.
    val input = remember(inRoom, snapshot.visitId) { mutableStateOf("") }
    val rows = snapshot.rows
    // Recomputed only when the rows list stops being equal to the previous one; the ids give each
    // timeline row a stable key.
    val messageIds = remember(rows) { rows.map { it.messageId } }
    // Pairs the principal id with the visit id, so a change in either gives the timeline a
    // different conversation key.
    val participants = listOf(meeting.snapshot.principalId, snapshot.visitId)
    Column(Modifier.fillMaxSize().background(Ui.bg).testTag("meeting_text_panel"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().height(36.dp).background(Color(0xFFF9FAFB)).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Label("仅显示本次入会期间的消息", Modifier.weight(1f), 12, 18, Ui.sub)
            // Clickable only in the room while reading is allowed; the read runs only after the
            // lifecycle refresh confirms the meeting is still current.
            Box(Modifier.fillMaxHeight().testTag("meeting_text_refresh").clickable(
                enabled = inRoom && snapshot.canRead,
                role = Role.Button,
                onClick = { meeting.refreshMeetingLifecycle { current -> if (current) text.read() } },
            ).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
                Label("刷新", size = 12, line = 18, color = Ui.blue)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        ChatTimeline(
            conversationKey = participants,
            rowKeys = messageIds,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            header = {
                item("meeting:status", "status") {
                    // Only when in the room with phase DISABLED is the fixed notice shown; outside
                    // the room even a DISABLED phase shows snapshot.message. The polite live
                    // region lets screen readers announce status changes.
                    Label(
                        if (inRoom && snapshot.phase == "DISABLED") "会中文字尚未配置，请联系管理员。" else snapshot.message,
                        Modifier.testTag("meeting_text_status").semantics { liveRegion = LiveRegionMode.Polite },
                        size = 12,
                        line = 18,
                        color = Ui.sub,
                    )
                }
            },
            footer = {
                item("meeting:actions", "actions") {
                    Column(horizontalAlignment = Alignment.Start) {
                        // The connect button disappears once the phase is READY or DISABLED; in
                        // every other phase it is shown but enabled only in the room and when not
                        // busy.
                        if (snapshot.phase !in setOf("READY", "DISABLED")) {
                            UiButton("连接聊天", "meeting_text_connect", inRoom && !snapshot.busy) {
                                meeting.refreshMeetingLifecycle { current -> if (current) text.connect() }
                            }
                        }
                        // Shown only while the outcome of the original message is UNKNOWN, so the
                        // user can ask for it to be checked.
                        if (snapshot.original?.phase == "UNKNOWN") {
                            UiButton("核实原消息", "meeting_text_receipt", !snapshot.busy, secondary = true, onClick = text::reconcile)
                        }
                        // Together with the check above, at most one of these two buttons is
                        // shown: UNKNOWN shows reconcile, PROCESSING shows neither, and any other
                        // phase of a present original shows reset.
                        if (snapshot.original != null && snapshot.original?.phase !in setOf("UNKNOWN", "PROCESSING")) {
                            UiButton("完成当前操作", "meeting_text_reset", !snapshot.busy, secondary = true, onClick = text::resetTerminal)
                        }
                    }
                }
            },
        ) { index ->
            val message = rows[index]
            // Ownership comes only from comparing the sender with the current principal; it sets
            // alignment, avatar side, the name suffix and bubble colour.
            val own = message.senderId == meeting.snapshot.principalId
            Row(Modifier.fillMaxWidth(), horizontalArrangement = if (own) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                if (!own) {
                    MeetingAvatar(containerSizeDp = 32, iconSizeDp = 16, iconResId = R.drawable.stitch_24_5)
                    Spacer(Modifier.width(10.dp))
                }
                // Caps bubble width at 260dp so long messages wrap instead of spanning the row.
                Column(Modifier.widthIn(max = 260.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
                    Label(
                        value = if (own) "${message.senderId}（我）" else message.senderId,
                        modifier = Modifier.padding(bottom = 4.dp),
                        size = 12,
                        line = 18,
                        color = Ui.sub,
                    )
                    Box(Modifier.clip(RoundedCornerShape(12.dp)).background(if (own) Ui.tint else Color.White).padding(horizontal = 14.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                        // The per-message tag uses messageId, so two rows with the same id would
                        // share a tag.
                        Label(
                            message.text,
                            Modifier.testTag("meeting_text_row_${message.messageId}"),
                            15,
                            22,
                        )
                    }
                }
                if (own) {
                    Spacer(Modifier.width(10.dp))
                    MeetingAvatar(32, 16, Ui.blue, Color.White, R.drawable.stitch_24_6)
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        Column(Modifier.fillMaxWidth().background(Ui.surface).padding(horizontal = 16.dp).padding(top = 10.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Label("发送给当前会议成员", size = 12, line = 18, color = Ui.sub)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp, max = 120.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Ui.bg)
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                        .testTag("meeting_text_input")
                        .semantics { contentDescription = "会中文字输入" },
                    enabled = inRoom && snapshot.canSend,
                    textStyle = TextStyle(color = Ui.ink, fontSize = 15.sp, fontFamily = StitchTypography.body, lineHeight = 24.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    singleLine = false,
                    minLines = 1,
                    maxLines = 4,
                    decorationBox = { field ->
                        if (input.value.isEmpty()) Label("输入消息…", size = 15, line = 24, color = Ui.sub)
                        field()
                    },
                )
                // Whitespace-only drafts keep the button disabled, because isNotBlank is false for
                // them.
                val canSubmit = inRoom && snapshot.canSend && input.value.isNotBlank()
                // The label switches while the original message is PROCESSING; the enabled state
                // does not depend on it.
                UiButton(
                    text = if (snapshot.original?.phase == "PROCESSING") "发送中" else "发送",
                    tag = "meeting_text_send",
                    enabled = canSubmit,
                    modifier = Modifier.width(64.dp),
                    paddingVertical = 9,
                    fontSize = 15,
                    lineHeight = 22,
                ) {
                    // The draft is captured at click time, so later edits are not sent and can be
                    // compared after sending.
                    val outgoing = input.value
                    meeting.refreshMeetingLifecycle { current ->
                        if (current) {
                            // Clearing also needs snapshot.original to be non-null right after
                            // send, so if send leaves no original in the snapshot, the draft stays
                            // in the field.
                            text.send(outgoing)
                            // Clear the field only if it was not edited while sending.
                            if (text.snapshot.original != null && input.value == outgoing) input.value = ""
                        }
                    }
                }
            }
        }
    }
}
