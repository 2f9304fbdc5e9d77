/*
 * Drives a sign-in state machine for a Compose UI. Main-thread methods check the current snapshot,
 * bump an epoch token and run blocking sign-in work on one daemon worker thread, whose results are
 * posted back to the main looper and dropped if a newer token exists. Results move the snapshot
 * between login, password change, password-unknown recovery and business phases. A password-change
 * flow whose outcome is unknown becomes a fence that blocks further password logins until a
 * reconcile for the same principal yields a business session. Business sessions pass through the
 * handoff callback before being stored, saved and announced, and sessions that are replaced or
 * rejected are logged out off the main thread.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * handoff receives the new session and a completion callback that may be called from any thread,
 * since the result is reposted to the main looper before use.
 */
internal class AuthenticationViewModel @JvmOverloads constructor(
    private val handoff: (LocalRequestSession, (Boolean) -> Unit) -> Unit,
    private val onBusinessSuspended: () -> Unit = {},
    private val configuredEndpoint: ServiceEndpoint? = null,
    private val deploymentSupplied: Boolean = false,
    private val accountStorage: AccountSessionStorage? = null
) : ViewModel() {
    private val main = Handler(Looper.getMainLooper())

    // A single thread runs sign-in work, saves and logouts strictly in submission order; being a
    // daemon, it does not keep the process alive.
    private val worker =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "local-authentication").apply { isDaemon = true }
        }

    // Restoration starts as NOT_STARTED only when storage reports a saved account; otherwise it is
    // FINISHED, so restoreLogin returns without doing anything.
    private var snapshotState by mutableStateOf(
        AuthenticationSnapshot(
            restoration = if (accountStorage?.hasSavedAccount() == true) {
                AccountRestoration.NOT_STARTED
            } else {
                AccountRestoration.FINISHED
            }
        )
    )
    val snapshot: AuthenticationSnapshot
        get() = snapshotState

    // The password-change challenge currently shown; it may be the same object as fencedFlow.
    private var flow: PasswordChangeFlow? = null
    private var pendingHandoff: LocalRequestSession? = null
    private var businessSession: LocalRequestSession? = null
    private var businessAccepted: ((LocalRequestSession) -> Unit)? = null
    // The first flow seen with an unknown outcome, and its principal; while set, only reconcile
    // can make progress and a business session must match this principal.
    private var fencedFlow: PasswordChangeFlow? = null
    private var fencedPrincipal: String? = null
    // Incremented by each operation, backToLogin and close; any posted result carrying an older
    // value is discarded.
    private var epoch = 0L
    private var closed = false
    // A handoff pending while restoration was running when the model was cleared with the account
    // kept; completeHandoff then leaves it undisposed.
    private var preservedHandoff: LocalRequestSession? = null

    fun restoreLogin() {
        onMain()
        val storage = accountStorage ?: return
        val endpoint = configuredEndpoint ?: return
        // Runs only from the login phase when idle and restoration is NOT_STARTED or RETRY, so one
        // restore attempt runs at a time.
        if (closed || snapshot.busy ||
            snapshot.phase != AuthenticationPhase.LOGIN ||
            snapshot.restoration !in setOf(
                AccountRestoration.NOT_STARTED,
                AccountRestoration.RETRY
            )
        ) {
            return
        }
        val token = ++epoch
        val revision = storage.currentRevision()
        snapshotState = AuthenticationSnapshot(
            busy = true,
            restoration = AccountRestoration.RESTORING
        )
        worker.execute {
            // A failing load becomes null, which is treated as Denied and clears the saved
            // account.
            val encoded = runCatching { storage.load() }.getOrNull()
            val result = try {
                encoded?.let { LocalRequestSession.restoreAccount(endpoint, it) }
                    ?: SignInResult.Denied
            } catch (_: Exception) {
                // A throw has an unknown outcome, so the saved account is kept for a retry.
                SignInResult.Unknown()
            } finally {
                // Wipes the loaded record in place once it has been used, whether restoreAccount
                // returned or threw.
                encoded?.fill(0)
            }
            main.post {
                // A later operation, backToLogin or close has moved the epoch on, so this result
                // no longer applies.
                if (closed || epoch != token) {
                    return@post
                }
                if (result is SignInResult.Business) {
                    acceptBusiness(token, null, result.session)
                } else if (result is SignInResult.Unknown) {
                    snapshotState = AuthenticationSnapshot(
                        restoration = AccountRestoration.RETRY
                    )
                } else {
                    // Any result other than Business or Unknown discards the saved record, passing
                    // the revision read before this attempt began.
                    storage.clear(revision)
                    snapshotState = AuthenticationSnapshot()
                }
            }
        }
    }

    fun setBusinessAcceptedListener(listener: (LocalRequestSession) -> Unit) {
        onMain()
        if (closed) {
            return
        }
        businessAccepted = listener
        // A listener set after a session was accepted is called with it at once, so a late
        // registration still sees the session.
        businessSession?.let { session ->
            try {
                listener(session)
            } catch (_: Exception) {
                // Listener failures are ignored.
            }
        }
    }

    fun invalidateBusiness(owner: LocalRequestSession) {
        onMain()
        // Identity comparison: only the session currently held may expire itself, so a call for an
        // older session is ignored.
        if (closed || businessSession !== owner) {
            return
        }
        backToLogin()
        // Set after backToLogin, which resets the snapshot, so the expiry flag survives the reset.
        snapshotState = snapshot.copy(
            sessionExpired = true
        )
    }

    fun login(endpoint: String, rawAccount: String) {
        onMain()
        if (closed || snapshot.busy || snapshot.phase != AuthenticationPhase.LOGIN) {
            return
        }
        // The whole account must be exactly six ASCII digits; "12345" or "1234567" is denied here
        // without any network call.
        if (!Regex("[0-9]{6}").matches(rawAccount)) {
            snapshotState = AuthenticationSnapshot(
                error = AuthenticationError.DENIED
            )
            return
        }
        execute(challenge = null) {
            // The configured endpoint wins over the typed one; with no configured endpoint but a
            // supplied deployment, the result is Unknown and no request is made.
            configuredEndpoint?.let {
                LocalRequestSession.signInAccount(it, rawAccount)
            } ?: if (deploymentSupplied) {
                SignInResult.Unknown()
            } else {
                LocalRequestSession.signInAccount(endpoint, rawAccount)
            }
        }
    }

    fun login(endpoint: String, rawAccount: String, rawPassword: String) {
        onMain()
        if (closed || snapshot.busy || snapshot.phase != AuthenticationPhase.LOGIN) {
            return
        }
        val fence = fencedFlow
        // While a fence exists, a password login is not attempted and the recovery screen for the
        // fenced flow is shown instead.
        if (fence != null) {
            flow = fence
            snapshotState = AuthenticationSnapshot(
                phase = AuthenticationPhase.PASSWORD_UNKNOWN,
                error = AuthenticationError.RECOVERY_REQUIRED
            )
            return
        }
        execute(challenge = null) {
            configuredEndpoint?.let {
                LocalRequestSession.signIn(it, rawAccount, rawPassword)
            } ?: if (deploymentSupplied) {
                SignInResult.Unknown()
            } else {
                LocalRequestSession.signIn(endpoint, rawAccount, rawPassword)
            }
        }
    }

    fun submit(currentPassword: String, newPassword: String, confirmation: String) {
        onMain()
        // Submitting is refused while fenced, because the fenced flow may already have changed the
        // password.
        if (closed || snapshot.busy || snapshot.phase != AuthenticationPhase.PASSWORD_CHANGE || fencedFlow != null) {
            return
        }
        val challenge = flow ?: return
        execute(challenge = challenge) {
            challenge.submit(currentPassword, newPassword, confirmation)
        }
    }

    fun reconcile(newPassword: String) {
        onMain()
        if (!closed && !snapshot.busy) {
            // Without a fence there is nothing to reconcile; the phase is switched to
            // PASSWORD_UNKNOWN before the work starts.
            val challenge = fencedFlow ?: return
            flow = challenge
            snapshotState = snapshot.copy(phase = AuthenticationPhase.PASSWORD_UNKNOWN)
            execute(challenge = challenge) {
                challenge.reconcile(newPassword)
            }
        }
    }

    fun backToLogin() {
        onMain()
        if (closed) return
        epoch += 1
        // Clears the saved account with no revision, unlike the restore path.
        accountStorage?.clear()
        closeChallenge(flow)
        // Closing the shown flow may fence it, and a fence always outlives the return to login.
        flow = fencedFlow
        val handoff = pendingHandoff
        pendingHandoff = null
        val business = businessSession
        businessSession = null
        suspendBusiness()
        if (handoff != null) dispose(handoff)
        // The handoff and business session can be the same object, so it is logged out only once.
        if (business !== handoff && business != null) dispose(business)
        snapshotState = AuthenticationSnapshot()
    }

    private fun execute(challenge: PasswordChangeFlow?, work: () -> SignInResult) {
        val operation = ++epoch
        // Clears any earlier error but keeps the phase, so the screen stays put while busy.
        snapshotState = snapshot.copy(busy = true, error = null)
        worker.execute {
            val result =
                try {
                    work()
                } catch (_: Exception) {
                    // A throw from a flow whose outcome is unknown becomes Unknown carrying that
                    // flow, so receive fences it; other throws count as Denied.
                    if (challenge?.hasUnknownOutcome == true) {
                        SignInResult.Unknown(challenge)
                    } else {
                        SignInResult.Denied
                    }
                }
            main.post { receive(operation, challenge, result) }
        }
    }

    private fun receive(
        token: Long,
        originatingFlow: PasswordChangeFlow?,
        result: SignInResult
    ) {
        onMain()
        // Fences are recorded before the stale check, so even a discarded result can still fence
        // its flow.
        if (result is SignInResult.Unknown) {
            rememberFence(result.flow)
        }
        rememberFence(originatingFlow)
        if (closed || token != epoch) {
            discard(result)
            return
        }
        when (result) {
            is SignInResult.Business ->
                acceptBusiness(token, originatingFlow, result.session)

            is SignInResult.ChangeRequired -> {
                // With a fence, a fresh challenge is closed and the fenced flow is shown again.
                if (fencedFlow != null) {
                    closeChallenge(result.flow)
                    flow = fencedFlow
                    snapshotState = unknownSnapshot()
                    return
                }
                // Replacing the shown flow closes the old one, which may fence it if its outcome
                // is unknown.
                if (flow !== result.flow) {
                    closeChallenge(flow)
                }
                flow = result.flow
                snapshotState = AuthenticationSnapshot(phase = AuthenticationPhase.PASSWORD_CHANGE)
            }

            is SignInResult.Unknown -> {
                if (fencedFlow != null) {
                    flow = fencedFlow
                    snapshotState = unknownSnapshot()
                } else {
                    snapshotState = AuthenticationSnapshot(error = AuthenticationError.UNAVAILABLE)
                }
            }

            SignInResult.Denied -> {
                snapshotState =
                    if (fencedFlow != null) {
                        unknownSnapshot()
                    } else {
                        AuthenticationSnapshot(
                            phase = if (flow == null) {
                                AuthenticationPhase.LOGIN
                            } else {
                                AuthenticationPhase.PASSWORD_CHANGE
                            },
                            error = AuthenticationError.DENIED
                        )
                    }
            }
        }
    }

    private fun acceptBusiness(
        token: Long,
        originatingFlow: PasswordChangeFlow?,
        session: LocalRequestSession
    ) {
        val expectedPrincipal = originatingFlow?.principalId
        val fence = fencedFlow
        // For example, a fence for principal "A" and a session for "B" gives fenceMismatch, so the
        // session is logged out; a fenced flow with a still-unknown outcome is rejected as well.
        val mismatched = expectedPrincipal != null && session.principalId != expectedPrincipal
        val fenceMismatch =
            fence != null && (
                session.principalId != fencedPrincipal ||
                    originatingFlow !== fence ||
                    fence.hasUnknownOutcome
                )
        if (mismatched || fenceMismatch) {
            dispose(session)
            snapshotState =
                if (fence != null) {
                    unknownSnapshot()
                } else {
                    AuthenticationSnapshot(
                        phase = AuthenticationPhase.PASSWORD_CHANGE,
                        error = AuthenticationError.UNAVAILABLE
                    )
                }
            return
        }
        // A matching session settles the fence, so it is closed and cleared before the handoff.
        fence?.let {
            closeChallenge(it)
            fencedFlow = null
            fencedPrincipal = null
        }
        closeChallenge(flow)
        flow = null
        pendingHandoff = session
        // The handoff owns the session until completion; a throw is handled at once as a rejection
        // with the same token.
        try {
            handoff(session) { accepted ->
                main.post { completeHandoff(token, session, accepted) }
            }
        } catch (_: Exception) {
            completeHandoff(token, session, accepted = false)
        }
    }

    private fun completeHandoff(token: Long, session: LocalRequestSession, accepted: Boolean) {
        onMain()
        // Stale completion: the session is logged out unless it is already the business session or
        // was preserved by close.
        if (closed || token != epoch || pendingHandoff !== session) {
            if (businessSession !== session && preservedHandoff !== session) {
                dispose(session)
            }
            return
        }
        pendingHandoff = null
        // A fence that appeared during the handoff makes the session unusable just as a rejection
        // does.
        if (!accepted || fencedFlow != null) {
            suspendBusiness()
            accountStorage?.clear()
            dispose(session)
            snapshotState =
                if (fencedFlow != null) {
                    unknownSnapshot()
                } else {
                    AuthenticationSnapshot(error = AuthenticationError.DENIED)
                }
            return
        }
        businessSession = session
        // The restoration record is saved on the worker with the revision read now; failures are
        // swallowed and the business phase is shown regardless.
        accountStorage?.let { storage ->
            val revision = storage.currentRevision()
            worker.execute {
                runCatching {
                    session.withAccountRestorationRecord { encoded ->
                        storage.save(encoded, revision)
                    }
                }
            }
        }
        snapshotState = AuthenticationSnapshot(phase = AuthenticationPhase.BUSINESS)
        try {
            businessAccepted?.invoke(session)
        } catch (_: Exception) {
            // Listener failures are ignored.
        }
    }

    private fun rememberFence(candidate: PasswordChangeFlow?) {
        // Only the first unknown-outcome flow becomes the fence; later ones never replace it.
        if (candidate?.hasUnknownOutcome == true && fencedFlow == null) {
            fencedFlow = candidate
            fencedPrincipal = candidate.principalId
        }
    }

    private fun closeChallenge(candidate: PasswordChangeFlow?) {
        if (candidate == null) return
        // Closing can leave the outcome unknown, so fencing is checked after close.
        candidate.close()
        rememberFence(candidate)
    }

    private fun discard(result: SignInResult) {
        when (result) {
            is SignInResult.Business -> dispose(result.session)
            is SignInResult.ChangeRequired -> {
                // The flow being shown is left open; only flows the screen does not use are
                // closed.
                if (result.flow !== flow) {
                    closeChallenge(result.flow)
                }
            }

            is SignInResult.Unknown -> {
                if (result.flow !== flow) {
                    closeChallenge(result.flow)
                }
            }

            SignInResult.Denied -> Unit
        }
    }

    private fun unknownSnapshot(): AuthenticationSnapshot =
        AuthenticationSnapshot(
            phase = AuthenticationPhase.PASSWORD_UNKNOWN,
            error = AuthenticationError.RECOVERY_REQUIRED
        )

    private fun suspendBusiness() {
        try {
            onBusinessSuspended()
        } catch (_: Exception) {
        }
    }

    private fun dispose(session: LocalRequestSession) {
        // Logout runs off the main thread and its failures are ignored.
        val cleanup = Runnable {
            try {
                session.logout()
            } catch (_: Exception) {
            }
        }
        try {
            worker.execute(cleanup)
        } catch (_: RejectedExecutionException) {
            Thread(cleanup, "local-authentication-cleanup").apply {
                isDaemon = true
            }.start()
        }
    }

    fun close() {
        close(keepSavedAccount = false)
    }

    private fun close(keepSavedAccount: Boolean) {
        onMain()
        if (closed) return
        closed = true
        epoch += 1
        businessAccepted = null
        closeChallenge(flow)
        if (fencedFlow !== flow) {
            closeChallenge(fencedFlow)
        }
        val handoff = pendingHandoff
        pendingHandoff = null
        val business = businessSession
        businessSession = null
        // A handoff started by restoration is kept alive when the account is kept, rather than
        // logged out.
        if (keepSavedAccount && snapshot.restoration == AccountRestoration.RESTORING) {
            preservedHandoff = handoff
        }
        if (!keepSavedAccount) {
            accountStorage?.clear()
        }
        suspendBusiness()
        if (handoff !== preservedHandoff && handoff != null) dispose(handoff)
        // Keeping the saved account also keeps the business session from being logged out.
        if (!keepSavedAccount && business !== handoff && business != null) dispose(business)
        snapshotState = AuthenticationSnapshot()
        // Shutdown still runs logouts that are already queued, but rejects new tasks.
        worker.shutdown()
    }

    override fun onCleared() {
        // When storage exists, clearing the view model keeps the saved account, while close()
        // drops it.
        close(keepSavedAccount = accountStorage != null)
    }

    private fun onMain() {
        // Throws IllegalStateException on any other thread, which keeps all mutable fields
        // confined to the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
    }
}
