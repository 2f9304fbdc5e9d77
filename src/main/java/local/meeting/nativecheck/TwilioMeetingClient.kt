/*
 * Gets, retries and renews Twilio Video meeting leases, and applies media subscriptions, over a
 * secure local session transport. lookup checks the media-capabilities endpoint before calling
 * initialLease. initialLease and renew build on the private lease method, while applySubscriptions
 * posts its own request. Every network call goes through request, which checks meeting access,
 * chooses guest or regular headers, and wraps the response in an Attempt that marks transient
 * failures as retryable. Responses are used only when they are no-store, set no cookies and carry
 * an exact key set. parseTicket and parseSubscriptions check those keys and turn the fields into
 * typed results.
 */
package local.meeting.nativecheck

import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * exchange can be replaced for the lease and subscription calls but not for the capabilities GET.
 * monotonicMillis comes from nanoTime, so elapsed-time budgets are not moved by wall-clock
 * changes.
 */
internal class TwilioMeetingClient(
    private val session: LocalRequestSession,
    private val exchange: (
        ServiceEndpoint,
        String,
        String,
        Map<String, String>,
        Int,
    ) -> LocalSessionResponse? = LocalSessionProtocol::exchange,
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Returns Denied with no network call when the transport is insecure, the locator is malformed
    // or the session lacks access to it. Any exception from the capabilities GET becomes a null
    // response, and a null response ends as Unavailable.
    fun lookup(locator: String): TwilioMeetingResult {
        if (!session.transport.secure || !validLocator(locator) || !session.hasMeetingAccess(locator)) {
            return TwilioMeetingResult.Denied
        }
        val capabilities = try {
            LocalSessionProtocol.get(
                session.transport,
                CAPABILITIES,
                null,
                LocalSessionProtocol.headers(null),
            )
        } catch (_: Exception) {
            null
        }
        // The safe call and the || make capabilities non-null past this check. A missing response,
        // any cache policy other than no-store, or any Set-Cookie gives Unavailable.
        if (capabilities?.cacheControl != "no-store" || capabilities.setCookies.isNotEmpty()) {
            return TwilioMeetingResult.Unavailable
        }
        // A 404 whose fields equal exactly the legacy UNOBSERVED map is the only capabilities
        // answer that yields Unsupported before the twilio flag is read.
        if (capabilities.status == 404 && capabilities.fields == legacyOutcome("UNOBSERVED")) {
            return TwilioMeetingResult.Unsupported
        }
        // The keys are compared by set equality, so one extra or missing field rejects the whole
        // response.
        if (
            capabilities.status != 200 ||
            capabilities.fields.keys != CAPABILITY_KEYS ||
            capabilities.fields["v"] != "2" ||
            capabilities.fields["scope"] != "TWILIO_MEETING" ||
            capabilities.fields["outcome"] != "MEDIA_CAPABILITIES"
        ) {
            return TwilioMeetingResult.Unavailable
        }
        // Only "1" leads to a lease request. "0" gives Unsupported, and a missing or other value
        // gives Unavailable.
        return when (capabilities.fields["twilio"]) {
            "0" -> TwilioMeetingResult.Unsupported
            "1" -> initialLease(locator)
            else -> TwilioMeetingResult.Unavailable
        }
    }

    // The remaining time is measured on the wall clock, because parseTicket has already moved
    // leaseExpiresAtMillis onto local wall time. For example, 4_000 ms left gives a read timeout
    // of min(4_500, 2_500) = 2_500. With 2_000 ms left, boundedReadTimeout returns null and the
    // result is Unavailable. Renewal never retries.
    fun renew(previous: MeetingLease): TwilioMeetingResult {
        val remainingMillis = previous.leaseExpiresAtMillis - System.currentTimeMillis()
        if (previous.twilio == null || remainingMillis <= 0) {
            return TwilioMeetingResult.Denied
        }
        val readTimeout = boundedReadTimeout(
            remainingMillis = remainingMillis,
            ceiling = RENEWAL_READ_TIMEOUT_MILLIS,
        ) ?: return TwilioMeetingResult.Unavailable
        return lease(previous.locator, previous, readTimeout).result
    }

    // Repeats the transport and locator checks because this internal method can be called without
    // lookup; lease and request check access. The first try waits up to 6_000 ms. A retryable
    // failure gets one more try, sized from what is left of the 11_500 ms budget. For example, if
    // 6_200 ms have elapsed, 5_300 ms remain and the retry gets min(4_000, 3_800) = 3_800. If
    // 9_100 ms have elapsed, only 2_400 ms remain, so there is no retry and the first result is
    // returned.
    internal fun initialLease(locator: String): TwilioMeetingResult {
        if (!session.transport.secure || !validLocator(locator)) return TwilioMeetingResult.Denied
        val startedAt = monotonicMillis()
        val first = lease(locator, null, INITIAL_LEASE_READ_TIMEOUT_MILLIS)
        if (!first.retryable) return first.result
        val retryTimeout = boundedReadTimeout(
            remainingMillis = INITIAL_LEASE_BUDGET_MILLIS - (monotonicMillis() - startedAt),
            ceiling = RETRY_LEASE_READ_TIMEOUT_MILLIS,
        ) ?: return first.result
        val retried = lease(locator, null, retryTimeout).result
        // A retry that answers NOT_CONFIGURED reports Unavailable, so Unsupported can come only
        // from a first attempt.
        return if (retried == TwilioMeetingResult.Unsupported) {
            TwilioMeetingResult.Unavailable
        } else {
            retried
        }
    }

    // When renewing, the access target is the active lease's meetingId; on a first lease it is the
    // locator. The body always carries the locator and the member role.
    private fun lease(
        locator: String,
        activeLease: MeetingLease?,
        readTimeoutMillis: Int,
    ): Attempt<TwilioMeetingResult> {
        val requestMeetingId = activeLease?.meetingId ?: locator
        val denied = Attempt<TwilioMeetingResult>(TwilioMeetingResult.Denied)
        val response = request(
            path = LEASE,
            body = LocalSessionProtocol.form(
                mapOf(
                    "locator" to locator,
                    "role" to "member",
                ),
            ),
            target = requestMeetingId,
            readTimeoutMillis = readTimeoutMillis,
        )
        // Access is checked again after the exchange, so if access was lost while the request was
        // running, the result is Denied whatever the server answered.
        if (!session.hasMeetingAccess(requestMeetingId)) return denied
        val result = response.result
        // Responses that are missing, cacheable or cookie-setting skip all interpretation and fall
        // through to Unavailable.
        if (result?.cacheControl == "no-store" && result.setCookies.isEmpty()) {
            if (
                result.status == 503 &&
                result.fields == legacyOutcome("NOT_CONFIGURED")
            ) {
                // NOT_CONFIGURED means Unsupported on a first lease but Denied during a renewal.
                return if (activeLease == null) {
                    Attempt(TwilioMeetingResult.Unsupported)
                } else {
                    denied
                }
            }
            if (
                result.status == 403 &&
                result.fields in listOf(legacyOutcome("DENIED"), legacyOutcome("NO_ACCESS"))
            ) {
                return denied
            }
            val ticket = parseTicket(
                response = result,
                principal = session.principalId,
                guestMeeting = session.guestMeetingId,
                locator = locator,
                previous = activeLease,
            )
            if (ticket != null) {
                return Attempt(TwilioMeetingResult.Allowed(ticket))
            }
        }
        // Reached for missing, unrecognised or ticket-rejected responses. Only request decides
        // whether a retry is allowed.
        return Attempt(TwilioMeetingResult.Unavailable, response.retryable)
    }

    // The effective budget is remainingMillis clamped to 0..8_000, minus 250 ms. With the default,
    // that is 7_750, giving a first read timeout of min(5_000, 6_250) = 5_000. Returns null on bad
    // identifiers, lost access, too little time, an overrun or a rejected response.
    fun applySubscriptions(
        meetingId: String,
        roomSid: String,
        participantSid: String,
        remainingMillis: Long = SUBSCRIPTION_TIMEOUT_MILLIS,
    ): TwilioSubscriptionRoster? {
        if (
            !session.transport.secure ||
            !meetingId.matches(identifier) ||
            !roomSid.matches(room) ||
            !participantSid.matches(participant) ||
            !session.hasMeetingAccess(meetingId)
        ) {
            return null
        }
        // A remainingMillis of 2_600 leaves 2_350, which is below 2_500, so the method returns
        // null before any request.
        val boundedRemaining = remainingMillis.coerceIn(0, SUBSCRIPTION_TIMEOUT_MILLIS) -
            SUBSCRIPTION_CALLBACK_MARGIN_MILLIS
        val readTimeout = boundedReadTimeout(boundedRemaining, SUBSCRIPTION_READ_TIMEOUT_MILLIS)
            ?: return null
        val startedAt = monotonicMillis()
        val body = LocalSessionProtocol.form(
            mapOf(
                "meetingId" to meetingId,
                "roomSid" to roomSid,
                "participantSid" to participantSid,
            ),
        )
        val first = request(
            path = SUBSCRIPTIONS,
            body = body,
            target = meetingId,
            readTimeoutMillis = readTimeout,
        )
        // The retry ceiling is 1_000 * 5 / 2 = 2_500 in integer arithmetic. If the first try took
        // 5_100 ms out of 7_750, then 2_650 remain and the retry waits min(2_500, 1_150) = 1_150.
        val retryTimeout = if (first.retryable) {
            boundedReadTimeout(
                remainingMillis = boundedRemaining - (monotonicMillis() - startedAt),
                ceiling = MINIMUM_READ_TIMEOUT_MILLIS * 5 / 2,
            )
        } else {
            null
        }
        val response = if (retryTimeout == null) {
            first.result
        } else {
            request(
                path = SUBSCRIPTIONS,
                body = body,
                target = meetingId,
                readTimeoutMillis = retryTimeout,
            ).result
        }
        // Even a valid response is dropped when access is gone or the whole call ran past the
        // budget.
        if (
            response == null ||
            !session.hasMeetingAccess(meetingId) ||
            monotonicMillis() - startedAt >= boundedRemaining
        ) {
            return null
        }
        return parseSubscriptions(
            response = response,
            principal = session.principalId,
            meetingId = meetingId,
            roomSid = roomSid,
            participantSid = participantSid,
        )
    }

    // A target without access gives a non-retryable null before any header or network work.
    private fun request(
        path: String,
        body: String,
        target: String,
        readTimeoutMillis: Int,
    ): Attempt<LocalSessionResponse?> {
        if (!session.hasMeetingAccess(target)) {
            return Attempt(null)
        }
        // Reading guestMeetingId can throw. Socket timeouts and socket errors there are retryable,
        // and any other exception is not.
        val guestMeetingId = try {
            session.guestMeetingId
        } catch (_: SocketTimeoutException) {
            return Attempt(null, retryable = true)
        } catch (_: SocketException) {
            return Attempt(null, retryable = true)
        } catch (_: Exception) {
            return Attempt(null)
        }
        return try {
            // Guest sessions use headers scoped to the target. If guestHeaders returns null, the
            // return inside the try leaves request with a non-retryable null.
            val headers = if (guestMeetingId == null) {
                session.requestHeaders()
            } else {
                session.guestHeaders(target, true) ?: return Attempt(null)
            }
            val response = exchange(session.transport, path, body, headers, readTimeoutMillis)
            // Only an explicit transient 503 outcome from the server may be retried.
            val unavailable = response?.status == 503 &&
                response.cacheControl == "no-store" &&
                response.setCookies.isEmpty() &&
                (
                    response.fields == legacyOutcome("UNAVAILABLE") ||
                        response.fields == legacyOutcome("UNKNOWN")
                    )
            Attempt(response, retryable = unavailable)
        } catch (_: SocketTimeoutException) {
            // Socket-level failures during the exchange may be retried; every other exception ends
            // the attempt for good.
            Attempt(null, retryable = true)
        } catch (_: SocketException) {
            Attempt(null, retryable = true)
        } catch (_: Exception) {
            Attempt(null)
        }
    }

    // Pairs a result with whether one more try is allowed. The default is no retry, so only
    // request's explicit flags enable retries.
    private data class Attempt<T>(
        val result: T,
        val retryable: Boolean = false,
    )

    companion object {
        private const val CAPABILITIES = "/v2/meetings/media-capabilities"
        private const val LEASE = "/v2/meetings/twilio/lease"
        private const val SUBSCRIPTIONS = "/v2/meetings/twilio/subscriptions"
        /**
         * The total time for a first lease, including its single retry.
         */
        private const val INITIAL_LEASE_BUDGET_MILLIS = 11_500
        private const val INITIAL_LEASE_READ_TIMEOUT_MILLIS = 6_000
        private const val RETRY_LEASE_READ_TIMEOUT_MILLIS = 4_000
        private const val RENEWAL_READ_TIMEOUT_MILLIS = 4_500
        private const val SUBSCRIPTION_READ_TIMEOUT_MILLIS = 5_000
        private const val MINIMUM_READ_TIMEOUT_MILLIS = 1_000
        private const val SUBSCRIPTION_CALLBACK_MARGIN_MILLIS = 250
        /**
         * Also bounds the response age and the request duration that parseTicket accepts.
         */
        const val SUBSCRIPTION_TIMEOUT_MILLIS = 8_000L
        /**
         * Regex.matches needs the whole string to match, so these patterns act as exact formats.
         */
        private val identifier = Regex("[A-Za-z0-9_-]{1,128}")
        private val room = Regex("RM[0-9A-Fa-f]{32}")
        private val participant = Regex("PA[0-9A-Fa-f]{32}")
        /**
         * Checks only the three-segment dot-separated shape of the token; the content is not
         * verified.
         */
        private val jwt = Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
        /**
         * These sets are compared with == against the response keys, so responses must carry
         * exactly these fields.
         */
        private val CAPABILITY_KEYS = setOf("v", "scope", "outcome", "twilio")
        private val TICKET_KEYS = setOf(
            "v", "scope", "outcome", "provider", "role", "locator", "meetingId",
            "title", "principalId", "mediaUserId", "roomSid", "identity",
            "mediaRegion", "mayUseMicrophone", "mayShareScreen", "authVersion", "sessionNonce",
            "revision", "issuedAtMillis", "expiresAtMillis", "leaseExpiresAtMillis",
            "renewAfterMillis", "accessToken",
        )
        private val SUBSCRIPTION_KEYS = setOf(
            "v", "scope", "outcome", "provider", "meetingId", "roomSid",
            "participantSid", "principalId", "revision", "memberCount",
        )

        /**
         * Returns null below 2_500 ms and otherwise keeps 1_500 ms of slack below the remaining
         * time. The smallest result is therefore 1_000, and the largest is the ceiling, which fits
         * in an Int. For example, 3_000 ms remaining with a 4_500 ceiling gives 1_500.
         */
        private fun boundedReadTimeout(
            remainingMillis: Long,
            ceiling: Int,
        ): Int? {
            if (remainingMillis < 2_500) return null
            return minOf(ceiling.toLong(), remainingMillis - 1_500).toInt()
        }

        /**
         * Builds the exact three-field map that whole responses are compared with, so a legacy
         * body with any extra field never matches.
         */
        private fun legacyOutcome(outcome: String): Map<String, String> {
            return mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to outcome)
        }

        /**
         * The locator must be non-blank, well-formed for the protocol, at most 512 UTF-8 bytes,
         * and free of C0 control characters and DEL.
         */
        private fun validLocator(locator: String): Boolean {
            return locator.isNotBlank() &&
                LocalSessionProtocol.wellFormed(locator) &&
                locator.toByteArray(Charsets.UTF_8).size <= 512 &&
                locator.none { it < ' ' || it == '\u007F' }
        }

        /**
         * Checks the status, the headers and every echoed identifier against the request before
         * reading the roster.
         */
        internal fun parseSubscriptions(
            response: LocalSessionResponse,
            principal: String,
            meetingId: String,
            roomSid: String,
            participantSid: String,
        ): TwilioSubscriptionRoster? {
            val fields = response.fields
            if (
                response.status != 200 ||
                response.setCookies.isNotEmpty() ||
                response.cacheControl != "no-store" ||
                fields["v"] != "2" ||
                fields["scope"] != "TWILIO_MEETING" ||
                fields["provider"] != "TWILIO_VIDEO" ||
                fields["outcome"] != "SUBSCRIPTIONS_APPLIED" ||
                fields["principalId"] != principal ||
                fields["meetingId"] != meetingId ||
                fields["roomSid"] != roomSid ||
                fields["participantSid"] != participantSid
            ) {
                return null
            }
            // Needs 1 to 16 digits with no leading zero, within 1..2^53-1.
            val revision = fields["revision"]
                ?.takeIf { Regex("[1-9][0-9]{0,15}").matches(it) }
                ?.toLongOrNull()
                ?.takeIf { it in 1..9_007_199_254_740_991L }
                ?: return null
            // Allows 0 to 128 members, written without leading zeros.
            val count = fields["memberCount"]
                ?.takeIf { Regex("0|[1-9][0-9]{0,2}").matches(it) }
                ?.toIntOrNull()
                ?.takeIf { it in 0..128 }
                ?: return null
            // The expected key set grows by six indexed names per member. For example, a count of
            // 2 expects 10 + 12 = 22 keys, so any member field beyond the count makes the final
            // key comparison fail.
            val keys = SUBSCRIPTION_KEYS.toMutableSet()
            val members = linkedMapOf<String, TwilioRosterMember>()
            val principals = mutableSetOf<String>()
            val identities = mutableMapOf<String, String>()
            repeat(count) { index ->
                val names = listOf(
                    "principal$index",
                    "mediaUser$index",
                    "memberIdentity$index",
                    "screenIdentity$index",
                    "mayUseMicrophone$index",
                    "mayShareScreen$index",
                )
                keys.addAll(names)
                val member = names[0].let(fields::get)?.takeIf { it.matches(identifier) } ?: return null
                val mediaUserId = names[1].let(fields::get)?.takeIf { it.matches(identifier) } ?: return null
                // An empty identity is allowed and becomes null on the member.
                val memberIdentity = names[2].let(fields::get)?.takeIf {
                    it.isEmpty() || it.matches(identifier)
                } ?: return null
                val screenIdentity = names[3].let(fields::get)?.takeIf {
                    it.isEmpty() || it.matches(identifier)
                } ?: return null
                val mayUseMicrophone = names[4].let(fields::get)
                    ?.takeIf { it == "1" || it == "0" } ?: return null
                val mayShareScreen = names[5].let(fields::get)
                    ?.takeIf { it == "1" || it == "0" } ?: return null
                // A repeated principal or media user rejects the whole roster. Through the
                // identities map, a member whose camera and screen identity are the same is fine,
                // but an identity shared by two members is not.
                if (!principals.add(member) || mediaUserId in members) return null
                // An identity may only ever belong to one media user.
                setOf(memberIdentity, screenIdentity).filter(String::isNotEmpty).forEach { identity ->
                    if (identities.putIfAbsent(identity, mediaUserId) != null &&
                        identities[identity] != mediaUserId
                    ) {
                        return null
                    }
                }
                members[mediaUserId] = TwilioRosterMember(
                    member,
                    memberIdentity.takeIf { it.isNotEmpty() },
                    screenIdentity.takeIf { it.isNotEmpty() },
                    mayUseMicrophone == "1",
                    mayShareScreen == "1",
                )
            }
            // Exact key equality catches any field not expected for this member count.
            if (fields.keys != keys) return null
            // The roster is keyed by mediaUserId, in the order the members appeared.
            return TwilioSubscriptionRoster(
                revision,
                members.toMap(),
            )
        }

        /**
         * now can be injected so that time checks can be computed against a fixed clock.
         */
        internal fun parseTicket(
            response: LocalSessionResponse,
            principal: String,
            guestMeeting: String?,
            locator: String,
            previous: MeetingLease?,
            now: Long = System.currentTimeMillis(),
        ): TwilioMeetingTicket? {
            val fields = response.fields
            // Needs the exact ticket key set, the sg1 region, the requested locator and the
            // session's own principal.
            if (
                response.status != 200 ||
                response.setCookies.isNotEmpty() ||
                response.cacheControl != "no-store" ||
                fields.keys != TICKET_KEYS ||
                fields["v"] != "2" ||
                fields["scope"] != "TWILIO_MEETING" ||
                fields["outcome"] != "ALLOWED" ||
                fields["provider"] != "TWILIO_VIDEO" ||
                fields["role"] != "member" ||
                fields["mediaRegion"] != "sg1" ||
                fields["locator"] != locator ||
                parseTicketId(fields, "principalId") != principal
            ) {
                return null
            }
            val meetingId = parseTicketId(fields, "meetingId") ?: return null
            val mediaUserId = parseTicketId(fields, "mediaUserId") ?: return null
            val authVersion = parseTicketId(fields, "authVersion") ?: return null
            val sessionNonce = parseTicketId(fields, "sessionNonce") ?: return null
            val roomSid = fields["roomSid"]?.takeIf { it.matches(room) } ?: return null
            val identity = parseTicketId(fields, "identity") ?: return null
            // The title must be non-blank, well-formed, at most 256 UTF-8 bytes and free of
            // control characters.
            val title = fields["title"]
                ?.takeIf {
                    it.isNotBlank() &&
                        LocalSessionProtocol.wellFormed(it) &&
                        it.toByteArray(Charsets.UTF_8).size <= 256 &&
                        it.none { ch -> ch < ' ' || ch == '\u007F' }
                } ?: return null
            val token = fields["accessToken"]
                ?.takeIf { it.length in 1..2048 && it.matches(jwt) } ?: return null
            val mayUseMicrophone = fields["mayUseMicrophone"]
                ?.takeIf { it == "1" || it == "0" } ?: return null
            val mayShareScreen = fields["mayShareScreen"]
                ?.takeIf { it == "1" || it == "0" } ?: return null
            // For guest sessions, the ticket must name the guest meeting and guest_v1, and both
            // sessionNonce and mediaUserId must equal the principal.
            if (guestMeeting != null) {
                val accepted = meetingId == guestMeeting &&
                    authVersion == "guest_v1" &&
                    sessionNonce == principal &&
                    mediaUserId == principal
                if (!accepted) return null
            }
            val revision = parseTicketPositive(fields, "revision") ?: return null
            val issuedAtMillis = parseTicketPositive(fields, "issuedAtMillis") ?: return null
            val credentialExpiresAtMillis = parseTicketPositive(fields, "expiresAtMillis") ?: return null
            val leaseExpiresAtMillis = parseTicketPositive(fields, "leaseExpiresAtMillis") ?: return null
            val renewAfterMillis = parseTicketPositive(fields, "renewAfterMillis") ?: return null
            // The server Date must be present, positive and within the accepted range.
            val serverDateMillis = response.serverDateMillis
                ?.takeIf { it in 1..9_007_199_254_730_000L } ?: return null
            // A negative age, meaning a receipt time after now, or an age over 8_000 ms rejects
            // the ticket.
            val responseAgeMillis = now - response.receivedAtMillis
            val callbackDurationMillis = response.requestDurationMillis
                .takeIf { it in 0..SUBSCRIPTION_TIMEOUT_MILLIS } ?: return null
            if (
                responseAgeMillis !in 0..SUBSCRIPTION_TIMEOUT_MILLIS
            ) {
                return null
            }
            // The latest plausible issue time on the server clock. For example, a server Date of
            // 1_000_000 plus 1_000 of skew, 300 of request duration and 200 of age gives
            // 1_001_500.
            val maximumIssuedAtMillis = serverDateMillis +
                MAXIMUM_SERVER_CLOCK_SKEW_MILLIS +
                callbackDurationMillis +
                responseAgeMillis
            // Issue and credential-expiry times must be whole seconds, and the issue time cannot
            // be later than that bound.
            if (
                issuedAtMillis % 1_000 != 0L ||
                credentialExpiresAtMillis % 1_000 != 0L ||
                issuedAtMillis > maximumIssuedAtMillis
            ) {
                return null
            }
            val credentialLifetimeMillis = credentialExpiresAtMillis - issuedAtMillis
            // The credential lasts at most 180_000 ms. The order must be: maximumIssuedAtMillis,
            // then renewAfterMillis, then leaseExpiresAtMillis, then credentialExpiresAtMillis,
            // with only the last pair allowed to be equal.
            if (
                credentialLifetimeMillis !in 1..180_000 ||
                maximumIssuedAtMillis >= renewAfterMillis ||
                renewAfterMillis >= leaseExpiresAtMillis ||
                leaseExpiresAtMillis > credentialExpiresAtMillis
            ) {
                return null
            }
            val leaseLifetimeMillis = leaseExpiresAtMillis - issuedAtMillis
            // The lease may last at most 31_000 ms from the issue time.
            if (leaseLifetimeMillis !in 1..31_000) return null
            // Moves server-issued timestamps onto the local wall clock.
            val anchorShift = now - maximumIssuedAtMillis
            // For example, with now at 5_000_000 and maximumIssuedAtMillis at 1_001_500, the shift
            // is 3_998_500, so a leaseExpiresAtMillis of 1_030_000 becomes 5_028_500 locally.
            // leaseVersion is one more than the previous lease's, or 1 for a first lease.
            val lease = MeetingLease(
                locator,
                meetingId,
                0,
                0,
                mediaUserId,
                roomSid,
                (previous?.leaseVersion ?: 0L) + 1L,
                revision,
                leaseExpiresAtMillis + anchorShift,
                renewAfterMillis + anchorShift,
                authVersion,
                sessionNonce,
                mayUseMicrophone == "1",
                mayShareScreen == "1",
                TwilioRoomLeaseBinding(
                    roomSid,
                    identity,
                    credentialExpiresAtMillis + anchorShift,
                ),
            )
            // A renewal must keep every identity field, must not lower the revision, must extend
            // the lease and must arrive before the old lease expired. If any of these fails, the
            // renewal gets no ticket.
            if (previous != null) {
                val activeTwilio = previous.twilio ?: return null
                val continuity = previous.locator == locator &&
                    previous.meetingId == meetingId &&
                    previous.mediaUserId == mediaUserId &&
                    activeTwilio.roomSid == roomSid &&
                    activeTwilio.identity == identity &&
                    previous.authVersion == authVersion &&
                    previous.sessionNonce == sessionNonce &&
                    revision >= previous.revision &&
                    lease.leaseExpiresAtMillis > previous.leaseExpiresAtMillis &&
                    now < previous.leaseExpiresAtMillis
                if (!continuity) return null
            }
            return TwilioMeetingTicket(
                lease,
                title,
                token,
            )
        }

        /**
         * Added to the server Date when bounding how late the issue time may be.
         */
        private const val MAXIMUM_SERVER_CLOCK_SKEW_MILLIS = 1_000L

        /**
         * Returns the value only when it is a valid identifier, and null when it is absent or
         * malformed.
         */
        private fun parseTicketId(fields: Map<String, String>, key: String): String? {
            return fields[key]?.takeIf { it.matches(identifier) }
        }

        /**
         * Accepts the same digit format and 1..2^53-1 range as the subscription revision.
         */
        private fun parseTicketPositive(fields: Map<String, String>, key: String): Long? {
            return fields[key]
                ?.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) }
                ?.toLongOrNull()
                ?.takeIf { it in 1..9_007_199_254_740_991L }
        }
    }
}
