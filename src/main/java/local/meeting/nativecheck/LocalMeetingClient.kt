/*
 * Looks up a meeting locator over a local session and turns the server's reply into a
 * LocalMeetingResult. lookup checks the session cookie and the locator, exchanges a form over the
 * session transport, then checks the cookie again. A small three-field envelope lets 403 and 503
 * replies become Denied or NotConfigured. Any other reply must be a 200 with no Set-Cookie and
 * exactly the expected field set, and each number, identifier, title and mock credential in it is
 * checked before a LocalMeetingAuthorization is built. A failed check or an exception gives
 * Unavailable, or Denied once the cookie is no longer live.
 */
package local.meeting.nativecheck

internal class LocalMeetingClient(
    private val session: LocalRequestSession,
) {
    init {
        // Reads transport.root during construction, so if that getter throws, the client is never
        // built.
        session.transport.root
    }

    fun lookup(locator: String): LocalMeetingResult {
        if (!session.hasLiveCookie) return LocalMeetingResult.Denied
        if (!validLocator(locator)) return LocalMeetingResult.Unavailable
        return try {
            val response = LocalSessionProtocol.exchange(
                endpoint = session.transport,
                path = "/v1/meetings/lookup",
                body = LocalSessionProtocol.form(mapOf("locator" to locator)),
                headers = session.requestHeaders(),
            )
            // The cookie is checked again after the exchange, so a session that lost its cookie
            // during the call gets Denied even for a well-formed reply.
            if (!session.hasLiveCookie) return LocalMeetingResult.Denied
            if (response == null) return LocalMeetingResult.Unavailable
            val fields = response.fields
            // The envelope must have exactly these three keys. For example, status 403 with
            // outcome NO_ACCESS gives Denied, and 503 with NOT_CONFIGURED gives NotConfigured only
            // when no cookies were set. Anything else falls through to the success checks, which
            // reject it.
            if (
                fields.keys == setOf("v", "scope", "outcome") &&
                fields["v"] == "1" &&
                fields["scope"] == "LOCAL_TEST"
            ) {
                when {
                    response.status == 403 && fields["outcome"] in setOf("DENIED", "NO_ACCESS") ->
                        return LocalMeetingResult.Denied
                    response.status == 503 &&
                        fields["outcome"] == "NOT_CONFIGURED" &&
                        response.setCookies.isEmpty() ->
                        return LocalMeetingResult.NotConfigured
                }
            }
            if (response.status != 200 || response.setCookies.isNotEmpty()) {
                return LocalMeetingResult.Unavailable
            }
            // Accepts the base key set alone, or with lifecycleVersion added when that value is
            // null or "1".
            val lifecycleKnown = fields.keys == keys ||
                (
                    fields.keys == keys + "lifecycleVersion" &&
                        (
                            fields["lifecycleVersion"] == null ||
                                fields["lifecycleVersion"] == "1"
                            )
                    )
            if (
                !lifecycleKnown ||
                fields["v"] != "1" ||
                fields["scope"] != "LOCAL_TEST" ||
                fields["outcome"] != "SIMULATED_ALLOWED" ||
                fields["mode"] != "SIMULATED" ||
                fields["principalId"] != session.principalId ||
                fields["locator"] != locator
            ) return LocalMeetingResult.Unavailable
            // positive passes only 1 to 16 digits with a nonzero first digit, so "0", "-5" and
            // "007" fail. toIntOrNull then rejects values past Int.MAX_VALUE, such as
            // "3000000000".
            val sdkAppId = positive(fields["sdkAppId"])?.toIntOrNull()
                ?: return LocalMeetingResult.Unavailable
            val roomId = positive(fields["roomId"])?.toIntOrNull()
                ?: return LocalMeetingResult.Unavailable
            val issuedAt = positive(fields["issuedAtMillis"])?.toLongOrNull()
                ?: return LocalMeetingResult.Unavailable
            val expiresAt = positive(fields["expiresAtMillis"])?.toLongOrNull()
                ?: return LocalMeetingResult.Unavailable
            val now = System.currentTimeMillis()
            // issuedAt may not lie in the future, and expiresAt must be strictly later than now.
            // Both must be at most 2^53−1, and the lifetime must be 1 to 60000 ms. For example,
            // issued 1000 and expires 61000 passes, but expires 61001 fails.
            if (
                sdkAppId <= 0 ||
                roomId <= 0 ||
                issuedAt > now ||
                expiresAt <= now ||
                issuedAt > 9007199254740991L ||
                expiresAt > 9007199254740991L ||
                expiresAt - issuedAt !in 1L until 60001L
            ) return LocalMeetingResult.Unavailable
            // The key-set check guarantees these keys exist. A null value would throw here and end
            // in the catch.
            val meetingId = fields["meetingId"]!!
            val mediaUserId = fields["mediaUserId"]!!
            val title = fields["title"]!!
            // The title gets a 256-byte budget, half the locator's, and both credentials must be
            // MOCK_ONLY_ followed by 1 to 256 token characters.
            if (
                !id.matches(meetingId) ||
                !id.matches(mediaUserId) ||
                !LocalSessionProtocol.wellFormed(title) ||
                title.isBlank() ||
                title.encodeToByteArray().size > 256 ||
                title.any { it.code < 32 || it.code == 127 } ||
                fields["mayUseMicrophone"] !in setOf("0", "1") ||
                fields["mayShareScreen"] !in setOf("0", "1") ||
                !mock.matches(fields["userSig"]!!) ||
                !mock.matches(fields["privateMapKey"]!!)
            ) return LocalMeetingResult.Unavailable
            // lifecycleVersion is 1 only when the field holds "1". It is null when the field is
            // absent or null.
            val authorization = LocalMeetingAuthorization(
                owner = session,
                locator = locator,
                meetingId = meetingId,
                title = title,
                sdkAppId = sdkAppId,
                roomId = roomId,
                mediaUserId = mediaUserId,
                issuedAtMillis = issuedAt,
                expiresAtMillis = expiresAt,
                mayUseMicrophone = fields["mayUseMicrophone"] == "1",
                mayShareScreen = fields["mayShareScreen"] == "1",
                credentials = LocalMeetingCredentials(
                    userSig = fields["userSig"]!!,
                    privateMapKey = fields["privateMapKey"]!!,
                ),
                lifecycleVersion = if (fields["lifecycleVersion"] == "1") 1 else null,
            )
            // An authorization that fails the session match is discarded before Denied is
            // returned, rather than being left unreferenced.
            if (!authorization.matches(session)) {
                authorization.discard()
                return LocalMeetingResult.Denied
            }
            LocalMeetingResult.Allowed(authorization)
        } catch (error: Exception) {
            // Exceptions follow the same cookie rule used before and after the exchange.
            if (!session.hasLiveCookie) LocalMeetingResult.Denied else LocalMeetingResult.Unavailable
        }
    }

    companion object {
        private val id = Regex("[A-Za-z0-9_-]{1,128}")
        private val mock = Regex("MOCK_ONLY_[A-Za-z0-9_-]{1,256}")
        /**
         * The exact field set of an allowed reply; lifecycleVersion is the only extra key
         * accepted.
         */
        private val keys = setOf(
            "v",
            "scope",
            "outcome",
            "mode",
            "principalId",
            "locator",
            "meetingId",
            "title",
            "sdkAppId",
            "roomId",
            "mediaUserId",
            "userSig",
            "privateMapKey",
            "issuedAtMillis",
            "expiresAtMillis",
            "mayUseMicrophone",
            "mayShareScreen",
        )

        private fun positive(value: String?): String? {
            // Returns null for a null value or for anything other than 1 to 16 digits without a
            // leading zero.
            return value?.takeIf { Regex("[1-9][0-9]{0,15}").matches(it) }
        }

        // Rejects only malformed or blank text, exhausted byte budgets,
        // and C0/DEL controls.
        private fun validLocator(value: String): Boolean {
            return LocalSessionProtocol.wellFormed(value) &&
                value.encodeToByteArray().size <= 512 &&
                value.isNotBlank() &&
                value.none { it.code < 32 || it.code == 127 }
        }
    }
}
