package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.UUID
import java.util.concurrent.Executors
import meeting.contacts.search.ContactsOwner
import meeting.contacts.search.LookupAttempt
import meeting.contacts.search.LookupResult
import meeting.contacts.search.QueryCandidate
import meeting.contacts.search.QuerySession

/**
 * The contact list, the add-contact search and one friend-request attempt. State changes only on
 * the main thread; client calls run on the single worker and post back, and each reply carries the
 * epoch it started under, so a reply from before a suspend or re-attach is dropped. An attempt whose
 * outcome is unknown outlives a suspend, and until a receipt settles it only the same principal on
 * the same service may attach.
 */
class ContactsViewModel : ViewModel() {
    var snapshot by mutableStateOf(ContactsSnapshot())
        private set

    /** Six-digit accounts of the listed contacts, provided to the rows as LocalDisplayAccounts. */
    var displayAccounts by mutableStateOf(emptyMap<String, String>())
        private set

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-contacts").apply { isDaemon = true }
    }
    private val owner = ContactsOwner()
    private var session: LocalRequestSession? = null
    private var search: QuerySession? = null
    private var attempt: ContactAttemptSnapshot? = null
    // The context an unresolved attempt was sent in; a receipt is only meaningful there.
    private var retainedClient: LocalContactsClient? = null
    private var epoch = 0L
    private var read = 0L
    private var closed = false

    private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper())

    fun canAttach(session: LocalRequestSession): Boolean {
        val candidate = LocalContactsClient(session)
        return !closed && candidate.isUsable() && retainedClient?.sameContext(candidate) != false
    }

    fun attachAuthenticated(session: LocalRequestSession) {
        onMain()
        check(canAttach(session))
        suspendAuthenticatedSession()
        this.session = session
        snapshot = ContactsSnapshot(
            principalId = session.principalId,
            loginAccount = session.loginAccount,
            attempt = attempt,
        )
        reload()
    }

    fun suspendAuthenticatedSession() {
        onMain()
        epoch += 1
        // A send still in flight may have reached the service, so it becomes UNKNOWN and waits for
        // a receipt; a settled attempt is dropped.
        attempt = attempt
            ?.takeIf { it.phase == ContactAttemptPhase.PROCESSING || it.phase == ContactAttemptPhase.UNKNOWN }
            ?.copy(phase = ContactAttemptPhase.UNKNOWN, querying = false)
        if (attempt == null) retainedClient = null
        session = null
        search?.let(owner::closeSearch)
        search = null
        displayAccounts = emptyMap()
        snapshot = ContactsSnapshot()
    }

    fun reload() = load(null)

    fun nextPage() {
        snapshot.nextCursor?.let(::load)
    }

    private fun load(after: String?) {
        onMain()
        val requested = session ?: return
        // A follow-up page continues only the listing that is shown and complete.
        if (closed || (after != null && (snapshot.phase != ContactsPhase.READY || after != snapshot.nextCursor))) return
        val request = ++read
        val started = epoch
        snapshot = snapshot.copy(
            phase = ContactsPhase.LOADING,
            contactIds = if (after == null) emptyList() else snapshot.contactIds,
            nextCursor = null,
        )
        worker.execute {
            val result = LocalContactsClient(requested).load(after)
            val ids = (result as? ContactsResult.Page)?.page?.contactIds.orEmpty()
            // Principal ids are not shown; their accounts label the rows when the service has them.
            val accounts = if (ids.isEmpty()) null else DisplayAccountsClient(requested).load(ids)
            main.post {
                if (closed || started != epoch || request != read) return@post
                snapshot = if (result is ContactsResult.Page && result.page.principalId == requested.principalId) {
                    snapshot.copy(
                        phase = ContactsPhase.READY,
                        contactIds = snapshot.contactIds + ids,
                        nextCursor = result.page.nextCursor,
                    )
                } else {
                    snapshot.copy(phase = ContactsPhase.FAILED)
                }
                accounts?.let { displayAccounts = displayAccounts + it }
            }
        }
    }

    fun openAdding() {
        onMain()
        if (session == null || search != null) return
        val opened = owner.openSearch() ?: return
        search = opened
        snapshot = snapshot.copy(adding = true, recipient = "", invalidInput = false, lookup = opened.snapshot(), lookupResult = null)
    }

    fun closeAdding() {
        onMain()
        search?.let(owner::closeSearch)
        search = null
        val idle = ContactsSnapshot()
        snapshot = snapshot.copy(adding = false, recipient = "", invalidInput = false, lookup = idle.lookup, lookupResult = null)
    }

    fun editRecipient(raw: String) {
        onMain()
        val current = search ?: return
        if (current.edit(raw)) {
            snapshot = snapshot.copy(recipient = raw, invalidInput = false, lookup = current.snapshot(), lookupResult = null)
        }
    }

    fun lookup() {
        onMain()
        val current = search ?: return
        val input = current.snapshot().input
        // Text the client would refuse to send is flagged here rather than failing as unavailable;
        // blank text is the query session's to refuse.
        if (input.isNotBlank() && (!LocalSessionProtocol.wellFormed(input) || '\u0000' in input ||
                input.toByteArray(Charsets.UTF_8).size > 128)
        ) {
            snapshot = snapshot.copy(invalidInput = true)
            return
        }
        issue(current, current.query())
    }

    fun retryLookup() {
        onMain()
        search?.let { issue(it, it.retryQuery()) }
    }

    private fun issue(current: QuerySession, lookup: LookupAttempt?) {
        snapshot = snapshot.copy(lookup = current.snapshot(), lookupResult = null, invalidInput = false)
        val requested = session ?: return
        if (lookup == null) return
        val started = epoch
        worker.execute {
            val result = LocalContactsClient(requested).lookup(lookup.input)
            main.post {
                if (closed || started != epoch || search !== current) return@post
                // The query session ignores a result for text that was edited meanwhile.
                val owned = when (result) {
                    is ContactLookupResult.Found -> current.completed(
                        lookup,
                        LookupResult.Found(QueryCandidate(result.contact.targetId, result.contact.canRequest)),
                    )
                    ContactLookupResult.NotFound -> current.completed(lookup, LookupResult.NotFound)
                    ContactLookupResult.Unavailable -> current.failed(lookup)
                }
                if (owned) {
                    snapshot = snapshot.copy(lookup = current.snapshot(), lookupResult = (result as? ContactLookupResult.Found)?.contact)
                }
            }
        }
    }

    /** Sends a friend request to the requestable account found for the current text. */
    fun send() {
        onMain()
        val requested = session ?: return
        val current = search ?: return
        val selection = current.selection() ?: return
        // One attempt at a time: a settled one is reset first, an unknown one reconciled.
        if (closed || attempt != null || !current.isCurrentSelection(selection)) return
        retainedClient = LocalContactsClient(requested)
        exchange(
            requested,
            ContactAttemptSnapshot(
                requested.principalId,
                selection.targetId,
                UUID.randomUUID().toString(),
                ContactAttemptPhase.PROCESSING,
            ),
            receipt = false,
        )
    }

    /** Asks the service for the receipt of an attempt whose outcome is unknown. */
    fun reconcile() {
        onMain()
        val requested = session ?: return
        val current = attempt?.takeIf { it.phase == ContactAttemptPhase.UNKNOWN && !it.querying } ?: return
        if (!closed) exchange(requested, current.copy(querying = true), receipt = true)
    }

    private fun exchange(requested: LocalRequestSession, next: ContactAttemptSnapshot, receipt: Boolean) {
        val started = epoch
        publishAttempt(next)
        worker.execute {
            val client = LocalContactsClient(requested)
            val result = if (receipt) client.receipt(next.recipientId, next.operationId)
            else client.send(next.recipientId, next.operationId)
            main.post {
                if (closed || started != epoch || attempt != next) return@post
                val phase = when ((result as? ContactSendResult.Proof)?.proof?.outcome) {
                    ContactSendOutcome.SENT -> ContactAttemptPhase.SENT
                    ContactSendOutcome.DENIED, ContactSendOutcome.INVALID -> ContactAttemptPhase.DENIED
                    // An unobserved, unreadable or refused reply proves nothing either way.
                    ContactSendOutcome.UNOBSERVED, null -> ContactAttemptPhase.UNKNOWN
                }
                if (phase != ContactAttemptPhase.UNKNOWN) retainedClient = null
                publishAttempt(next.copy(phase = phase, querying = false))
            }
        }
    }

    /** Clears a SENT or DENIED attempt; an unknown one stays until a receipt settles it. */
    fun resetTerminal() {
        onMain()
        val current = attempt ?: return
        if (current.querying || (current.phase != ContactAttemptPhase.SENT && current.phase != ContactAttemptPhase.DENIED)) return
        publishAttempt(null)
    }

    private fun publishAttempt(next: ContactAttemptSnapshot?) {
        attempt = next
        snapshot = snapshot.copy(attempt = next)
    }

    override fun onCleared() {
        closed = true
        epoch += 1
        owner.close()
        // Results still posted are dropped because closed is set.
        worker.shutdownNow()
    }
}
