/*
 * Drives MainActivity through AppDriver against the LocalServiceRule service. The other side of
 * each job acts through the client classes on its own signed-in session. Helpers seed state first:
 * request sends a friend request under a fresh operation id, pending reads a recipient's first
 * page of received requests, and befriend accepts them. Several tests break a call midway, either
 * through a process-wide cookie handler or through a sign-out before the reply is read. They then
 * check that the unsettled outcome keeps other accounts from signing in and is settled by
 * reconcile or retry.
 */
package local.meeting.nativecheck

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import java.net.CookieHandler
import java.net.CookieManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 5-7 through MainActivity: friend requests, contacts and account safety. The other side of
 * each job is a second user signed in through the client classes.
 */
@RunWith(RobolectricTestRunner::class)
class RequestsContactsSafetyTest {
    private val service = LocalServiceRule()
    private val compose = createEmptyComposeRule()
    /**
     * The service rule is the outer one, so it is up before the compose rule starts and is stopped
     * after it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    private fun request(from: String, toPrincipal: String) =
        LocalContactsClient(service.signIn(from)).send(toPrincipal, UUID.randomUUID().toString())

    /**
     * Casts to Page, so any other result fails the caller with ClassCastException.
     */
    private fun pending(session: LocalRequestSession) =
        (LocalPendingRequestsClient(session).load() as PendingRequestsResult.Page).page.rows

    /** [account] asks [to] (signed in here, not in the app) and [to] accepts. */
    private fun befriend(account: String, to: String) {
        val recipient = service.signIn(to)
        request(account, recipient.principalId)
        // Every pending row is accepted, so any earlier request to the same account is accepted
        // too.
        pending(recipient).forEach { row ->
            LocalSessionProtocol.exchange(
                recipient.transport, "/v1/received/${row.requestId}/operations/${UUID.randomUUID()}",
                LocalSessionProtocol.form(mapOf("action" to "ACCEPT")), recipient.requestHeaders(),
            )
        }
    }

    private fun AppDriver.shows(text: String) = exists(hasText(text, substring = true))

    private fun AppDriver.showsTag(tag: String) = exists(hasTestTag(tag))

    /** Whether the contact list holds [tag], scrolling to it first (the list composes what shows). */
    private fun AppDriver.listed(tag: String): Boolean {
        // Failure is ignored: with no scrollable node, or no node with that tag, the check falls
        // back to what is composed now.
        runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasTestTag(tag)) }
        return showsTag(tag)
    }

    /** Signing [account] in on this device is refused (another account's outcome is unsettled). */
    private fun AppDriver.refused(account: String) {
        type("login_account", account)
        run("tap #login_submit")
        waitForText("无法登录，请核对账号或联系管理员。")
        run("clear login_account")
    }

    /**
     * Each test starts on the consent screen and agrees before signing in.
     */
    private fun start(account: String) = AppDriver(compose).launch().apply {
        run("tap #consent_agree")
        signIn(account)
    }

    @Test
    fun pendingRequestsArePagedOpenedAndAcceptedOrRejected() {
        // Eleven senders: 100001, 100003, 100004, then 100006 to 100013. The assertions below rely
        // on their requests being numbered r00000001 to r00000011 in this order, so the accepted
        // r00000011 comes from 100013.
        val senders = listOf("100001", "100003", "100004") + (6..13).map { "1000%02d".format(it) }
        senders.forEach { request(it, "u_bob") }
        val app = start("100002")
        app.run("tap #shell_tab_messages")
        app.waitForTag("request_list_next")
        // The first page ends at the tenth request; the eleventh appears only on the next page.
        assertTrue(app.showsTag("request_list_row_r00000010"))
        assertFalse(app.showsTag("request_list_row_r00000011"))
        app.run("tap #request_list_next")
        app.waitForTag("request_list_row_r00000011")
        assertFalse(app.showsTag("request_list_row_r00000001"))
        app.run("tap #request_list_row_r00000011")
        app.waitForTag("accept")
        app.run("tap #accept")
        app.waitForText("已接受")
        app.run("back")
        app.waitForTag("request_list_row_r00000002")
        app.run("tap #request_list_row_r00000002")
        app.waitForTag("reject")
        app.run("tap #reject")
        app.waitForText("已拒绝")
        app.run("back")
        // Waits until the refreshed list no longer holds the rejected row.
        app.waitFor { app.showsTag("request_list_ready") && !app.showsTag("request_list_row_r00000002") }
        // Only the accepted sender became a contact, listed by account.
        app.run("tap #shell_tab_contacts")
        app.run("tap #contacts_refresh")
        app.waitForTag("contacts_row_u_olivia")
        assertTrue(app.exists(hasTestTag("contacts_row_u_olivia") and hasText("100013", substring = true)))
        // The sender of the rejected request did not become a contact.
        assertFalse(app.showsTag("contacts_row_u_carol"))
    }

    @Test
    fun anUnknownChoiceResumesOnlyForItsOwnerThenIsReconciledAndRetried() {
        request("100001", "u_bob")
        val app = start("100002")
        app.run("tap #shell_tab_messages")
        app.waitForTag("request_list_row_r00000001")
        app.run("tap #request_list_row_r00000001")
        app.waitForTag("accept")
        // A process-wide cookie handler makes the local transport refuse to send: nothing reaches
        // the service, but the client cannot know that.
        CookieHandler.setDefault(CookieManager())
        try {
            app.run("tap #accept")
            // The handler is reset in finally; otherwise later requests in the process would be
            // refused too.
            app.waitForText("处理结果待核实")
        } finally {
            CookieHandler.setDefault(null)
        }
        app.run("back")
        // Signing out leaves the unresolved choice recorded on this device.
        app.run("tap #request_list_logout")
        // While the choice is unresolved, only its owner may sign in on this device.
        app.refused("100001")
        app.type("login_account", "100002")
        app.run("tap #login_submit")
        // The owner is brought straight back to the unsettled choice.
        app.waitForText("处理结果待核实")
        // The receipt tombstones the unsent operation, so the choice failed and may be retried.
        app.run("tap #fixture_controls")
        app.waitForText("接受失败，请重试。")
        app.run("tap #retry")
        app.waitForText("已接受")
        // The retried accept reached the service, so alice's contacts now hold bob.
        assertEquals(listOf("u_bob"), (LocalContactsClient(service.signIn("100001")).load() as ContactsResult.Page).page.contactIds)
    }

    @Test
    fun contactsArePagedAndAFoundAccountIsSentARequest() {
        (6..16).forEach { befriend("1000%02d".format(it), "100001") }
        val app = start("100001")
        app.run("tap #shell_tab_contacts")
        app.waitFor { app.listed("contacts_next") }
        // u_sybil appears only on the second page; u_frank (100006) is on the first and is still
        // listed after loading more.
        assertFalse(app.listed("contacts_row_u_sybil"))
        assertTrue(app.listed("contacts_row_u_frank"))
        assertTrue(app.exists(hasTestTag("contacts_row_u_frank") and hasText("100006", substring = true)))
        app.run("tap 加载更多")
        app.waitFor { app.listed("contacts_row_u_sybil") }
        assertTrue(app.listed("contacts_row_u_frank"))

        app.run("tap #contacts_add")
        app.run("tap #contacts_lookup")
        // An empty lookup gets its prompt at once, with no wait.
        assertTrue(app.shows("请输入对方账号。"))
        // A 129-character entry is refused as an invalid account format.
        app.type("contacts_lookup_input", "x".repeat(129))
        app.run("tap #contacts_lookup")
        assertTrue(app.shows("账号格式无效，请重新输入。"))
        app.run("clear contacts_lookup_input")
        // Looking up one's own account answers not found.
        app.type("contacts_lookup_input", "100001")
        app.run("tap #contacts_lookup")
        app.waitForText("未找到该账号。")
        app.run("clear contacts_lookup_input")
        app.type("contacts_lookup_input", "100002")
        app.run("tap #contacts_lookup")
        app.waitForTag("contacts_send")
        app.run("tap #contacts_send")
        app.waitForText("好友申请已发送，等待对方处理。")
        app.run("tap #contacts_reset")
        // bob's pending list now holds alice's request and nothing else.
        assertEquals(listOf("u_alice"), pending(service.signIn("100002")).map { it.senderId })

        // A contact row opens the chat with that contact, named by account.
        app.run("tap #contacts_add_close")
        // After the add panel is closed, tapping a row opens the chat named by that contact's
        // account.
        app.run("tap #contacts_row_u_frank")
        app.waitForTag("private_chat")
        assertTrue(app.shows("100006"))
        app.run("tap #private_chat_back")
        app.waitForTag("contacts_row_u_frank")
    }

    @Test
    fun aSendCutOffBySignOutIsSettledByItsReceipt() {
        val app = start("100001")
        app.run("tap #shell_tab_contacts")
        app.run("tap #contacts_add")
        app.type("contacts_lookup_input", "100002")
        app.run("tap #contacts_lookup")
        app.waitForTag("contacts_send")
        // The session ends once the request has reached the service and before its reply is read
        // (the main looper is not run in between), so the outcome is unknown.
        app.tap("#contacts_send")
        // bob is signed in through the client only to watch for the request's arrival.
        val bob = service.signIn("100002")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until the request is stored, then signs out before the app reads
        // the reply.
        while (pending(bob).isEmpty()) check(System.currentTimeMillis() < deadline) { "the request never arrived" }
        // backToLogin is called directly on the activity's view model, with no user action.
        ViewModelProvider(app.activity())[AuthenticationViewModel::class.java].backToLogin()
        app.settle()
        // An unsettled request keeps other accounts from signing in here.
        app.refused("100003")
        // Only alice, the sender, may sign in, and her contacts tab shows the unknown outcome.
        app.signIn("100001")
        app.run("tap #shell_tab_contacts")
        app.waitForText("好友申请的发送结果待核实。")
        app.run("tap #contacts_reconcile")
        app.waitForText("好友申请已发送，等待对方处理。")
    }

    @Test
    fun aReportedContactIsBlockedThenUnblockedAndDeletionIsRequested() {
        befriend("100002", "100001")
        val app = start("100001")
        app.run("tap #shell_tab_contacts")
        app.waitForTag("contacts_row_u_bob")
        app.run("tap #safety_peer_actions")
        app.run("tap #safety_report_peer")
        app.run("tap #safety_category_HARASSMENT")
        app.type("safety_detail", "反复发送骚扰信息")
        app.run("tap #safety_submit")
        app.run("tap #safety_confirm")
        app.waitForTag("safety_receipt")
        // The receipt node holds one text; the part after its label is the receipt number, checked
        // later in the safety list.
        val receipt = compose.onNode(hasTestTag("safety_receipt")).fetchSemanticsNode().config
            .getOrNull(SemanticsProperties.Text).orEmpty().single().text.substringAfter("受理编号：")
        app.run("tap #safety_block_after_report")
        // The block button goes away once blocking is done.
        app.waitFor { !app.showsTag("safety_block_after_report") }
        app.run("back")
        // A blocked contact is marked and cannot be chatted with.
        assertTrue(app.shows("已屏蔽"))
        // The tap may throw if the row takes no clicks; either way no chat opens.
        runCatching { app.run("tap #contacts_row_u_bob") }
        assertFalse(app.showsTag("private_chat"))

        app.run("tap #shell_tab_me")
        app.run("tap #me_safety")
        app.waitForTag("safety_unblock_u_bob")
        assertTrue(app.shows("100002"))
        // The safety page lists the blocked account together with the report's category and
        // receipt number.
        assertTrue(app.shows(SafetyCategory.HARASSMENT.label) && app.shows(receipt))
        app.run("tap #safety_unblock_u_bob")
        app.waitForText("暂无屏蔽账号")
        // With bob unblocked, an account-deletion request is filed next.
        app.run("tap #safety_delete_account")
        app.type("safety_detail", "不再使用")
        app.run("tap #safety_submit")
        app.run("tap #safety_confirm")
        app.waitForText("注销申请已收到")
        app.run("back")
        // Back on the safety page, the deletion request is shown by its category label.
        assertTrue(app.shows(SafetyCategory.ACCOUNT_DELETION.label))
        app.run("back")
        app.run("tap #shell_tab_contacts")
        app.run("tap #contacts_row_u_bob")
        // Once unblocked, bob's row opens the chat again.
        app.waitForTag("private_chat")
    }

    @Test
    fun aMeetingWithABlockedMemberCannotBeJoined() {
        val bob = service.signIn("100002")
        // bob plans a meeting without a waiting room, and alice blocks him through the client
        // before she signs in.
        val meeting = planMeeting(bob, waitingRoom = false)
        assertTrue(AccountSafetyClient(service.signIn("100001")).setBlocked("u_bob", true))
        val app = start("100001")
        app.run("tap #shell_meetings_open")
        app.run("tap #meeting_home_join")
        app.type("meeting_number", meeting)
        app.run("tap #meeting_continue")
        // Joining by number is refused because the meeting holds a blocked member; the wait allows
        // 20 s.
        app.waitForText("会议中有已屏蔽用户，无法加入。", 20_000)
    }
}
