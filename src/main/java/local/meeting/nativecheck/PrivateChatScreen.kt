/*
 * Draws one private conversation entirely from a PrivateChatSnapshot and sends every user action
 * out through the callbacks, so it keeps no state of its own beyond remembered derived lists.
 * Messages from either model are normalised into (id, sender, text) rows, oldest first, which feed
 * the timeline. canOlder gates the older-page header, canWrite gates the composer, and status
 * shows the first matching condition in a fixed priority. The layout runs top to bottom: a bar
 * with back, title, reload and account safety control, then a status block, then the timeline,
 * then the draft field and send button.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One private conversation, drawn from the snapshot either chat model publishes: the local chat
 * (PrivateChatViewModel; onLoadOlder = nextPage) or product chat (ProviderPrivateChatViewModel;
 * providerMode is set and its rows are providerMessages). [safetyActions] draws the report/block
 * control for an account, with the reported message's text as context for a message row.
 */
@Composable
internal fun PrivateChatScreen(
    snapshot: PrivateChatSnapshot,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onReconcile: () -> Unit,
    onLoadOlder: () -> Unit,
    onReload: () -> Unit,
    onBack: () -> Unit,
    safetyActions: @Composable (targetId: String, reportContext: String?) -> Unit,
) {
    // System back goes to the same onBack as the bar's back button.
    BackHandler(onBack = onBack)
    val provider = snapshot.providerMode
    val peer = snapshot.peerId
    // (id, sender, text), oldest first: a local page is in ascending sequence, a provider page
    // comes newest first from the SDK.
    val rows = remember(provider, snapshot.messages, snapshot.providerMessages) {
        // asReversed flips the provider page without sorting, so an SDK page [c, b, a] becomes
        // rows a, b, c; a local page is mapped in the order it arrives.
        if (provider) snapshot.providerMessages.asReversed().map { Triple(it.sdkId, it.senderId, it.exactText) }
        else snapshot.messages.map { Triple(it.messageId, it.senderId, it.exactText) }
    }
    // Rebuilt only when rows changes; these ids are the keys handed to the timeline.
    val rowKeys = remember(rows) { rows.map { it.first } }
    // Loading blocks both modes. Provider mode also needs providerHasOlder and canReloadRecords,
    // while local mode needs only a non-null nextCursor.
    val canOlder = !snapshot.loading &&
        if (provider) snapshot.providerHasOlder && snapshot.canReloadRecords else snapshot.nextCursor != null
    // An unresolved earlier send blocks a new one in both models.
    val canWrite = peer != null && !snapshot.busy && snapshot.originalId == null && snapshot.historyFailure == null &&
        if (provider) snapshot.providerSendingEnabled && snapshot.providerReady && snapshot.canSend && !snapshot.storageFailed else true
    // The first true branch wins, so order sets priority. For example, a snapshot that is loading
    // with phase SENT shows the loading text, because the loading check comes before SENT. Both
    // history failures outrank everything else.
    val status = when {
        snapshot.historyFailure == ChatHistoryFailure.NOT_VERIFIED -> "本机私聊存储尚未通过校验，暂不能查看或发送私聊消息。"
        snapshot.historyFailure == ChatHistoryFailure.STORAGE_UNREADABLE -> "本机私聊记录无法读取，暂不能查看或发送私聊消息。"
        snapshot.storageFailed -> "本机私聊记录保存失败，上一条消息的结果待核实。"
        snapshot.phase == PrivateChatPhase.PREPARING -> "正在发送…"
        snapshot.phase == PrivateChatPhase.PREPARE_FAILED -> "发送失败，请重试。"
        snapshot.phase == PrivateChatPhase.UNKNOWN -> "上一条消息的发送结果尚未确认，请核实后再发送。"
        snapshot.invalidInput -> "消息不能为空，也不能超过长度上限。"
        snapshot.loading -> "正在加载…"
        snapshot.loadFailed -> "消息加载失败，请刷新。"
        // Provider unavailability shows only when no history, storage, send, input or loading
        // state applies first.
        provider && !snapshot.providerReady -> "私聊服务暂不可用，请稍后刷新。"
        snapshot.phase == PrivateChatPhase.SENT -> "已发送。"
        snapshot.phase == PrivateChatPhase.EXPIRED_PROOF -> "上一条消息已过期，未送达。"
        snapshot.phase == PrivateChatPhase.EXPIRED_LOCAL -> "消息已过期。"
        // rows is used here so the empty check follows whichever model is active.
        rows.isEmpty() -> "暂无消息。消息保留 7 天。"
        else -> "消息保留 7 天。"
    }
    Column(Modifier.fillMaxSize().background(Ui.bg).testTag("private_chat")) {
        Row(
            Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).testTag("private_chat_back").clickable(onClick = onBack, role = Role.Button)
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center,
            ) { UiIcon("back", Ui.ink, Modifier.size(24.dp)) }
            // With no peer the title falls back to a fixed label, and the safety control below is
            // left out.
            Label(
                peer?.let { accountLabel(it) } ?: "私聊",
                Modifier.weight(1f).padding(start = 8.dp).semantics { heading() },
                size = 18,
                line = 26,
                bold = true,
            )
            // Reload stays in the layout but is disabled without a peer, while loading, or while
            // busy.
            Box(
                Modifier.heightIn(min = 48.dp).testTag("private_chat_reload")
                    .clickable(enabled = peer != null && !snapshot.loading && !snapshot.busy, role = Role.Button, onClick = onReload)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Label("刷新", size = 14, line = 20, color = Ui.blue) }
            // A null report context means the control acts on the whole account rather than on one
            // message.
            if (peer != null) safetyActions(peer, null)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A polite live region lets accessibility services read status changes without
            // interrupting current speech.
            Label(status, Modifier.testTag("private_chat_status").semantics { liveRegion = LiveRegionMode.Polite }, 13, 20, Ui.sub)
            // Product chat flags new messages; while an older page is shown it waits for the reader.
            if (provider && snapshot.providerNewMessages && snapshot.providerOlderPage) {
                // This uses the same onReload as the bar's reload, but here it is disabled only
                // while loading.
                UiButton("有新消息，回到最新", "private_chat_latest", !snapshot.loading, secondary = true, onClick = onReload)
            }
            // Reconcile is offered only for an outstanding original in the UNKNOWN phase. In
            // provider mode it also requires providerOriginalMatches, and it is disabled while
            // busy.
            if (snapshot.originalId != null && snapshot.phase == PrivateChatPhase.UNKNOWN && (!provider || snapshot.providerOriginalMatches)) {
                UiButton("核实发送结果", "private_chat_reconcile", !snapshot.busy, secondary = true, onClick = onReconcile)
            }
        }
        // The key changes whenever the principal, the peer or the model mode changes, so each
        // conversation gets a distinct value.
        ChatTimeline(
            conversationKey = listOf(snapshot.principalId, peer, provider),
            rowKeys = rowKeys,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            spacing = 16,
            header = {
                if (canOlder) item("chat:older", "older") {
                    // The header item exists only while canOlder holds, under the fixed key
                    // "chat:older".
                    UiButton("加载更早消息", "private_chat_older", secondary = true, onClick = onLoadOlder)
                }
            },
        ) { index ->
            val (id, sender, text) = rows[index]
            // A row is the reader's own when its sender equals principalId. Own rows sit at the
            // end with the tint background, and all other rows sit at the start on white.
            val own = sender == snapshot.principalId
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(12.dp)).background(if (own) Ui.tint else Color.White)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) { Label(text, Modifier.testTag("private_chat_row_$id"), 15, 22) }
                // Own messages get no safety control. For others, the bubble's exact text goes
                // along as report context.
                if (!own) safetyActions(sender, text)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        Row(
            Modifier.fillMaxWidth().background(Ui.surface).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field always shows snapshot.draft, and each edit goes out through onDraft. When
            // canWrite is false the field is disabled, and the placeholder is drawn only while the
            // draft is empty.
            BasicTextField(
                value = snapshot.draft,
                onValueChange = onDraft,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp, max = 120.dp).clip(RoundedCornerShape(10.dp))
                    .background(Ui.bg).padding(horizontal = 14.dp, vertical = 12.dp).testTag("private_chat_draft")
                    .semantics { contentDescription = "私聊消息输入" },
                enabled = canWrite,
                textStyle = TextStyle(color = Ui.ink, fontSize = 15.sp, fontFamily = StitchTypography.body, lineHeight = 24.sp),
                maxLines = 4,
                decorationBox = { field ->
                    if (snapshot.draft.isEmpty()) Label("输入消息…", size = 15, line = 24, color = Ui.sub)
                    field()
                },
            )
            // Send needs canWrite and a non-blank draft, so a draft of only spaces keeps it
            // disabled. The label changes during PREPARING.
            UiButton(
                text = if (snapshot.phase == PrivateChatPhase.PREPARING) "发送中" else "发送",
                tag = "private_chat_send",
                enabled = canWrite && snapshot.draft.isNotBlank(),
                modifier = Modifier.width(64.dp),
                paddingVertical = 9,
                onClick = onSend,
            )
        }
    }
}
