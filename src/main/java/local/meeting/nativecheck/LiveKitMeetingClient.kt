/*
 * Asks a local session service whether LiveKit media is offered, then obtains and renews a member
 * lease for a meeting locator and turns the response into a ticket only after strict checks.
 * lookup checks the transport, the locator and meeting access, then uses either a prepared
 * capability result or a fresh one from readAvailability, and only SUPPORTED leads to lease. renew
 * reuses lease with the prior lease and a timeout taken from the time it has left. lease rechecks
 * access after the exchange, maps the exact 503 and 403 bodies, and passes everything else to
 * parseTicket. parseTicket maps server timestamps onto the local clock and, on renewal, requires
 * the bound room to stay the same.
 */
package local.meeting.nativecheck

import java.net.URI

internal class LiveKitMeetingClient(private val session: LocalRequestSession) {
    companion object {
        private const val CAPABILITIES = "/v2/meetings/livekit/capabilities"
        private const val LEASE = "/v2/meetings/livekit/lease"
        private const val SCOPE = "LIVEKIT_MEETING"
        /**
         * One to 128 letters, digits, underscores or hyphens; principal and every identity-like
         * ticket field must match it.
         */
        private val idPattern = Regex("[A-Za-z0-9_-]{1,128}")
        /**
         * Three dot-separated base64url segments; the token is only shape-checked here, never
         * decoded, and its length is bounded in parseTicket.
         */
        private val jwtPattern = Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
        private val capabilityKeys = setOf("v", "scope", "outcome", "livekit")
        /**
         * Compared with the response keys by set equality, so a lease response with any extra or
         * missing field is rejected.
         */
        private val ticketKeys = setOf(
            "v", "scope", "outcome", "provider", "role", "locator",
            "meetingId", "title", "principalId", "mediaUserId", "roomName", "identity",
            "serverUrl", "mayUseMicrophone", "mayShareScreen", "authVersion",
            "sessionNonce", "revision", "issuedAtMillis", "expiresAtMillis",
            "leaseExpiresAtMillis", "renewAfterMillis", "accessToken",
        )

        /**
         * Rejects blank locators, ones the protocol deems malformed, ones over 512 UTF-8 bytes
         * (200 three-byte characters make 600 and fail), and any containing C0 controls or DEL.
         */
        private fun validLocator(locator: String): Boolean =
            locator.isNotBlank() &&
                LocalSessionProtocol.wellFormed(locator) &&
                locator.toByteArray(Charsets.UTF_8).size <= 512 &&
                locator.none { unicode -> unicode < ' ' || unicode == '\u007f' }

        /**
         * Error bodies are matched by whole-map equality against this, so an extra field makes a
         * response fall through to the generic branch.
         */
        private fun outcome(value: String): Map<String, String> =
            mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to value)

        /**
         * Both capability and lease responses must be no-store and set no cookies; otherwise
         * callers treat them as unavailable rather than denied.
         */
        private fun validMediaEnvelope(response: LocalSessionResponse): Boolean =
            response.cacheControl == "no-store" &&
                response.setCookies.isEmpty()

        /**
         * Returns null on any mismatch, which lease reports as Unavailable; now anchors every
         * local expiry time and defaults to the wall clock.
         */
        internal fun parseTicket(
            response: LocalSessionResponse,
            principal: String,
            guestMeeting: String?,
            locator: String,
            previous: MeetingLease?,
            now: Long = System.currentTimeMillis(),
        ): LiveKitMeetingTicket? {
            val fields = response.fields
            if (!validMediaEnvelope(response) ||
                response.status != 200 ||
                fields.keys != ticketKeys ||
                fields["v"] != "2" ||
                fields["scope"] != SCOPE ||
                fields["outcome"] != "ALLOWED" ||
                fields["provider"] != "LIVEKIT" ||
                fields["role"] != "member" ||
                fields["locator"] != locator ||
                fields["principalId"] != principal ||
                !idPattern.matches(principal)
            ) return null
            val meetingId = fields.identity("meetingId") ?: return null
            val mediaUserId = fields.identity("mediaUserId") ?: return null
            val roomName = fields.identity("roomName") ?: return null
            // The room identity must equal mediaUserId, not just be well-formed.
            val identity = fields.identity("identity")
                ?.takeIf { it == mediaUserId } ?: return null
            val authVersion = fields.identity("authVersion") ?: return null
            val sessionNonce = fields.identity("sessionNonce") ?: return null
            val mayUseMicrophone = fields.flag("mayUseMicrophone") ?: return null
            val mayShareScreen = fields.flag("mayShareScreen") ?: return null
            val serverUrl = fields["serverUrl"]
                ?.takeIf { it.isValidMediaUrl() } ?: return null
            val title = fields["title"]
                ?.takeIf {
                    it.isNotBlank() &&
                        LocalSessionProtocol.wellFormed(it) &&
                        it.toByteArray(Charsets.UTF_8).size <= 256 &&
                        it.none { unicode -> unicode < ' ' || unicode == '\u007f' }
                } ?: return null
            // The token must be 1 to 4096 characters and JWT-shaped.
            val token = fields["accessToken"]
                ?.takeIf { it.length in 1..4096 && jwtPattern.matches(it) } ?: return null
            // A guest session only accepts a ticket for its own meeting, with mediaUserId and
            // sessionNonce equal to the principal and the guest_v1 auth version.
            val guestBound = guestMeeting != null
            if (guestBound && (
                meetingId != guestMeeting ||
                mediaUserId != principal ||
                authVersion != "guest_v1" ||
                sessionNonce != principal
            )) return null
            val revision = fields.number("revision") ?: return null
            val issuedAt = fields.number("issuedAtMillis") ?: return null
            val expiresAt = fields.number("expiresAtMillis") ?: return null
            val leaseExpiresAt = fields.number("leaseExpiresAtMillis") ?: return null
            val renewAfter = fields.number("renewAfterMillis") ?: return null
            // The server time must be positive and below a fixed ceiling, so the sums that follow
            // cannot overflow a Long.
            val serverDateMillis = response.serverDateMillis
                ?.takeIf { it in 1L..9_007_199_254_730_000L }
                ?: return null
            val receivedAtMillis = response.receivedAtMillis
            val responseAgeMillis = now - receivedAtMillis
            // Both the response age and the request duration must fall in 0 to 8000 ms; a
            // receivedAt later than now gives a negative age and fails.
            if (responseAgeMillis !in 0L..8_000L) return null
            val requestDurationMillis = response.requestDurationMillis
            if (requestDurationMillis !in 0L..8_000L) return null
            // Latest server time at which the response can have arrived, used to map server timestamps onto the local clock.
            val serverReceivedAtMillis =
                serverDateMillis +
                    1_000L +
                    requestDurationMillis
            // Example: server date 100000, duration 300 and age 200 give 101300 received and
            // 101500 arrival.
            val serverArrivalMillis = serverReceivedAtMillis + responseAgeMillis
            // Issued no later than arrival; the token lives 1 to 180000 ms; renewAfter is after
            // arrival and before lease expiry; the lease ends no later than the token, within
            // 31000 ms of issue. Example: issued 101000, renew 115000, lease 130000 and token
            // 200000 pass.
            if (
                issuedAt > serverArrivalMillis ||
                expiresAt - issuedAt !in
                1L..180_000L ||
                serverArrivalMillis >= renewAfter ||
                renewAfter >= leaseExpiresAt ||
                leaseExpiresAt > expiresAt ||
                leaseExpiresAt - issuedAt !in
                1L..31_000L
            ) return null
            // Server times shift by now minus arrival: with arrival 101500, now 5000000 and
            // expiresAt 200000, the local token expiry is 5098500.
            val binding = LiveKitRoomLeaseBinding(
                roomName = roomName,
                identity = identity,
                serverUrl = serverUrl,
                tokenExpiresAtMillis = expiresAt - serverArrivalMillis + now,
            )
            // sdkAppId and roomId are fixed at 0, leaseId carries the room name, and leaseVersion
            // is 1 for a first lease or one more than the previous one.
            val lease = MeetingLease(
                locator = locator,
                meetingId = meetingId,
                sdkAppId = 0,
                roomId = 0,
                mediaUserId = mediaUserId,
                leaseId = roomName,
                leaseVersion = (previous?.leaseVersion ?: 0L) + 1L,
                revision = revision,
                leaseExpiresAtMillis = leaseExpiresAt - serverArrivalMillis + now,
                renewAfterMillis = renewAfter - serverArrivalMillis + now,
                authVersion = authVersion,
                sessionNonce = sessionNonce,
                mayUseMicrophone = mayUseMicrophone,
                mayShareScreen = mayShareScreen,
                liveKit = binding,
            )
            // A renewal must keep the same room, identity, URL, locator, meeting, user, auth
            // version and nonce; revision may not decrease, the old lease must not yet have
            // expired, and the new local lease expiry must be strictly later.
            if (previous != null) {
                val bound = previous.liveKit ?: return null
                if (
                    bound.roomName != roomName ||
                    bound.identity != identity ||
                    bound.serverUrl != serverUrl ||
                    previous.locator != locator ||
                    previous.meetingId != meetingId ||
                    previous.mediaUserId != mediaUserId ||
                    previous.authVersion != authVersion ||
                    previous.sessionNonce != sessionNonce ||
                    revision < previous.revision ||
                    now >= previous.leaseExpiresAtMillis ||
                    lease.leaseExpiresAtMillis <= previous.leaseExpiresAtMillis
                ) return null
            }
            return LiveKitMeetingTicket(lease, title, token)
        }

        private fun Map<String, String>.identity(key: String): String? =
            this[key]?.takeIf { idPattern.matches(it) }

        /**
         * Accepts only a positive decimal without leading zeros, at most 16 digits and not above
         * 2^53 − 1; "0" and "012" return null.
         */
        private fun Map<String, String>.number(key: String): Long? {
            val value = this[key] ?: return null
            if (!Regex("[1-9][0-9]{0,15}").matches(value)) return null
            return value.toLongOrNull()
                ?.takeIf { it <= 9_007_199_254_740_991L }
        }

        /**
         * Only "1" and "0" are valid; any other value, or a missing key, yields null and fails
         * parseTicket.
         */
        private fun Map<String, String>.flag(key: String): Boolean? =
            when (this[key]) {
                "1" -> true
                "0" -> false
                else -> null
            }

        /**
         * Requires wss, a host, no user info, query or fragment, no port or one in 1 to 65535, and
         * an empty or "/" path; URI syntax errors are caught and return false.
         */
        private fun String.isValidMediaUrl(): Boolean {
            if (length > 512) return false
            val uri = runCatching { URI(this) }.getOrNull() ?: return false
            return uri.scheme == "wss" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                (uri.port == -1 || uri.port in 1..65_535) &&
                (uri.rawPath == "" || uri.rawPath == "/")
        }
    }

    /**
     * Reads capabilities ahead of time and stamps them with the monotonic clock for a later lookup
     * call.
     */
    fun prepareLookup(): LiveKitPreparedCapabilities =
        LiveKitPreparedCapabilities(session, readAvailability(), System.nanoTime())

    fun lookup(
        locator: String,
        prepared: LiveKitPreparedCapabilities? = null,
    ): LiveKitMeetingResult {
        // Denies on an insecure transport, a bad locator or missing access before any network
        // call.
        if (!session.transport.secure || !validLocator(locator) || !session.hasMeetingAccess(locator)) {
            return LiveKitMeetingResult.Denied
        }
        // A null prepared object, or a null result from consume, makes lookup read capabilities
        // afresh; a first lease gets 6000 ms.
        return when (prepared?.consume(session) ?: readAvailability()) {
            LiveKitAvailability.SUPPORTED -> lease(locator, null, 6_000)
            LiveKitAvailability.UNSUPPORTED -> LiveKitMeetingResult.Unsupported
            LiveKitAvailability.UNAVAILABLE -> LiveKitMeetingResult.Unavailable
            LiveKitAvailability.DENIED -> LiveKitMeetingResult.Denied
        }
    }

    /**
     * Network failures and bad envelopes give UNAVAILABLE; 404 with the exact UNOBSERVED body
     * gives UNSUPPORTED; a 200 with exactly the capability keys is decided by the livekit flag.
     */
    private fun readAvailability(): LiveKitAvailability {
        if (!session.transport.secure) return LiveKitAvailability.DENIED
        val response = runCatching {
            LocalSessionProtocol.get(
                session.transport, CAPABILITIES, null, LocalSessionProtocol.headers(null),
            )
        }.getOrNull() ?: return LiveKitAvailability.UNAVAILABLE
        if (!validMediaEnvelope(response)) return LiveKitAvailability.UNAVAILABLE
        return when {
            response.status == 404 &&
                response.fields == outcome("UNOBSERVED") ->
                LiveKitAvailability.UNSUPPORTED

            response.status == 200 &&
                response.fields.keys == capabilityKeys &&
                response.fields["v"] == "2" &&
                response.fields["scope"] == SCOPE &&
                response.fields["outcome"] == "MEDIA_CAPABILITIES" ->
                when (response.fields["livekit"]) {
                    "0" -> LiveKitAvailability.UNSUPPORTED
                    "1" -> LiveKitAvailability.SUPPORTED
                    else -> LiveKitAvailability.UNAVAILABLE
                }

            else -> LiveKitAvailability.UNAVAILABLE
        }
    }

    /**
     * Timeout is the lesser of 4500 ms and 1500 ms less than the remaining time: 4000 left gives
     * 2500, 2400 left gives 900 and Unavailable, and none left or no binding gives Denied.
     */
    fun renew(previous: MeetingLease): LiveKitMeetingResult {
        val binding = previous.liveKit
        val remaining = previous.leaseExpiresAtMillis - System.currentTimeMillis()
        if (binding == null || remaining <= 0) {
            return LiveKitMeetingResult.Denied
        }
        val timeout = minOf(4_500L, remaining - 1_500L)
        if (timeout < 1_000L) return LiveKitMeetingResult.Unavailable
        return lease(previous.locator, previous, timeout.toInt())
    }

    private fun lease(
        locator: String,
        previous: MeetingLease?,
        timeoutMillis: Int,
    ): LiveKitMeetingResult {
        // Renewals check access against the lease's meeting id; first leases check the locator.
        val requestMeetingId = previous?.meetingId ?: locator
        if (!session.hasMeetingAccess(requestMeetingId)) return LiveKitMeetingResult.Denied
        val guestMeetingId = session.guestMeetingId
        // Guest sessions need guest headers bound to the meeting; without them the lease is
        // denied.
        val headers = if (guestMeetingId == null) {
            session.requestHeaders()
        } else {
            session.guestHeaders(requestMeetingId, true)
                ?: return LiveKitMeetingResult.Denied
        }
        val response = runCatching {
            LocalSessionProtocol.exchange(
                session.transport,
                LEASE,
                LocalSessionProtocol.form(
                    mapOf("locator" to locator, "role" to "member"),
                ),
                headers,
                timeoutMillis,
            )
        }.getOrNull()
        if (response == null) return LiveKitMeetingResult.Unavailable
        // Access is checked again after the exchange, so access lost during the request yields
        // Denied instead of a ticket.
        if (!session.hasMeetingAccess(requestMeetingId)) return LiveKitMeetingResult.Denied
        if (!validMediaEnvelope(response)) return LiveKitMeetingResult.Unavailable
        return when {
            // NOT_CONFIGURED means Unsupported on a first lease but Denied on a renewal.
            response.status == 503 &&
                response.fields == outcome("NOT_CONFIGURED") ->
                if (previous == null) LiveKitMeetingResult.Unsupported
                else LiveKitMeetingResult.Denied

            response.status == 403 &&
                response.fields in setOf(
                    outcome("NO_ACCESS"), outcome("DENIED"),
                ) ->
                LiveKitMeetingResult.Denied

            else -> parseTicket(
                response = response,
                principal = session.principalId,
                guestMeeting = session.guestMeetingId,
                locator = locator,
                previous = previous,
            )?.let(LiveKitMeetingResult::Allowed) ?: LiveKitMeetingResult.Unavailable
        }
    }
}
