package local.meeting.nativecheck

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.util.UUID
import local.meeting.service.LocalService
import meeting.contacts.RequestAction
import meeting.contacts.RequestPhase
import meeting.contacts.search.AndroidBContextOwner
import meeting.contacts.search.QueryPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Friend requests, contacts and account safety: the real view models against the local service. */
@RunWith(RobolectricTestRunner::class)
class RequestsContactsSafetyTest {
    @get:Rule val compose = createComposeRule()
    private val service = LocalService.start(0, 0, File("../stubs/local-service/target/localhost-keystore.p12"))
    private val endpoint = "http://127.0.0.1:${service.httpPort}"

    @After fun stop() = service.stop()

    private fun signIn(account: String) =
        (LocalRequestSession.signInAccount(endpoint, account) as SignInResult.Business).session

    /** Runs the main looper until [done]; worker replies arrive there as posted messages. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The request models as the app's startup wiring makes them, attached for [session]. */
    private fun pendingFor(session: LocalRequestSession): Pair<PendingRequestsViewModel, RequestViewModel> {
        val owner = AndroidBContextOwner()
        val requests = RequestViewModel(owner, owner.receivedRequest("unbound-release-request")!!, { _, complete ->
            complete(RequestResult.DefinitiveNoEffect)
        }).also(RequestViewModel::suspendAuthenticatedSession)
        val pending = PendingRequestsViewModel(requests)
        var attached: Boolean? = null
        pending.attachAuthenticated(session) { attached = it }
        assertEquals(true, attached)
        until { pending.snapshot.phase == PendingRequestsPhase.READY }
        return pending to requests
    }

    private fun open(pending: PendingRequestsViewModel, sender: String): String {
        val id = pending.snapshot.rows.single { it.senderId == sender }.requestId
        pending.select(id)
        until { pending.snapshot.phase == PendingRequestsPhase.DETAIL }
        return id
    }

    private fun contactsOf(session: LocalRequestSession) = ContactsViewModel().apply {
        attachAuthenticated(session)
        until { snapshot.phase == ContactsPhase.READY }
    }

    @Test
    fun foundAccountIsRequestedAcceptedOrRejectedThenBlockedAndReported() {
        val alice = signIn("100001")
        val bob = signIn("100002")
        val contacts = contactsOf(alice)
        val safety = AccountSafetyViewModel().apply { attach(alice) }
        compose.setContent { ContactsScreen(contacts, safety, MeetingInvitationsSnapshot(), {}, {}) }
        compose.onNodeWithTag("contacts_empty").assertExists()
        compose.onNodeWithTag("contacts_add").performClick()
        // Blank text is refused by the query session, unsendable text by the client's rules.
        compose.onNodeWithTag("contacts_lookup").performClick()
        assertEquals(QueryPhase.EMPTY_SUBMITTED, contacts.snapshot.lookup.phase)
        contacts.editRecipient("\uD800")
        contacts.lookup()
        assertTrue(contacts.snapshot.invalidInput)
        assertEquals(QueryPhase.IDLE, contacts.snapshot.lookup.phase)
        compose.onNodeWithTag("contacts_lookup_input").performTextReplacement("100002")
        compose.onNodeWithTag("contacts_lookup").performClick()
        until { contacts.snapshot.lookup.phase == QueryPhase.FOUND }
        assertEquals("u_bob", contacts.snapshot.lookupResult?.targetId)
        compose.onNodeWithTag("contacts_send").performClick()
        until { contacts.snapshot.attempt?.phase == ContactAttemptPhase.SENT }
        compose.onNodeWithTag("contacts_reset").performClick()
        assertEquals(null, contacts.snapshot.attempt)
        compose.onNodeWithTag("contacts_add_close").performClick()
        LocalContactsClient(signIn("100003")).send("u_bob", UUID.randomUUID().toString())

        val (pending, requests) = pendingFor(bob)
        open(pending, "u_alice")
        requests.choose(RequestAction.ACCEPT)
        until { requests.snapshot.phase == RequestPhase.COMPLETED }
        pending.backToList()
        until { pending.snapshot.phase == PendingRequestsPhase.READY }
        open(pending, "u_carol")
        requests.choose(RequestAction.REJECT)
        until { requests.snapshot.phase == RequestPhase.COMPLETED }
        pending.backToList()
        until { pending.snapshot.phase == PendingRequestsPhase.READY && pending.snapshot.rows.isEmpty() }
        assertEquals(listOf("u_alice"), contactsOf(bob).snapshot.contactIds)
        contacts.reload()
        until { contacts.snapshot.phase == ContactsPhase.READY }
        assertEquals(listOf("u_bob"), contacts.snapshot.contactIds)

        // The row shows the account, and blocking through its actions makes the peer unreachable.
        compose.onNodeWithTag("contacts_row_u_bob").assertTextContains("100002")
        compose.onNodeWithTag("safety_peer_actions").performClick()
        compose.onNodeWithTag("safety_toggle_block").performClick()
        compose.onNodeWithTag("safety_confirm").performClick()
        until { safety.isBlocked("u_bob") }
        compose.onNodeWithText("已屏蔽").assertExists()
        compose.onNodeWithTag("contacts_row_u_bob").assertIsNotEnabled()
        safety.setBlocked("u_bob", false)
        until { !safety.snapshot.busy }
        assertTrue(safety.canCommunicate("u_bob"))

        var result: SafetySubmissionResult? = null
        safety.submit("u_bob", SafetyCategory.HARASSMENT, "骚扰信息") { result = it }
        until { result != null }
        val receipt = (result as SafetySubmissionResult.Received).receipt
        assertTrue(safety.snapshot.pendingReports.isEmpty())
        safety.detach()
        safety.attach(alice)
        until { safety.snapshot.ready }
        assertEquals(listOf(receipt), safety.snapshot.receipts)
    }

    @Test
    fun unknownChoiceResumesOnlyForItsOwnerThenIsReconciledAndRetried() {
        val alice = signIn("100001")
        val bob = signIn("100002")
        LocalContactsClient(alice).send("u_bob", UUID.randomUUID().toString())
        val (pending, requests) = pendingFor(bob)
        val id = open(pending, "u_alice")
        // A process-wide cookie handler makes the local transport refuse to send: nothing reaches
        // the service, but the client cannot know that.
        CookieHandler.setDefault(CookieManager())
        try {
            requests.choose(RequestAction.ACCEPT)
            until { requests.snapshot.phase == RequestPhase.OUTCOME_UNKNOWN }
        } finally {
            CookieHandler.setDefault(null)
        }
        assertEquals(id, requests.retainedRequestId)
        pending.suspendAuthenticatedSession()
        var attached: Boolean? = null
        pending.attachAuthenticated(alice) { attached = it }
        assertEquals(false, attached)
        pending.attachAuthenticated(bob) { attached = it }
        assertEquals(true, attached)
        assertEquals(PendingRequestsPhase.DETAIL, pending.snapshot.phase)
        // The receipt tombstones the unsent operation, so the choice failed and may be retried.
        requests.reconcileLocalTest()
        until { requests.snapshot.phase == RequestPhase.FAILED }
        requests.retry()
        until { requests.snapshot.phase == RequestPhase.COMPLETED }
        assertEquals(null, requests.retainedRequestId)
        assertEquals(listOf("u_bob"), contactsOf(alice).snapshot.contactIds)
    }
}
