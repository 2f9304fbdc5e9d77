/*
 * Renders the account-safety flows on top of AccountSafetyViewModel: a center listing blocked
 * accounts and recent receipts, a peer action button, and a shared report or deletion form. Every
 * screen reads safety.snapshot on each composition and calls the view model (refresh, setBlocked,
 * submit) in response to taps. SafetyCenterScreen swaps itself for SafetySubmissionScreen when
 * deletion is requested, while SafetyPeerActions opens its report form in a sheet. Both paths
 * reach SafetyReportForm, whose submit and the peer block toggle first pass through the
 * SafetyConfirmation dialog. Progress and error text go through SafetyStatus.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun SafetyCenterScreen(
    safety: AccountSafetyViewModel,
    onBack: () -> Unit,
) {
    val state = safety.snapshot
    val signedIn = state.principalId
    // Keyed on signedIn, so signing out or switching accounts resets the flag and drops an open
    // deletion form.
    var deleting by remember(signedIn) { mutableStateOf(false) }
    // The early return replaces the whole center with the deletion form, so the BackHandler and
    // refresh effect below leave composition; back then goes to the form's onBack, which clears
    // the flag.
    if (deleting && signedIn != null) {
        SafetySubmissionScreen(safety, signedIn, { deleting = false }, deletion = true)
        return
    }
    BackHandler(onBack = onBack)
    // Runs when the center enters composition and again whenever signedIn changes, including after
    // returning from the deletion form, because the effect re-enters composition.
    LaunchedEffect(signedIn) { safety.refresh() }
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        UiHeader("举报与屏蔽", onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // One card covers both loading and failure; the reload button appears only when there
            // is an issue.
            if (state.issue != null || !state.ready) {
                UiCard {
                    SafetyStatus(state.issue ?: "正在载入举报与屏蔽状态…")
                    if (state.issue != null) {
                        UiButton("重新加载", "safety_refresh", secondary = true, onClick = safety::refresh)
                    }
                }
            }
            UiCard {
                Label("已屏蔽账号", Modifier.semantics { heading() }, size = 17, bold = true)
                // The empty message waits for ready, so a list that has not loaded yet is never
                // reported as having no blocks.
                if (state.ready && state.blocks.isEmpty()) Label("暂无屏蔽账号", color = Ui.sub)
                state.blocks.forEach { block ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        UiAvatar(block.id)
                        // An empty account string becomes null, so the name falls back to
                        // accountLabel(block.id).
                        Label((block.account.ifEmpty { null } ?: accountLabel(block.id)), modifier = Modifier.weight(1f), size = 16)
                        // Unblocking is disabled while the view model is busy, and the test tag
                        // carries the id so each row's button is distinct.
                        UiButton(
                            "解除屏蔽",
                            "safety_unblock_${block.id}",
                            enabled = !state.busy,
                            secondary = true,
                            modifier = Modifier.widthIn(max = 124.dp),
                            onClick = { safety.setBlocked(block.id, false) },
                        )
                    }
                }
            }
            UiCard {
                Label("最近 30 天的受理记录", Modifier.semantics { heading() }, size = 17, bold = true)
                if (state.ready && state.receipts.isEmpty()) Label("暂无受理记录", color = Ui.sub)
                state.receipts.forEach { receipt ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Label(receipt.category.label, bold = true, size = 15)
                        // Any status other than RESOLVED is shown as awaiting review.
                        Label(
                            if (receipt.status == SafetyReceiptStatus.RESOLVED) "已处理"
                            else "已受理，等待运营方核查",
                            color = Ui.sub,
                        )
                        SelectionContainer {
                            Label(receipt.id, color = Ui.sub, size = 12)
                        }
                    }
                }
            }
            // Disabled when nobody is signed in, matching the signedIn check that guards the
            // deletion form above.
            UiButton(
                "申请注销账号",
                "safety_delete_account",
                enabled = signedIn != null,
                secondary = true,
                destructive = true,
            ) { deleting = true }
        }
    }
}

@Composable
fun SafetySubmissionScreen(
    safety: AccountSafetyViewModel,
    targetId: String,
    onBack: () -> Unit,
    context: String = "",
    deletion: Boolean = false,
) {
    // The same wrapper serves reports and deletion requests; imePadding below keeps the text field
    // clear of the keyboard.
    val title = if (deletion) "申请注销账号" else "举报不当内容"
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing).imePadding()) {
        UiHeader(title, onBack)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SafetyReportForm(safety, targetId, context, deletion)
        }
    }
}

@Composable
fun SafetyPeerActions(
    safety: AccountSafetyViewModel,
    targetId: String,
    modifier: Modifier = Modifier,
    reportContext: String = "",
    showOptions: Boolean = reportContext.isEmpty(),
) {
    val viewer = safety.snapshot.principalId
    // Nothing is drawn when signed out, for the viewer's own id, or for a blank target.
    if (viewer == null || viewer == targetId || targetId.isBlank()) return
    // Menu and report state reset when viewer, target or context changes, while the block
    // confirmation below ignores the context.
    var showMenu by remember(viewer, targetId, reportContext) { mutableStateOf(false) }
    var report by remember(viewer, targetId, reportContext) { mutableStateOf(false) }
    var confirm by remember(viewer, targetId) { mutableStateOf(false) }
    // Read on each composition, so the toggle label, the confirmation text and the value passed to
    // setBlocked follow the view model.
    val blocked = safety.isBlocked(targetId)
    val toggle = if (blocked) "解除屏蔽" else "屏蔽此账号"
    Box(
        modifier
            .size(48.dp)
            .testTag(if (showOptions) "safety_peer_actions" else "safety_message_report")
            .clip(CircleShape)
            .clickable(role = Role.Button) {
                // With the default showOptions, a peer with no message context gets the menu; a
                // message context sends the tap straight to the report sheet.
                if (showOptions) showMenu = true else report = true
            }
            .semantics {
                contentDescription =
                    if (showOptions) "举报或屏蔽" else "举报此消息"
            },
        contentAlignment = Alignment.Center,
    ) {
        Label("⋯", color = Ui.sub, size = 21, bold = true)
    }
    if (showMenu) {
        UiSheet("举报与屏蔽", onDismiss = { showMenu = false }) {
            UiButton("举报不当内容", "safety_report_peer", secondary = true) {
                showMenu = false
                report = true
            }
            UiButton(
                toggle,
                "safety_toggle_block",
                enabled = !safety.snapshot.busy,
                secondary = true,
                destructive = !blocked,
            ) {
                // The menu closes before the confirmation opens, so the sheet and the dialog are
                // never shown together.
                showMenu = false
                confirm = true
            }
            // Errors from a block toggle stay visible in the menu.
            safety.snapshot.issue?.let { SafetyStatus(it, error = true) }
        }
    }
    if (report) {
        UiSheet("举报不当内容", onDismiss = { report = false }, keyboard = true) {
            SafetyReportForm(safety, targetId, reportContext, deletion = false)
        }
    }
    if (confirm) {
        val detail =
            if (blocked) "解除后可重新接收对方的私聊和邀请。"
            else "屏蔽后将停止双方的私聊和邀请。"
        SafetyConfirmation(toggle, detail, { confirm = false }) {
            confirm = false
            // Negates the blocked value read during this composition, so confirming inverts
            // whatever the label promised.
            safety.setBlocked(targetId, !blocked)
        }
    }
}

@Composable
private fun SafetyReportForm(
    safety: AccountSafetyViewModel,
    targetId: String,
    context: String,
    deletion: Boolean,
) {
    val state = safety.snapshot
    // A pending entry for this target locks the category and text to that earlier submission and
    // turns the button into a retry.
    val pending = state.pendingReports[targetId]
    // The context is cut to 500 characters; if the cut ends on a high surrogate, it is dropped, so
    // a 500-character cut through an emoji keeps 499 characters and no half pair.
    val sourceContext = remember(context) { context.take(500).dropLastWhile { it.isHighSurrogate() } }
    // All form state is keyed on principal and target, so switching either clears the draft,
    // result and error.
    var category by remember(state.principalId, targetId) { mutableStateOf(SafetyCategory.CONTENT) }
    var details by remember(state.principalId, targetId) { mutableStateOf("") }
    var confirm by remember(state.principalId, targetId) { mutableStateOf(false) }
    var receipt by remember(state.principalId, targetId) { mutableStateOf<SafetyReceipt?>(null) }
    var error by remember(state.principalId, targetId) { mutableStateOf<String?>(null) }
    val target = if (deletion) state.account.orEmpty() else accountLabel(targetId)
    val action = if (deletion) "提交注销申请" else "提交举报"
    // Deletion always submits ACCOUNT_DELETION, whatever category was last chosen.
    val submittedCategory = if (deletion) SafetyCategory.ACCOUNT_DELETION else category
    // For example, details "spam" with context "hi" submits "spam", a newline, then the label
    // prefix and "hi".
    val submittedDetails =
        if (sourceContext.isEmpty()) details else "$details\n关联内容：$sourceContext"
    // Once a receipt arrives, the form is replaced by this acknowledgement and the early return
    // skips the inputs.
    receipt?.let { item ->
        UiCard {
            Label(
                if (deletion) "注销申请已收到" else "举报已收到",
                color = Ui.success,
                size = 18,
                bold = true,
            )
            SelectionContainer {
                Label("受理编号：${item.id}", Modifier.testTag("safety_receipt"))
            }
            Label(
                if (deletion) "运营方核验后处理账号及关联数据，请保留受理编号。"
                else "运营方将核查举报内容。",
                color = Ui.sub,
            )
            // Blocking is offered only after a report, not a deletion, and only while the target
            // is not already blocked.
            if (!deletion && !safety.isBlocked(targetId)) {
                UiButton(
                    "屏蔽此账号",
                    "safety_block_after_report",
                    enabled = !state.busy,
                    secondary = true,
                    destructive = true,
                    onClick = { safety.setBlocked(targetId, true) },
                )
            }
            state.issue?.let { SafetyStatus(it, error = true) }
        }
        return
    }
    UiCard {
        Label(if (deletion) "账号：$target" else "举报对象：$target", bold = true, size = 16)
        if (!deletion) {
            Label("举报原因", bold = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only these two categories are selectable; the selection highlight follows the
                // pending category when one exists.
                listOf(SafetyCategory.CONTENT, SafetyCategory.HARASSMENT).forEach { option ->
                    UiButton(
                        option.label,
                        "safety_category_${option.name}",
                        enabled = pending == null,
                        secondary = (pending?.category ?: category) != option,
                        modifier = Modifier.weight(1f).semantics {
                            selected = (pending?.category ?: category) == option
                        },
                    ) { category = option }
                }
            }
        }
        val prompt = if (deletion) "请填写注销原因或补充说明" else "请描述具体问题"
        Label(prompt, bold = true)
        // Typing is capped at 6000 characters and clears any previous error; validSafetyDetail is
        // still checked separately on submittedDetails, which also carries the context.
        BasicTextField(
            value = pending?.details ?: details,
            onValueChange = {
                details = it.take(6000)
                error = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 112.dp)
                .nativeFieldSurface(focused = false)
                .padding(12.dp)
                .testTag("safety_detail")
                .semantics { contentDescription = prompt },
            enabled = pending == null && !state.busy,
            textStyle = TextStyle(color = Ui.ink, fontSize = 15.sp, fontFamily = StitchTypography.body, lineHeight = 22.sp),
            maxLines = 8,
            minLines = 4,
        )
        // The context preview hides while a pending submission is shown.
        if (sourceContext.isNotEmpty() && pending == null) {
            Label("关联内容：$sourceContext", color = Ui.sub, size = 13)
        }
        Label("运营方将收到所填内容和关联账号。请勿填写密码、身份证件或无关的个人信息。", color = Ui.sub, size = 13, line = 20)
        // The length warning appears only once something non-blank has been typed.
        if (details.isNotBlank() && !validSafetyDetail(submittedDetails)) {
            SafetyStatus("说明最多 6000 字节，请缩短内容。", error = true)
        }
    }
    // Enabled only when signed in and not busy, and then either as a retry of a pending entry,
    // which needs no new text, or with non-blank text that passes validSafetyDetail.
    UiButton(
        if (pending == null) action else "重试原申请",
        "safety_submit",
        enabled = state.principalId != null && !state.busy &&
            (pending != null || (details.isNotBlank() && validSafetyDetail(submittedDetails))),
        destructive = deletion,
    ) { confirm = true }
    // While busy with a pending entry the outcome is being checked; otherwise a local error takes
    // priority over the generic unconfirmed notice.
    if (state.busy && pending != null) SafetyStatus("正在核实提交结果…")
    else if (error != null || pending != null) SafetyStatus(error ?: "提交结果尚未确认，可以重试原申请。", error = true)
    if (confirm) {
        SafetyConfirmation(
            action,
            if (deletion) "确认申请删除账号及关联数据？"
            else "确认将举报内容发送给运营方？",
            { confirm = false },
        ) {
            confirm = false
            error = null
            // Received stores the receipt and switches to the acknowledgement; Rejected and
            // Unconfirmed leave the form visible with an error.
            safety.submit(targetId, submittedCategory, submittedDetails) { result ->
                when (result) {
                    is SafetySubmissionResult.Received -> receipt = result.receipt
                    SafetySubmissionResult.Rejected -> error = "当前无法受理，请检查内容后稍后重试。"
                    SafetySubmissionResult.Unconfirmed ->
                        error = "提交结果尚未确认。可以在此处重试原申请，或查看受理记录。"
                }
            }
        }
    }
}

@Composable
private fun SafetyConfirmation(
    title: String,
    detail: String,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside or pressing back calls onClose, the same as cancel.
    Dialog(onDismissRequest = onClose) {
        UiCard {
            Label(title, Modifier.semantics { heading() }, bold = true, size = 18)
            Label(detail, color = Ui.sub)
            UiButton("确认", "safety_confirm", destructive = true, onClick = onConfirm)
            UiButton("取消", "safety_cancel", secondary = true, onClick = onClose)
        }
    }
}

@Composable
private fun SafetyStatus(message: String, error: Boolean = false) {
    Label(
        message,
        color = if (error) Ui.red else Ui.sub,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
}
