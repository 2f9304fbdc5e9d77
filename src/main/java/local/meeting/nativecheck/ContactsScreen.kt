/*
 * Draws the contacts tab from ContactsViewModel's snapshot: a header with refresh and add buttons,
 * then one lazy list with the add-contact panel, a card for the listing phase, the contact rows
 * and a load-more card. Buttons only call view-model methods such as reload, openAdding, lookup,
 * send, reconcile and nextPage. Their results come back as a new snapshot that recomposes the
 * screen, so nothing here holds state beyond remembered action objects. ContactsScreenItemContent
 * builds each row from the safety view model and the invitation snapshot. Rows are labelled
 * through LocalDisplayAccounts, which this screen extends with the accounts the contacts view
 * model loaded.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import meeting.contacts.search.QueryPhase

/** Secondary text of the contacts screen and its rows. */
internal val ContactSecondary: Color = Ui.sub

/**
 * The contacts tab: the add-contact panel (find an account, send a friend request, settle its
 * outcome) above the paged contact list. A reachable row opens the chat through [onSelectPeer];
 * while a meeting is selected for inviting, it also offers [onInvite]. The accounts the view model
 * loaded label the rows.
 */
@Composable
internal fun ContactsScreen(
    contacts: ContactsViewModel,
    safety: AccountSafetyViewModel,
    invitationSnapshot: MeetingInvitationsSnapshot,
    onSelectPeer: (String) -> Unit,
    onInvite: (String) -> Unit,
) {
    // Read once per composition, so every branch below works from the same snapshot and one frame
    // never mixes two states.
    val state = contacts.snapshot
    val ids = state.contactIds
    // Rebuilt whenever one of these keys changes identity, so fresh lambdas passed for
    // onSelectPeer or onInvite on each recomposition rebuild it every time.
    val row = remember(ids, safety, invitationSnapshot, onSelectPeer, onInvite) {
        ContactsScreenItemContent(ids, safety, invitationSnapshot, onSelectPeer, onInvite)
    }
    // Kept per view model, so the refresh and retry buttons share one action object across
    // recompositions.
    val reload = remember(contacts) { ReloadAction(contacts) }
    // Map plus lets this view model's accounts replace an outer entry for the same id, while other
    // ids from enclosing providers stay visible.
    CompositionLocalProvider(LocalDisplayAccounts provides LocalDisplayAccounts.current + contacts.displayAccounts) {
        Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(
                Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 64.dp).padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Label("联系人", Modifier.weight(1f).semantics { heading() }, size = 20, line = 28, bold = true)
                // Disabled while a page loads. It also asks the safety view model to reload blocks
                // and receipts, which does nothing while signed out.
                UiButton("刷新", "contacts_refresh", state.phase != ContactsPhase.LOADING, secondary = true, modifier = Modifier.widthIn(max = 88.dp)) {
                    reload()
                    safety.refresh()
                }
                // Needs a signed-in principal and a closed panel; openAdding also returns early
                // when a search is already open.
                UiButton("添加", "contacts_add", state.principalId != null && !state.adding, modifier = Modifier.widthIn(max = 88.dp), onClick = contacts::openAdding)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // An existing attempt keeps the panel in the list after it is closed, so a pending
                // or unknown friend request stays visible.
                if (state.adding || state.attempt != null) item { AddContact(contacts, state) }
                when (state.phase) {
                    // The phase card sits above the rows, so while a next page loads, the rows
                    // already listed stay below it.
                    ContactsPhase.IDLE, ContactsPhase.LOADING -> item {
                        ContactCard(tag = "contacts_loading") { Label(value = "正在加载…", color = ContactSecondary) }
                    }
                    // A failed next page only changes the phase, so the earlier rows remain under
                    // this card.
                    ContactsPhase.FAILED -> item {
                        ContactCard(tag = "contacts_failure") {
                            Label("暂时无法加载联系人，请重试。", color = ContactSecondary)
                            UiButton("重试", "contacts_retry", secondary = true, onClick = reload)
                        }
                    }
                    // The empty state appears only for a complete listing with no ids.
                    ContactsPhase.READY -> if (ids.isEmpty()) item {
                        UiEmpty(
                            title = "一起沟通的伙伴",
                            subtitle = "使用对方的账号添加联系人。",
                            icon = "members",
                            modifier = Modifier.testTag("contacts_empty"),
                        )
                    }
                }
                // Keys are the contact ids, so they must be distinct; rows keep their identity
                // when a page is appended.
                itemsIndexed(ids, key = { _, id -> id }) { index, _ -> row(this, index) }
                // Uses the same condition nextPage checks before accepting the cursor.
                if (state.phase == ContactsPhase.READY && state.nextCursor != null) item {
                    ContactCard(tag = "contacts_next") { UiButton("加载更多", secondary = true, onClick = contacts::nextPage) }
                }
                item { Spacer(modifier = Modifier.height(16.dp)) }
            }
        }
    }
}

/** Finds an account by the typed text, sends it a friend request and shows how that went. */
@Composable
private fun AddContact(contacts: ContactsViewModel, state: ContactsSnapshot) {
    val attempt = state.attempt
    val lookup = state.lookup.phase
    val found = state.lookupResult
    ContactCard(tag = "contacts_add_panel") {
        if (state.adding) {
            AuthField("对方账号", "输入对方的 6 位账号", "contacts_lookup_input", state.recipient, contacts::editRecipient)
            state.loginAccount?.let { Label("你的账号：$it", size = 12, line = 16, color = ContactSecondary) }
            // Checked in order: the invalid-input flag set by lookup wins over the query phase,
            // and FOUND without a loaded result shows no label.
            val status = when {
                state.invalidInput -> "账号格式无效，请重新输入。"
                lookup == QueryPhase.EMPTY_SUBMITTED -> "请输入对方账号。"
                lookup == QueryPhase.LOADING -> "正在查找…"
                lookup == QueryPhase.NOT_FOUND -> "未找到该账号。"
                lookup == QueryPhase.FAILED -> "暂时无法查找，请重试。"
                // Any relationship other than the three named ones reads as requestable.
                lookup == QueryPhase.FOUND && found != null -> "账号 ${found.account}：" + when (found.relationship) {
                    "ACCEPTED" -> "已是联系人。"
                    "OUTGOING_PENDING" -> "已发送好友申请，等待对方处理。"
                    "INCOMING_PENDING" -> "对方已向你发送好友申请，请在好友申请中处理。"
                    else -> "可以发送好友申请。"
                }
                else -> null
            }
            status?.let { Label(it, Modifier.padding(top = 8.dp).testTag("contacts_lookup_status"), color = ContactSecondary) }
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Retry replaces Find after a failure; Find stays disabled while a query is
                // loading.
                if (lookup == QueryPhase.FAILED) {
                    UiButton("重试", "contacts_lookup_retry", modifier = Modifier.weight(1f), onClick = contacts::retryLookup)
                } else {
                    UiButton("查找", "contacts_lookup", lookup != QueryPhase.LOADING, modifier = Modifier.weight(1f), onClick = contacts::lookup)
                }
                UiButton("关闭", "contacts_add_close", secondary = true, modifier = Modifier.weight(1f), onClick = contacts::closeAdding)
            }
            // Matches send's guard: no second request is offered while any attempt, settled or
            // unknown, is held.
            if (lookup == QueryPhase.FOUND && found?.canRequest == true && attempt == null) {
                UiButton("发送好友申请", "contacts_send", topSpacing = 8, onClick = contacts::send)
            }
        }
        if (attempt != null) {
            // The polite live region lets screen readers announce each phase change without
            // interrupting.
            Label(
                when (attempt.phase) {
                    ContactAttemptPhase.PROCESSING -> "正在发送好友申请…"
                    ContactAttemptPhase.UNKNOWN -> if (attempt.querying) "正在核实发送结果…" else "好友申请的发送结果待核实。"
                    ContactAttemptPhase.SENT -> "好友申请已发送，等待对方处理。"
                    ContactAttemptPhase.DENIED -> "无法向该账号发送好友申请。"
                },
                Modifier.padding(top = 12.dp).testTag("contacts_attempt_status").semantics { liveRegion = LiveRegionMode.Polite },
                bold = true,
            )
            when (attempt.phase) {
                // Disabled while a receipt query is in flight, matching reconcile's own check.
                ContactAttemptPhase.UNKNOWN ->
                    UiButton("核实发送结果", "contacts_reconcile", !attempt.querying, secondary = true, topSpacing = 8, onClick = contacts::reconcile)
                // Done clears only SENT or DENIED; resetTerminal refuses an UNKNOWN attempt.
                ContactAttemptPhase.SENT, ContactAttemptPhase.DENIED ->
                    UiButton("完成", "contacts_reset", secondary = true, topSpacing = 8, onClick = remember(contacts) { ResetTerminalAction(contacts) })
                ContactAttemptPhase.PROCESSING -> Unit
            }
        }
    }
}

/** The contacts screen's bordered card, inset from the screen edges. */
@Composable
private fun ContactCard(tag: String, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters: the first padding acts as margin, clipping before the background
    // rounds the fill, and the 17dp padding after the border insets the content.
    Column(
        Modifier
            .padding(start = 20.dp, top = 12.dp, end = 20.dp)
            .fillMaxWidth()
            .testTag(tag)
            .clip(RoundedCornerShape(16.dp))
            .background(Ui.surface)
            .border(1.dp, Ui.line.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(17.dp),
        content = content,
    )
}

/** The round person badge in front of a contact. */
@Composable
internal fun ContactAvatar(size: Int) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(Ui.tint), contentAlignment = Alignment.Center) {
        // The icon is half the badge by integer division, so both 40 and 41 give 20dp.
        UiIcon("person", Ui.blue, Modifier.size((size / 2).dp))
    }
}

/** Invites [displayName]'s contact to the meeting selected in [snapshot], whose title it shows. */
@Composable
internal fun InvitationEntry(snapshot: MeetingInvitationsSnapshot, displayName: String, onStart: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 66.dp, end = 14.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no selected title, the quotes stay empty.
        Label("邀请加入「${snapshot.selectedTitle.orEmpty()}」", Modifier.weight(1f), size = 13, line = 19, color = ContactSecondary)
        // The test tag embeds the display name, so each row's invite button can be found on its
        // own.
        UiButton("邀请", "contacts_invite_$displayName", snapshot.canSend, modifier = Modifier.widthIn(max = 88.dp), onClick = onStart)
    }
}
