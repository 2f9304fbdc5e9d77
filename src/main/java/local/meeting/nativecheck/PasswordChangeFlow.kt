/*
 * Runs a password change for an account whose login reports that a change is required, and guards
 * against repeated or overlapping attempts. submit checks the inputs, logs in with the current
 * password, takes the account's fence in PasswordChangeFences, posts the new password and then
 * probes by logging in with it. reconcile repeats only the probe after an uncertain outcome. State
 * sits behind the instance lock, and each attempt takes an epoch token, so results that arrive
 * after close or after a newer attempt are dropped.
 */
package local.meeting.nativecheck

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

class PasswordChangeFlow(
    private val endpoint: ServiceEndpoint,
    val rawAccount: String,
    val principalId: String,
    initialCookie: String,
) {
    constructor(endpoint: String, rawAccount: String, principalId: String, initialCookie: String)
        : this(ServiceEndpoint.diagnostic(endpoint), rawAccount, principalId, initialCookie)

    /**
     * UNKNOWN means the post may have reached the server but no probe confirmed it, and RESOLVED
     * means the new password was confirmed.
     */
    private enum class Phase {
        READY,
        VALIDATING,
        SUBMITTING,
        UNKNOWN,
        RECONCILING,
        RESOLVED,
        CLOSED,
    }

    private var phase = Phase.READY
    private var cookie: String? = initialCookie
    private var closed = false

    // Bumped on every attempt and on close; work started under an older value is stale.
    private var epoch = 0L

    // Set once the password change request may have reached the server.
    private var postStarted = false

    /**
     * When true, callers should reconcile with the new password, because submitting again is
     * refused.
     */
    val hasUnknownOutcome: Boolean
        get() = synchronized(this) { postStarted && phase != Phase.RESOLVED }

    fun submit(currentPassword: String, newPassword: String, confirmation: String): SignInResult {
        val validInput = currentPassword.validPassword()
            && newPassword.validPassword()
            && confirmation == newPassword
            && newPassword != currentPassword
        if (!validInput) return SignInResult.Denied
        val token = synchronized(this) {
            when {
                // The checks run in this order, so a flow whose post has started reports itself
                // for reconcile even after close.
                phase == Phase.RESOLVED -> return SignInResult.Denied
                postStarted -> return SignInResult.Unknown(this)
                closed || phase != Phase.READY -> return SignInResult.Denied
            }
            phase = Phase.VALIDATING
            // The stored cookie is dropped, and the cookie from the login proof is used for the
            // post.
            cookie = null
            epoch += 1
            epoch
        }
        val proof = LocalSessionProtocol.login(endpoint, rawAccount, currentPassword)
        if (!live(token)) return SignInResult.Denied
        // Any other login result returns the flow to READY for another try, unless it was closed
        // or a newer attempt took over.
        if (proof.kind != LocalLoginKind.CHANGE_REQUIRED || proof.principalId != principalId || proof.cookie == null) {
            synchronized(this) { if (epoch == token && !closed) phase = Phase.READY }
            return if (proof.kind == LocalLoginKind.UNKNOWN) SignInResult.Unknown()
            else SignInResult.Denied
        }
        // Another flow owns this account or the fence table is full, so the caller gets the owner,
        // which may be null.
        if (!PasswordChangeFences.reserve(endpoint, rawAccount, this)) {
            synchronized(this) { if (epoch == token && !closed) phase = Phase.READY }
            return SignInResult.Unknown(PasswordChangeFences.find(endpoint, rawAccount))
        }
        val authorized = synchronized(this) {
            // This is checked again because close may have run during the login, and postStarted
            // is set before the request goes out.
            if (epoch != token || closed || phase != Phase.VALIDATING) {
                false
            } else {
                cookie = null
                phase = Phase.SUBMITTING
                postStarted = true
                true
            }
        }
        if (!authorized) {
            // No post will happen, so the fence taken above is released.
            PasswordChangeFences.resolved(endpoint, rawAccount, this)
            return SignInResult.Denied
        }
        // The response and any exception are ignored; probe settles the outcome by logging in with
        // the new password.
        try {
            LocalSessionProtocol.exchange(
                endpoint,
                "/v1/local-session/password",
                LocalSessionProtocol.form(mapOf("newPassword" to newPassword)),
                LocalSessionProtocol.headers(proof.cookie),
            )
        } catch (e: Exception) {
        }
        if (!live(token)) return SignInResult.Unknown(this)
        return probe(token, newPassword)
    }

    fun reconcile(newPassword: String): SignInResult {
        if (!newPassword.validPassword()) return SignInResult.Unknown(if (hasUnknownOutcome) this else null)
        val token = synchronized(this) {
            // reconcile only applies once a post has started and the outcome is still open.
            if (!postStarted || phase == Phase.RESOLVED) return SignInResult.Denied
            when (phase) {
                Phase.VALIDATING, Phase.SUBMITTING, Phase.RECONCILING ->
                    return SignInResult.Unknown(this)
                Phase.UNKNOWN, Phase.CLOSED -> Unit
                Phase.READY, Phase.RESOLVED -> Unit
            }
            // A closed flow is reopened here, because only a probe can settle a post that has
            // already started.
            closed = false
            phase = Phase.RECONCILING
            epoch += 1
            epoch
        }
        return probe(token, newPassword)
    }

    private fun probe(token: Long, newPassword: String): SignInResult {
        if (!live(token)) return SignInResult.Unknown(this)
        val proof = LocalSessionProtocol.login(endpoint, rawAccount, newPassword)
        // The probe succeeds only on a business login for the same principal; for example, a
        // different principalId leaves the flow UNKNOWN.
        if (proof.kind == LocalLoginKind.BUSINESS && proof.principalId == principalId) {
            val session = LocalRequestSession.fromProof(endpoint, proof, rawAccount)
            val accepted = synchronized(this) {
                if (epoch != token || closed) {
                    false
                } else {
                    cookie = null
                    phase = Phase.RESOLVED
                    true
                }
            }
            // The flow was closed or superseded during the login, so the new session's cookie is
            // discarded and the fence stays held.
            if (!accepted) {
                session.discardCookie()
                return SignInResult.Unknown(this)
            }
            PasswordChangeFences.resolved(endpoint, rawAccount, this)
            return SignInResult.Business(session)
        }
        synchronized(this) {
            if (epoch == token && phase != Phase.RESOLVED) {
                phase = Phase.UNKNOWN
            }
        }
        return SignInResult.Unknown(this)
    }

    private fun live(token: Long): Boolean = synchronized(this) { epoch == token && !closed }

    /**
     * Closing bumps the epoch so that in-flight work is discarded, and a started post keeps
     * UNKNOWN so it can still be reconciled.
     */
    fun close() {
        synchronized(this) {
            closed = true
            epoch += 1
            cookie = null
            phase = when {
                phase == Phase.RESOLVED -> Phase.RESOLVED
                postStarted -> Phase.UNKNOWN
                else -> Phase.CLOSED
            }
        }
    }

    /**
     * A valid password is non-empty, has no NUL and encodes to at most 1024 UTF-8 bytes; an
     * unpaired surrogate makes the encoder throw, so the check fails.
     */
    private fun String.validPassword(): Boolean {
        if (isEmpty() || contains('\u0000')) return false
        return try {
            StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(this))
                .remaining() <= 1024
        } catch (e: Exception) {
            false
        }
    }
}
