/*
 * Holds the UI state for one friend-request row and ties it to an optional authenticated local
 * HTTP session. User actions go through RequestRowBinding, whose transport records each attempt
 * and hands send results back on the main thread, but only while the model is open. The
 * authenticated entry points (attach, select, resume, connectLocalTest) can swap in a fresh
 * ContactsOwner, binding and LocalReceivedRequestTransport after an asynchronous loadPending
 * check. connectionEpoch and the connecting flag make stale callbacks drop their results. Sessions
 * are either owned, and logged out in the background when replaced, suspended or cleared, or
 * borrowed and left for the caller to end.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors
import meeting.contacts.FriendRequestOperation
import meeting.contacts.RequestAction
import meeting.contacts.RequestAttempt
import meeting.contacts.RequestPhase
import meeting.contacts.RequestSnapshot
import meeting.contacts.ResolvedOutcome
import meeting.contacts.search.ContactsOwner

class RequestViewModel(
    private var owner: ContactsOwner,
    operation: FriendRequestOperation,
    transport: RequestTransport,
    private val onLocalClosed: () -> Unit = {},
) : ViewModel() {
    // OWNED sessions are logged out by this model when replaced, suspended or cleared; BORROWED
    // ones never are.
    private enum class SessionDisposition {
        OWNED,
        BORROWED,
    }

    var snapshot by mutableStateOf(operation.snapshot())
        private set

    var localHttpConnected by mutableStateOf(false)
        private set

    var connecting by mutableStateOf(false)
        private set

    var connectedPrincipalId by mutableStateOf<String?>(null)
        private set

    // Non-null only after a send has recorded originalAttempt, and only while the model is open
    // and the request has not reached COMPLETED.
    val retainedRequestId: String?
        get() = if (!closed && snapshot.phase != RequestPhase.COMPLETED) originalAttempt?.requestId else null

    private var binding = newBinding(operation, transport)
    private var session: LocalRequestSession? = null
    private var http: LocalReceivedRequestTransport? = null
    private var originalAttempt: RequestAttempt? = null
    private var ownerPrincipalId: String? = null
    private var querying = false
    private val main = Handler(Looper.getMainLooper())
    // A single daemon thread, so logins from connectLocalTest run one at a time, off the main
    // thread, and do not keep the process alive.
    private val connector = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-session-connect").apply { isDaemon = true }
    }
    private var closed = false
    private var businessSuspended = false
    // Bumped to invalidate callbacks of connections started earlier.
    private var connectionEpoch = 0L
    // Adapter from selectAuthenticatedRequest whose loadPending has not answered yet, kept so
    // suspend or onCleared can close it before the callback runs.
    private var pendingBorrowedAdapter: LocalReceivedRequestTransport? = null
    private var sessionDisposition = SessionDisposition.OWNED

    // The transport lambda stores each attempt in originalAttempt before sending, and that value
    // later gates attach, resume and reconcile. A result is passed to complete directly when
    // already on the main looper and posted there otherwise. Either way it is dropped once the
    // model is closed.
    private fun newBinding(
        operation: FriendRequestOperation,
        transport: RequestTransport,
    ) = RequestRowBinding(
        operation = operation,
        transport = { attempt, complete ->
            originalAttempt = attempt
            transport.send(attempt) { result ->
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (!closed) {
                        complete(result)
                    }
                } else {
                    main.post {
                        if (!closed) {
                            complete(result)
                        }
                    }
                }
            }
        },
        onChanged = { snapshot = it },
    )

    // Ignored while closed, connecting or suspended.
    fun choose(action: RequestAction) {
        if (!closed && !connecting && !businessSuspended) {
            binding.choose(action)
        }
    }

    fun retry() {
        if (!closed && !connecting && !businessSuspended) {
            binding.retry()
        }
    }

    // Outside resolves reach the binding only when the model is open and not connecting, and only
    // while no local adapter or owner principal exists. Once connected, outcomes come only through
    // reconcileLocalTest.
    fun resolve(attempt: RequestAttempt, outcome: ResolvedOutcome) {
        if (!closed && !connecting && (http != null || ownerPrincipalId != null)) return
        if (!closed && !connecting) binding.resolve(attempt, outcome)
    }

    // Returns NONE when nothing was sent or the request completed. It returns RESUMED only for
    // PROCESSING, OUTCOME_UNKNOWN or FAILED, and only when the login's principal matches the one
    // that attached and the adapter accepts the renewal. The login is installed as BORROWED, so
    // this model will not log it out.
    fun resumeAuthenticatedOwner(login: LocalRequestSession): OwnerResumeResult {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed || connecting) return OwnerResumeResult.REJECTED
        if (originalAttempt == null || snapshot.phase == RequestPhase.COMPLETED) {
            return OwnerResumeResult.NONE
        }
        // Without an adapter there is no session to renew.
        val adapter = http ?: return OwnerResumeResult.REJECTED
        if (
            snapshot.phase in setOf(
                RequestPhase.PROCESSING,
                RequestPhase.OUTCOME_UNKNOWN,
                RequestPhase.FAILED,
            ) &&
            ownerPrincipalId == login.principalId &&
            adapter.renewAuthenticatedSession(login)
        ) {
            installSession(login, SessionDisposition.BORROWED)
            return OwnerResumeResult.RESUMED
        }
        return OwnerResumeResult.REJECTED
    }

    // If an attempt is outstanding, only the same request id can be resumed. Otherwise, from
    // PENDING or COMPLETED, this loads the request with a borrowed login and replaces the owner,
    // binding and adapter.
    fun selectAuthenticatedRequest(
        login: LocalRequestSession,
        requestId: String,
        complete: (Boolean) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // The id must be 1 to 128 letters, digits, underscores or hyphens: "req_42" passes, "a b"
        // fails.
        if (closed || connecting || !Regex("[A-Za-z0-9_-]{1,128}").matches(requestId)) {
            complete(false)
            return
        }
        if (originalAttempt != null && snapshot.phase != RequestPhase.COMPLETED) {
            complete(
                snapshot.requestId == requestId &&
                    resumeAuthenticatedOwner(login) == OwnerResumeResult.RESUMED,
            )
            return
        }
        if (snapshot.phase !in setOf(RequestPhase.PENDING, RequestPhase.COMPLETED)) {
            complete(false)
            return
        }
        // The epoch is bumped before the async load, so any later connect, suspend or clear makes
        // this callback stale.
        val epoch = ++connectionEpoch
        connecting = true
        val adapter = LocalReceivedRequestTransport(
            session = login,
        )
        pendingBorrowedAdapter = adapter
        adapter.loadPending(requestId) { available ->
            main.post {
                // The identity check keeps a newer pending adapter from being cleared.
                if (pendingBorrowedAdapter === adapter) pendingBorrowedAdapter = null
                if (
                    closed ||
                    epoch != connectionEpoch ||
                    !available ||
                    (originalAttempt != null && snapshot.phase != RequestPhase.COMPLETED)
                ) {
                    // A stale callback must not clear the connecting flag that belongs to a newer
                    // connection.
                    if (epoch == connectionEpoch) connecting = false
                    adapter.close()
                    complete(false)
                    return@post
                }
                connecting = false
                val oldHttp = http
                // The old binding and owner are closed before new ones are built; the old adapter
                // is closed only after onLocalClosed.
                binding.close()
                owner.close()
                onLocalClosed()
                oldHttp?.close()
                owner = ContactsOwner()
                val operation = checkNotNull(owner.receivedRequest(requestId))
                // Clearing this means a request selected after COMPLETED starts with no
                // outstanding attempt.
                originalAttempt = null
                binding = newBinding(operation, adapter)
                snapshot = operation.snapshot()
                http = adapter
                ownerPrincipalId = login.principalId
                installSession(login, SessionDisposition.BORROWED)
                complete(true)
            }
        }
    }

    // The login is owned here, and every failure path logs it out through fail. With an
    // outstanding attempt, this only renews the existing adapter for the same principal and
    // request id. Otherwise it needs PENDING and loads the request the way select does.
    fun attachAuthenticated(
        login: LocalRequestSession,
        requestId: String,
        complete: (Boolean) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        fun fail() {
            logoutLater(login)
            complete(false)
        }
        if (closed || connecting || !Regex("[A-Za-z0-9_-]{1,128}").matches(requestId)) {
            fail()
            return
        }
        val adapter = http
        if (originalAttempt != null) {
            if (
                adapter == null ||
                ownerPrincipalId != login.principalId ||
                snapshot.requestId != requestId ||
                !adapter.renewAuthenticatedSession(login)
            ) {
                fail()
                return
            }
            installSession(login, SessionDisposition.OWNED)
            complete(true)
            return
        }
        if (snapshot.phase != RequestPhase.PENDING) {
            fail()
            return
        }
        val epoch = ++connectionEpoch
        connecting = true
        val next = LocalReceivedRequestTransport(
            session = login,
        )
        next.loadPending(requestId) { available ->
            main.post {
                // This also fails if an attempt was sent while the load was in flight.
                if (closed || epoch != connectionEpoch || !available || originalAttempt != null) {
                    if (epoch == connectionEpoch) connecting = false
                    // Closes the unused adapter and logs out the login it was given.
                    dispose(login, next)
                    complete(false)
                    return@post
                }
                connecting = false
                val oldHttp = http
                binding.close()
                owner.close()
                onLocalClosed()
                oldHttp?.close()
                owner = ContactsOwner()
                val operation = checkNotNull(owner.receivedRequest(requestId))
                binding = newBinding(operation, next)
                snapshot = operation.snapshot()
                http = next
                ownerPrincipalId = login.principalId
                installSession(login, SessionDisposition.OWNED)
                complete(true)
            }
        }
    }

    // Invalidates in-flight connections and blocks choose and retry. The adapter is suspended
    // rather than closed, so resumeAuthenticatedOwner can renew it later. An owned session is
    // logged out; a borrowed one is only dropped.
    fun suspendAuthenticatedSession() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        ++connectionEpoch
        connecting = false
        businessSuspended = true
        localHttpConnected = false
        connectedPrincipalId = null
        http?.suspendAuthenticatedSession()
        pendingBorrowedAdapter?.close()
        pendingBorrowedAdapter = null
        val oldSession = session
        session = null
        if (oldSession != null && sessionDisposition == SessionDisposition.OWNED) {
            logoutLater(oldSession)
        }
    }

    // Accepted only for a fresh PENDING request that has no connection. The login runs on the
    // connector thread, where any exception counts as failure. Control then returns to the main
    // thread through attachAuthenticated, which takes ownership of the new login.
    fun connectLocalTest(
        endpoint: String,
        rawAccount: String,
        rawPassword: String,
        requestId: String,
        complete: (Boolean) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (
            closed ||
            connecting ||
            localHttpConnected ||
            snapshot.phase != RequestPhase.PENDING ||
            originalAttempt != null ||
            !Regex("[A-Za-z0-9_-]{1,128}").matches(requestId)
        ) {
            complete(false)
            return
        }
        connecting = true
        val epoch = ++connectionEpoch
        connector.execute {
            val created = try {
                LocalRequestSession.login(endpoint, rawAccount, rawPassword)
            } catch (_: Exception) {
                null
            }
            // The connecting flag is reset only if the epoch is still current; complete is skipped
            // once the model is cleared.
            if (created == null) {
                main.post {
                    if (epoch == connectionEpoch) connecting = false
                    if (!closed) complete(false)
                }
                return@execute
            }
            main.post {
                // If the login was superseded or the model cleared meanwhile, the new session is
                // logged out and never installed.
                if (closed || epoch != connectionEpoch) {
                    logoutLater(created)
                    if (!closed) complete(false)
                } else {
                    // Cleared first because attachAuthenticated rejects any call while connecting.
                    connecting = false
                    attachAuthenticated(
                        login = created,
                        requestId = requestId,
                        complete = complete,
                    )
                }
            }
        }
    }

    // Asks the adapter for the outcome of the recorded attempt. It runs only when connected, not
    // suspended, in OUTCOME_UNKNOWN and with no query already running. A null outcome leaves the
    // state unchanged.
    fun reconcileLocalTest() {
        if (
            closed ||
            querying ||
            businessSuspended ||
            !localHttpConnected ||
            snapshot.phase != RequestPhase.OUTCOME_UNKNOWN
        ) {
            return
        }
        val attempt = originalAttempt ?: return
        val adapter = http ?: return
        querying = true
        adapter.reconcile(attempt) { outcome ->
            main.post {
                querying = false
                if (!closed && outcome != null) binding.resolve(attempt, outcome)
            }
        }
    }

    // Runs logout on its own daemon thread, so callers on the main looper return without waiting
    // for it.
    private fun logoutLater(login: LocalRequestSession) {
        Thread({ login.logout() }, "local-session-close").apply {
            isDaemon = true
            start()
        }
    }

    // Marks the model connected and lifts any suspension. The previous session is logged out only
    // if it was owned and is a different object, so installing the same login again keeps it
    // alive.
    private fun installSession(login: LocalRequestSession, disposition: SessionDisposition) {
        val previous = session
        val previousDisposition = sessionDisposition
        session = login
        sessionDisposition = disposition
        connectedPrincipalId = login.principalId
        localHttpConnected = true
        businessSuspended = false
        if (
            previous != null &&
            previous !== login &&
            previousDisposition == SessionDisposition.OWNED
        ) {
            logoutLater(previous)
        }
    }

    private fun dispose(login: LocalRequestSession, adapter: LocalReceivedRequestTransport) {
        adapter.close()
        logoutLater(login)
    }

    override fun onCleared() {
        // Set first, so results that were already posted see closed and are dropped.
        closed = true
        ++connectionEpoch
        binding.close()
        owner.close()
        onLocalClosed()
        val oldSession = session
        val oldHttp = http
        session = null
        http = null
        pendingBorrowedAdapter?.close()
        pendingBorrowedAdapter = null
        oldHttp?.close()
        if (sessionDisposition == SessionDisposition.OWNED && oldSession != null) {
            logoutLater(oldSession)
        }
        // A login still running is not interrupted; its posted callback sees closed and logs that
        // session out.
        connector.shutdown()
    }
}
