/*
 * Drives LocalPrivateChatClient directly against a LocalService started for each test instance,
 * with alice and bob made contacts in init before any test runs. Each test builds clients from the
 * signed-in sessions and checks prepare, send, receipt and message paging by the proofs and pages
 * the service returns.
 */
package local.meeting.nativecheck

import java.io.File
import local.meeting.service.LocalService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The local chat's wire rules against the local service, which no screen reaches: the local chat
 * shows its not-verified notice before any send (PrivateChatJobsTest).
 */
@RunWith(RobolectricTestRunner::class)
class PrivateChatServiceTest {
    private val service = LocalService.start(0, 0, File(System.getProperty("local.service.keystore")))
    private val origin = "https://localhost:${service.httpsPort}"
    private val endpoint = ServiceEndpoint.trustedHttps(origin)
    /**
     * Milliseconds from System.nanoTime, which never steps back, for the clients' timing.
     */
    private val clock = ChatMonotonicClock { System.nanoTime() / 1_000_000 }
    private val alice = signIn("100001")
    private val bob = signIn("100002")

    /**
     * Runs after the property initializers above, so endpoint, alice and bob already exist. The
     * fixed operation ids op1 and op2 can repeat because each test instance starts its own service
     * and stops it in stop().
     */
    init {
        // Chat is only between contacts: alice asks, bob accepts.
        val sent = LocalSessionProtocol.exchange(endpoint, "/v1/contact-requests/operations/op1", "recipientId=u_bob", alice.requestHeaders())
        LocalSessionProtocol.exchange(endpoint, "/v1/received/${sent!!.fields["requestId"]}/operations/op2", "action=ACCEPT", bob.requestHeaders())
    }

    @After
    fun stop() = service.stop()

    private fun signIn(account: String) = (LocalRequestSession.signInAccount(endpoint, account) as SignInResult.Business).session

    @Test
    fun localChatSendsOncePerOperationAndPagesBackFromTheNewest() {
        val client = LocalPrivateChatClient(alice, clock)
        // Account 100003 is no contact of alice, so the service refuses the prepare and the client
        // answers Denied.
        assertEquals(ChatPrepareResult.Denied, LocalPrivateChatClient(signIn("100003"), clock).prepare("u_alice", exactChatTextHash("x")))
        // Texts near the size limit need a page each under the 4 KiB reply cap.
        val texts = listOf("é", "è", "ê").map { it.repeat(569) }
        val ids = texts.map { text ->
            val ticket = (client.prepare("u_bob", exactChatTextHash(text)) as ChatPrepareResult.Ready).ticket
            val first = (client.send(ChatOperation(ticket, text)) as ChatSendResult.Proof).proof
            // A repeated send under one ticket finds the message already stored for that operation
            // and proves the same id instead of storing a second one.
            assertEquals(first.messageId, ((client.send(ChatOperation(ticket, text)) as ChatSendResult.Proof).proof.messageId))
            assertEquals(first.messageId, (client.receipt(ticket) as ChatSendResult.Proof).proof.messageId)
            first.messageId
        }
        val unsent = (client.prepare("u_bob", exactChatTextHash("later")) as ChatPrepareResult.Ready).ticket
        // Prepared but never sent, and not yet past its seven-day expiry, so the receipt has no
        // message to prove.
        assertEquals(ChatProofOutcome.UNOBSERVED, (client.receipt(unsent) as ChatSendResult.Proof).proof.outcome)
        val reader = LocalPrivateChatClient(bob, clock)
        val pages = generateSequence((reader.load("u_alice", null) as ChatLoadResult.Page).page) { page ->
            page.nextCursor?.let { (reader.load("u_alice", it) as ChatLoadResult.Page).page }
        }.map { page -> page.messages.map { it.messageId } }.toList()
        // Each page takes the newest messages below the cursor, and the cursor is the first row's
        // sequence. One message per page therefore gives sequences 3, 2, 1, newest first.
        assertEquals(listOf(listOf(ids[2]), listOf(ids[1]), listOf(ids[0])), pages)
    }
}
