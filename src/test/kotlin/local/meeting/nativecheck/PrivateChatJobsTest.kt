package local.meeting.nativecheck

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.util.UUID
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8, private chat, through MainActivity: product chat over the IM stand-in, and the local chat's guard. */
@RunWith(RobolectricTestRunner::class)
class PrivateChatJobsTest {
    private val service = LocalServiceRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    @Test
    fun contactsChatBothWaysPastATicketRenewalThenReconcileAndPageBackAfterARestart() {
        val app = aliceChatsWithBob()
        (1..10).forEach { app.say("alice-$it") }
        app.switchTo("100002")
        app.openChat("u_alice")
        app.waitFor { app.exists(row("alice-10")) }
        (1..10).forEach { app.say("bob-$it") }
        app.switchTo("100001")
        app.openChat("u_bob")
        app.waitFor { app.exists(row("bob-10")) }
        // A chat ticket lives 60 s at most: the SDK logs out and in again, and the conversation goes on.
        repeat(13) { app.pause(5_000) }
        // The 21st message: the SDK's pages hold 20, so the first is on the older page.
        app.say("alice-11")
        // The journal keeps the last send's record: at the next start it is unconfirmed until verified.
        app.close()
        app.launch()
        app.waitForTag("shell_tab_me", 15_000)
        app.openChat("u_bob") { app.exists(row("alice-11")) && app.exists(hasTestTag("private_chat_reconcile")) }
        assertFalse(app.exists(draft))
        app.run("tap #private_chat_reconcile")
        app.waitForText("已发送。")
        app.waitFor { app.exists(draft) }
        app.run("tap #private_chat_older")
        app.waitFor { app.exists(row("alice-1")) }
        assertFalse(app.exists(row("alice-11")))
    }

    @Test
    fun draftRulesThenASendWhoseReplyWasLostIsReconciled() {
        val app = aliceChatsWithBob()
        assertFalse(app.exists(hasTestTag("private_chat_send") and isEnabled()))
        app.run("type private_chat_draft " + "a".repeat(3_420))
        app.run("tap #private_chat_send")
        app.waitForText("消息不能为空，也不能超过长度上限。")
        app.run("clear private_chat_draft")
        // The service stores the message but holds its reply past the IM client's read timeout.
        System.setProperty("local.service.imSendReplyDelayMillis", "3000")
        try {
            app.run("type private_chat_draft 在吗")
            app.run("tap #private_chat_send")
            app.waitForTag("private_chat_reconcile")
            app.pause(3_500)
        } finally {
            System.clearProperty("local.service.imSendReplyDelayMillis")
        }
        // Still unconfirmed, and nothing new can be sent meanwhile.
        assertTrue(app.exists(hasTestTag("private_chat_reconcile")))
        assertFalse(app.exists(draft))
        app.run("tap #private_chat_reconcile")
        app.waitForText("已发送。")
        app.waitFor { app.exists(row("在吗")) && app.exists(draft) }
    }

    @Test
    fun withoutProductChatTheLocalChatShowsItsNotVerifiedNotice() {
        service.capabilities = MeetingClientCapabilities(true, true, true, false)
        val app = aliceChatsWithBob(ready = false)
        app.waitForText("本机私聊存储尚未通过校验")
        assertFalse(app.exists(draft))
    }

    private val draft = hasTestTag("private_chat_draft") and isEnabled()

    /** A message on the page (not the draft that holds the same text). */
    private fun row(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("chat_timeline"))

    /** alice and bob are contacts; alice signs in and opens the conversation with bob. */
    private fun aliceChatsWithBob(ready: Boolean = true) = AppDriver(compose).launch().apply {
        contacts(service, "100001", "100002")
        run("tap #consent_agree")
        signIn("100001")
        if (ready) openChat("u_bob") else openChat("u_bob", null)
    }

    /** Opens the conversation from the contact row and waits until [loaded] (a message can be written) holds. */
    private fun AppDriver.openChat(peer: String, loaded: (() -> Boolean)? = { exists(draft) }) {
        run("tap #shell_tab_contacts")
        waitForTag("contacts_row_$peer")
        run("tap #contacts_row_$peer")
        waitForTag("private_chat")
        if (loaded != null) waitFor(20_000, loaded)
    }

    /** The next user on this device: log out, then [next] signs in. */
    private fun AppDriver.switchTo(next: String) {
        run("back")
        run("tap #shell_tab_me")
        run("tap #me_logout")
        signIn(next)
    }

    /** Sends [text] and waits until it is on the page and the next can be written. */
    private fun AppDriver.say(text: String) {
        repeat(3) {
            waitFor(20_000) { exists(draft) }
            type("private_chat_draft", text)
            tap("#private_chat_send")
            // A ticket renewal between typing and sending empties the draft: then it goes again.
            if (runCatching { waitFor(15_000) { exists(row(text)) && exists(draft) } }.isSuccess) return
        }
        error("not sent: $text")
    }
}

/** Makes two accounts contacts through the service: one asks, the other accepts. */
internal fun contacts(service: LocalServiceRule, from: String, to: String) {
    val asking = service.signIn(from)
    val accepting = service.signIn(to)
    val endpoint = ServiceEndpoint.trustedHttps(service.origin)
    val sent = LocalSessionProtocol.exchange(
        endpoint, "/v1/contact-requests/operations/${UUID.randomUUID()}", "recipientId=${accepting.principalId}", asking.requestHeaders(),
    )
    LocalSessionProtocol.exchange(
        endpoint, "/v1/received/${sent!!.fields["requestId"]}/operations/${UUID.randomUUID()}", "action=ACCEPT", accepting.requestHeaders(),
    )
}
