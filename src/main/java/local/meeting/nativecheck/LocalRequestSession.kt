/*
 * Holds a principal id and a cookie for requests to a ServiceEndpoint; instances come only from
 * the companion factories: password sign-in, account-only sign-in, guest meeting credentials, or
 * restoration from a saved record. Password sign-in checks password-change fences before and after
 * the login call and maps the login kind to a SignInResult. The volatile cookie is shared state:
 * requestHeaders reads it, while discardCookie and logout clear it, logout under a lock so only
 * one caller sends the logout request. requestHeaders and both sign-in paths refuse to run while a
 * default CookieHandler is installed.
 */
package local.meeting.nativecheck

import java.net.CookieHandler

class LocalRequestSession private constructor(
    internal val transport: ServiceEndpoint,
    val principalId: String,
    initialCookie: String?,
    val loginAccount: String? = null,
    private val guest: GuestMeetingCredential? = null,
) {
    internal val endpoint: String
        get() = transport.origin

    val serviceOrigin: String
        get() = transport.origin

    @Volatile private var cookie: String? = initialCookie

    /**
     * True only while a cookie is held and no process-wide CookieHandler is installed, so
     * installing one later makes the session stop counting as signed in even though the cookie
     * value remains.
     */
    internal val hasLiveCookie: Boolean
        get() = cookie != null && CookieHandler.getDefault() == null

    val guestMeetingId: String?
        get() = guest?.meetingId

    internal fun requestHeaders(): Map<String, String> {
        check(CookieHandler.getDefault() == null) {
            "shared cookie handler is unsupported for local sessions"
        }
        return LocalSessionProtocol.headers(cookie)
    }

    internal fun discardCookie() {
        cookie = null
    }

    /**
     * A live cookie grants access to any meeting, while a guest credential grants it only for its
     * own meeting id and only while canEnter holds.
     */
    fun hasMeetingAccess(meetingId: String): Boolean =
        hasLiveCookie || (guest?.meetingId == meetingId && guest.canEnter)

    /**
     * Returns null when there is no guest credential or it belongs to another meeting, so a
     * guest's headers are never handed out for a different meeting.
     */
    internal fun guestHeaders(meetingId: String, admitted: Boolean): Map<String, String>? =
        guest?.takeIf { it.meetingId == meetingId }?.headers(admitted)

    internal fun updateGuestStatus(status: GuestMeetingStatus): GuestMeetingStatus? =
        guest?.update(status)

    /**
     * A null from release() ends the call without any request; otherwise the leave request is sent
     * and any exception from the exchange is swallowed, so leaving never throws.
     */
    fun leaveGuestMeeting() {
        val active = guest ?: return
        val headers = active.release() ?: return
        runCatching {
            LocalSessionProtocol.exchange(
                transport,
                "/v1/guest-meetings/leave",
                LocalSessionProtocol.form(mapOf("meetingId" to active.meetingId)),
                headers,
            )
        }
    }

    /**
     * Builds "account\nprincipal\ncookie" bytes only for a secure, non-guest session whose login
     * account is exactly six digits; the buffer is zero-filled after protect returns or throws, so
     * protect must copy anything it keeps. restoreAccount parses this same layout.
     */
    fun withAccountRestorationRecord(protect: (ByteArray) -> Unit) {
        val account = loginAccount ?: return
        val live = cookie ?: return
        if (!transport.secure || guest != null || !sixDigitAccount.matches(account)) return
        val record = "$account\n$principalId\n$live".toByteArray(Charsets.UTF_8)
        try {
            protect(record)
        } finally {
            record.fill(0)
        }
    }

    companion object {
        @JvmStatic
        fun login(endpoint: String, rawAccount: String, rawPassword: String): LocalRequestSession? =
            (signIn(endpoint, rawAccount, rawPassword) as? SignInResult.Business)?.session

        @JvmStatic
        fun signIn(endpoint: String, rawAccount: String, rawPassword: String): SignInResult =
            signIn(ServiceEndpoint.diagnostic(endpoint), rawAccount, rawPassword)

        @JvmStatic
        fun signIn(
            endpoint: ServiceEndpoint,
            rawAccount: String,
            rawPassword: String,
        ): SignInResult {
            require(CookieHandler.getDefault() == null) {
                "shared cookie handler is unsupported for local sessions"
            }
            if (!LocalSessionProtocol.wellFormed(rawAccount) ||
                !LocalSessionProtocol.wellFormed(rawPassword)
            ) {
                return SignInResult.Denied
            }

            // The fence is checked on both sides of the login call, so a fence present before or
            // appearing during the request yields Unknown carrying that fence instead of a
            // session.
            PasswordChangeFences.find(endpoint, rawAccount)?.let { return SignInResult.Unknown(it) }
            val proof = LocalSessionProtocol.login(endpoint, rawAccount, rawPassword)
            PasswordChangeFences.find(endpoint, rawAccount)?.let { return SignInResult.Unknown(it) }
            return when (proof.kind) {
                LocalLoginKind.BUSINESS -> SignInResult.Business(
                    fromProof(endpoint, proof, rawAccount),
                )

                // checkNotNull throws IllegalStateException if a CHANGE_REQUIRED proof lacks a
                // principal id or cookie.
                LocalLoginKind.CHANGE_REQUIRED -> SignInResult.ChangeRequired(
                    PasswordChangeFlow(
                        endpoint,
                        rawAccount,
                        checkNotNull(proof.principalId),
                        checkNotNull(proof.cookie),
                    ),
                )

                LocalLoginKind.DENIED -> SignInResult.Denied
                LocalLoginKind.UNKNOWN -> SignInResult.Unknown()
            }
        }

        internal fun meetingGuest(
            endpoint: ServiceEndpoint,
            principal: String,
            credential: GuestMeetingCredential,
        ): LocalRequestSession =
            LocalRequestSession(endpoint, principal, null, guest = credential)

        /**
         * Rejects empty records, records of 1201 bytes or more, and any byte above 0x7F (negative
         * as a signed Byte), then requires exactly three newline-separated parts: a six-digit
         * account, a principal of 1 to 128 letters, digits, underscores or hyphens, and a cookie.
         */
        fun restoreAccount(endpoint: ServiceEndpoint, record: ByteArray): SignInResult {
            if (!endpoint.secure || record.isEmpty() || record.size >= 1_201 ||
                record.any { it < 0 }
            ) {
                return SignInResult.Denied
            }
            val parts = String(record, Charsets.US_ASCII).split('\n')
            if (parts.size != 3 ||
                !sixDigitAccount.matches(parts[0]) ||
                !Regex("[A-Za-z0-9_-]{1,128}").matches(parts[1])
            ) {
                return SignInResult.Denied
            }
            // The cookie is wrapped in a Set-Cookie line and passed through the login cookie
            // parser; unless it comes back unchanged, the record is denied before the server is
            // contacted.
            val verified = LocalSessionProtocol.loginCookie(
                listOf(
                    "${parts[2]}; Path=/; HttpOnly; SameSite=Strict; Secure",
                ),
                secure = true,
            )
            if (verified != parts[2]) return SignInResult.Denied
            // Any exception from the keepalive request becomes null, which ends as Unknown rather
            // than Denied.
            val response = try {
                LocalSessionProtocol.exchange(
                    endpoint,
                    "/v1/local-session/keepalive",
                    "",
                    LocalSessionProtocol.headers(verified),
                )
            } catch (e: Exception) {
                null
            }
            val current = mapOf("v" to "1", "scope" to "LOCAL_TEST")
            // Business only when keepalive answers 200 with no-store, sets no new cookie and
            // reports exactly SESSION_CURRENT; a no-store 403 with DENIED is Denied; anything
            // else, such as a 200 with extra fields, is Unknown.
            return when {
                response?.status == 200 && response.cacheControl == "no-store" &&
                    response.setCookies.isEmpty() &&
                    response.fields == current + ("outcome" to "SESSION_CURRENT") ->
                    SignInResult.Business(
                        LocalRequestSession(endpoint, parts[1], verified, parts[0]),
                    )
                response?.status == 403 && response.cacheControl == "no-store" &&
                    response.fields == current + ("outcome" to "DENIED") -> SignInResult.Denied
                else -> SignInResult.Unknown()
            }
        }

        private val sixDigitAccount = Regex("[0-9]{6}")

        @JvmStatic
        fun signInAccount(endpoint: String, rawAccount: String): SignInResult =
            signInAccount(ServiceEndpoint.diagnostic(endpoint), rawAccount)

        @JvmStatic
        fun signInAccount(endpoint: ServiceEndpoint, rawAccount: String): SignInResult {
            require(CookieHandler.getDefault() == null)
            val proof = LocalSessionProtocol.loginAccount(endpoint, rawAccount)
            return when (proof.kind) {
                LocalLoginKind.BUSINESS -> SignInResult.Business(
                    fromProof(endpoint, proof, rawAccount),
                )

                LocalLoginKind.DENIED -> SignInResult.Denied
                else -> SignInResult.Unknown()
            }
        }

        /**
         * Leaves loginAccount null, so a session built here never produces a restoration record.
         */
        internal fun fromProof(endpoint: String, proof: LocalLoginObservation): LocalRequestSession =
            fromProof(ServiceEndpoint.diagnostic(endpoint), proof)

        internal fun fromProof(
            endpoint: ServiceEndpoint,
            proof: LocalLoginObservation,
            loginAccount: String? = null,
        ): LocalRequestSession {
            // Throws unless the proof is BUSINESS; missing principal id or cookie also throw.
            check(proof.kind == LocalLoginKind.BUSINESS)
            return LocalRequestSession(
                transport = endpoint,
                principalId = checkNotNull(proof.principalId),
                initialCookie = checkNotNull(proof.cookie),
                loginAccount = loginAccount,
            )
        }
    }

    /**
     * The cookie is read and cleared under the lock, so concurrent callers send at most one logout
     * and the rest return false; it stays cleared even if the request fails. True only for a 200
     * reporting SIGNED_OUT.
     */
    fun logout(): Boolean {
        val current = synchronized(this) {
            val value = cookie ?: return false
            cookie = null
            value
        }
        return try {
            val response = LocalSessionProtocol.exchange(
                transport,
                "/v1/local-session/logout",
                "",
                LocalSessionProtocol.headers(current),
            )
            response?.status == 200 && response.fields == mapOf(
                "v" to "1", "scope" to "LOCAL_TEST", "outcome" to "SIGNED_OUT",
            )
        } catch (e: Exception) {
            false
        }
    }
}
