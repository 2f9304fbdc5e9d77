/*
 * Fetches meeting-join authorization from a local session service and checks every field of the
 * reply before exposing it. lookup and recover post a bare locator to the real-lookup endpoint.
 * renew first confirms the session with a keepalive exchange, unless a guest meeting is active,
 * and then posts the expected lease to the lease-renew endpoint. All paths go through request,
 * which rejects any reply whose status, cookies, key set or values differ from the expected shape,
 * moves server timestamps onto the local clock, and wraps the credentials in a
 * RealMeetingAuthorization that may carry a renewed MeetingLease.
 */
package local.meeting.nativecheck

/**
 * renewable gates every lease path: when false, recover and renew return Denied at once, and
 * request never accepts renewal fields, so on a secure transport every reply that is not a
 * recognised denial becomes Unavailable.
 */
class RealMeetingClient(
    private val session: LocalRequestSession,
    private val renewable: Boolean = false
) {
    init {
        session.transport.root
    }

    /**
     * The locator doubles as the meeting id for the access check in request.
     */
    fun lookup(locator: String): RealMeetingResult = request(locator, null)

    /**
     * Requests a fresh lookup for a lease that has not yet expired, and accepts it only if the new
     * lease passes isFreshReplacementOf against previous. Only the locator is sent, so the
     * comparison happens here rather than inside request.
     */
    fun recover(previous: MeetingLease): RealMeetingResult {
        if (!renewable || !session.hasMeetingAccess(previous.meetingId) ||
                System.currentTimeMillis() >= previous.leaseExpiresAtMillis) {
            return RealMeetingResult.Denied
        }
        val result = request(previous.locator, null)
        if (result is RealMeetingResult.Allowed) {
            val lease = result.authorization.lease
            // The clock is read again because the round trip may have outlasted the previous
            // lease. A late or unrelated lease has its authorization discarded before Denied is
            // returned.
            if (System.currentTimeMillis() >= previous.leaseExpiresAtMillis ||
                    lease == null || !lease.isFreshReplacementOf(previous)) {
                result.authorization.discard()
                return RealMeetingResult.Denied
            }
        }
        return result
    }

    fun renew(expected: MeetingLease): RealMeetingResult {
        if (!renewable || !session.hasMeetingAccess(expected.meetingId)) {
            return RealMeetingResult.Denied
        }
        if (System.currentTimeMillis() >= expected.leaseExpiresAtMillis) {
            return RealMeetingResult.Denied
        }
        // Guest sessions skip the keepalive and go straight to lease-renew, where request picks
        // the guest headers.
        if (session.guestMeetingId != null) return request(expected.locator, expected)
        // A thrown keepalive is treated like a missing response, which later maps to Retryable
        // unless the cookie is gone.
        val keepalive = try {
            LocalSessionProtocol.exchange(
                session.transport, "/v1/local-session/keepalive", "", session.requestHeaders()
            )
        } catch (_: Exception) {
            null
        }
        // Read after the exchange, so a cookie dropped during the keepalive yields Denied rather
        // than Retryable.
        if (!session.hasLiveCookie) return RealMeetingResult.Denied
        // A closed denial must have exactly these three keys; one extra key makes a 403 fall
        // through to Retryable.
        val closedDenial = keepalive?.fields?.keys == setOf(
            "v", "scope", "outcome"
        ) && keepalive?.fields?.get("v") == "1" &&
                keepalive?.fields?.get("scope") == "LOCAL_TEST" &&
                keepalive?.fields?.get("outcome") in setOf("DENIED", "NO_ACCESS")
        if (keepalive?.status == 403 && closedDenial) {
            return RealMeetingResult.Denied
        }
        // Only an exact confirmation counts: status 200, no Set-Cookie, no-store caching and
        // exactly these three fields. Anything else, including no response, is Retryable.
        val confirmed = keepalive != null && keepalive.status == 200 && keepalive.setCookies.isEmpty() &&
                keepalive.cacheControl == "no-store" &&
                keepalive.fields == mapOf(
                    "v" to "1", "scope" to "LOCAL_TEST", "outcome" to "SESSION_CURRENT"
                )
        if (!confirmed) return RealMeetingResult.Retryable
        // Checked again because the keepalive round trip used up part of the lease.
        if (System.currentTimeMillis() >= expected.leaseExpiresAtMillis) {
            return RealMeetingResult.Denied
        }
        return request(expected.locator, expected)
    }

    private fun request(
        locator: String,
        expected: MeetingLease?
    ): RealMeetingResult {
        // Renewals check access against the lease's meeting; plain lookups use the locator itself.
        val meetingId = expected?.meetingId ?: locator
        if (!session.hasMeetingAccess(meetingId)) return RealMeetingResult.Denied
        // Access is checked first, so a revoked meeting yields Denied even when the locator is
        // malformed.
        if (!validLocator(locator)) return RealMeetingResult.Unavailable
        return try {
            // Renewal posts the locator plus the expected lease's identifying fields, with numbers
            // as decimal strings.
            val data = if (expected == null) {
                mapOf("locator" to locator)
            } else {
                mapOf(
                    "locator" to locator,
                    "leaseId" to expected.leaseId,
                    "leaseVersion" to expected.leaseVersion.toString(),
                    "meetingId" to expected.meetingId,
                    "sdkAppId" to expected.sdkAppId.toString(),
                    "roomId" to expected.roomId.toString(),
                    "mediaUserId" to expected.mediaUserId
                )
            }
            val activeGuestMeetingId = session.guestMeetingId
            // With a guest meeting active, guest headers are required; a null from guestHeaders
            // returns Denied from request without any exchange.
            val headers = activeGuestMeetingId?.let {
                session.guestHeaders(
                    locator, true
                ) ?: return RealMeetingResult.Denied
            } ?: session.requestHeaders()
            val response = LocalSessionProtocol.exchange(
                session.transport,
                if (expected == null) {
                    "/v1/meetings/real-lookup"
                } else {
                    "/v1/meetings/lease-renew"
                },
                LocalSessionProtocol.form(data),
                headers
            )
            // Access is checked again after the round trip, so a revocation during the exchange
            // overrides any reply.
            if (!session.hasMeetingAccess(meetingId)) return RealMeetingResult.Denied
            val verifiedResponse = response ?: return RealMeetingResult.Unavailable
            val fields = verifiedResponse.fields
            // This single flag sets the expected key set, the required scope, and whether a lease
            // is built.
            val renewalAccepted = renewable && fields["renewalVersion"] == "1"
            val renewalKeys = setOf(
                "renewalVersion", "revision", "leaseId", "leaseVersion",
                "leaseExpiresAtMillis", "renewAfterMillis",
                "authVersion", "sessionNonce"
            )
            // The key set must match exactly: the base keys, plus lifecycleVersion only when
            // present, plus all eight renewal keys when renewal is accepted. Example: a renewal
            // reply carrying lifecycleVersion must have 17 + 1 + 8 = 26 keys.
            val expectedKeys = keys + setOfNotNull(
                fields["lifecycleVersion"]?.let { "lifecycleVersion" }
            ) + if (renewalAccepted) renewalKeys else emptySet()
            val deniedKeys = setOf("v", "scope", "outcome")
            // A three-key body is sorted out first. A 403 with DENIED or NO_ACCESS is Denied, and
            // a cookie-free 503 NOT_CONFIGURED is NotConfigured. Any other such body fails the
            // full check below as Unavailable.
            if (fields.keys == deniedKeys && fields["v"] == "1" &&
                fields["scope"] == "LOCAL_TEST"
            ) {
                if (verifiedResponse.status == 403 &&
                    fields["outcome"] in setOf("DENIED", "NO_ACCESS")
                ) {
                    return RealMeetingResult.Denied
                }
                if (verifiedResponse.status == 503 &&
                    fields["outcome"] == "NOT_CONFIGURED" &&
                    verifiedResponse.setCookies.isEmpty()
                ) {
                    return RealMeetingResult.NotConfigured
                }
            }
            // On a secure transport, only renewal replies with lifecycle version 1 get through.
            if (session.transport.secure &&
                (!renewalAccepted || fields["lifecycleVersion"] != "1")) {
                return RealMeetingResult.Unavailable
            }
            if (verifiedResponse.status != 200 ||
                verifiedResponse.setCookies.isNotEmpty() ||
                fields.keys != expectedKeys ||
                fields["lifecycleVersion"] !in setOf(null, "1") ||
                fields["v"] != "1" ||
                fields["scope"] !=
                (if (renewalAccepted) "RENEWABLE_TRTC" else "CONTROLLED_TRTC") ||
                fields["outcome"] != "ALLOWED" ||
                fields["mode"] != "REAL_TRTC" ||
                fields["principalId"] != session.principalId ||
                fields["locator"] != locator
            ) {
                return RealMeetingResult.Unavailable
            }
            // toIntOrNull rejects digit strings beyond Int range, e.g. "3000000000" gives
            // Unavailable.
            val sdkAppId = positive(fields["sdkAppId"])?.toIntOrNull()
                ?: return RealMeetingResult.Unavailable
            val roomId = positive(fields["roomId"])?.toIntOrNull()
                ?: return RealMeetingResult.Unavailable
            val issuedAt = positive(fields["issuedAtMillis"])?.toLongOrNull()
                ?: return RealMeetingResult.Unavailable
            val expiresAt = positive(fields["expiresAtMillis"])?.toLongOrNull()
                ?: return RealMeetingResult.Unavailable
            val receivedAt = System.currentTimeMillis()
            // The server Date is used only for renewal replies, and a secure transport requires
            // one.
            val serverDate = verifiedResponse.serverDateMillis.takeIf {
                renewalAccepted
            }
            if (renewalAccepted && session.transport.secure && serverDate == null) {
                return RealMeetingResult.Unavailable
            }
            serverDate?.let {
                // The Date must lie in range, and both the request duration and the time since
                // receipt must be within 0 to 5000 ms; otherwise the reply is Unavailable.
                if (it !in 1L until 9007199254730001L ||
                    verifiedResponse.requestDurationMillis !in 0..5_000L ||
                    receivedAt - verifiedResponse.receivedAtMillis !in 0..5_000L
                ) {
                    return RealMeetingResult.Unavailable
                }
            }
            // Server time estimate, padded by a second plus transfer time; the offset maps server timestamps onto the local clock.
            val trustedNow = serverDate?.plus(1000L)
                ?.plus(verifiedResponse.requestDurationMillis)
                ?.plus(receivedAt - verifiedResponse.receivedAtMillis) ?: receivedAt
            // Example: a Date of 100000, a duration of 200 and receipt 50 ms earlier give
            // trustedNow 101250. With receivedAt 101000, serverOffset is -250. Without a Date, the
            // offset is 0.
            val serverOffset = receivedAt - trustedNow
            // Non-renewal replies must carry one fixed sdkAppId. Both timestamps must be whole
            // seconds, issued no later than trustedNow and expiring strictly after it.
            if ((if (renewalAccepted) sdkAppId <= 0 else sdkAppId != 1600165336) || roomId <= 0 ||
                issuedAt % 1000L != 0L || expiresAt % 1000L != 0L ||
                issuedAt > trustedNow || expiresAt <= trustedNow ||
                issuedAt > 9007199254740991L ||
                expiresAt > 9007199254740991L
            ) {
                return RealMeetingResult.Unavailable
            }
            // The credential window must be 1 ms to 60 s; issued 1000000 and expiring 1061000 is
            // rejected.
            if (expiresAt - issuedAt !in 1L..60_000L) {
                return RealMeetingResult.Unavailable
            }
            // The exact key-set check above ensures these keys are present.
            val responseMeetingId = fields["meetingId"]!!
            val mediaUserId = fields["mediaUserId"]!!
            val title = fields["title"]!!
            // A guest may only receive a renewal reply for its own meeting, with mediaUserId and
            // sessionNonce equal to the principal and authVersion guest_v1; any mismatch is Denied
            // rather than Unavailable.
            if (activeGuestMeetingId != null &&
                (!renewalAccepted || responseMeetingId != activeGuestMeetingId ||
                    mediaUserId != session.principalId ||
                    fields["authVersion"] != "guest_v1" ||
                    fields["sessionNonce"] != session.principalId)
            ) {
                return RealMeetingResult.Denied
            }
            // A title must be well-formed, non-blank, at most 256 UTF-8 bytes and free of control
            // characters. Both permission flags must be exactly "0" or "1".
            if (!id.matches(responseMeetingId) || !mediaId.matches(mediaUserId) ||
                !LocalSessionProtocol.wellFormed(title) || title.isBlank() ||
                title.toByteArray(Charsets.UTF_8).size > 256 ||
                title.any { it.code < 32 || it.code == 127 } ||
                fields["mayUseMicrophone"] !in setOf("0", "1") ||
                fields["mayShareScreen"] !in setOf("0", "1")
            ) {
                return RealMeetingResult.Unavailable
            }
            val userSig = fields["userSig"]!!
            if (!token(userSig)) return RealMeetingResult.Unavailable
            val privateMapKey = fields["privateMapKey"]!!
            if (!token(privateMapKey)) return RealMeetingResult.Unavailable
            val serverLease = if (renewalAccepted) {
                val revision = positive(fields["revision"])?.toLongOrNull()
                    ?: return RealMeetingResult.Unavailable
                val version = positive(fields["leaseVersion"])?.toLongOrNull()
                    ?: return RealMeetingResult.Unavailable
                val leaseExpiresAt = positive(fields["leaseExpiresAtMillis"])?.toLongOrNull()
                    ?: return RealMeetingResult.Unavailable
                val renewAfter = positive(fields["renewAfterMillis"])?.toLongOrNull()
                    ?: return RealMeetingResult.Unavailable
                // The lease must end no later than the credentials, after trustedNow, and within
                // 31 s of issuance. renewAfter must fall strictly between trustedNow and the lease
                // end. Example: issuedAt 1000000 allows leaseExpiresAt up to 1031000.
                if (verifiedResponse.cacheControl != "no-store" ||
                    fields["lifecycleVersion"] != "1" ||
                    revision > 9007199254740991L ||
                    version > 9007199254740991L ||
                    leaseExpiresAt > expiresAt || leaseExpiresAt <= trustedNow ||
                    leaseExpiresAt - issuedAt > 31000L ||
                    renewAfter <= trustedNow || renewAfter >= leaseExpiresAt
                ) {
                    return RealMeetingResult.Unavailable
                }
                // A missing field cannot match, because the pattern needs at least one character.
                if (!listOf("leaseId", "authVersion", "sessionNonce").all {
                        id.matches(fields[it] ?: "")
                    }
                ) {
                    return RealMeetingResult.Unavailable
                }
                // Lease times are shifted onto the local clock by serverOffset, the same shift
                // applied to the credential times below.
                MeetingLease(
                    locator = locator,
                    leaseId = fields["leaseId"]!!,
                    leaseVersion = version,
                    meetingId = responseMeetingId,
                    sdkAppId = sdkAppId,
                    roomId = roomId,
                    mediaUserId = mediaUserId,
                    revision = revision,
                    leaseExpiresAtMillis = leaseExpiresAt + serverOffset,
                    renewAfterMillis = renewAfter + serverOffset,
                    authVersion = fields["authVersion"]!!,
                    sessionNonce = fields["sessionNonce"]!!,
                    mayUseMicrophone = fields["mayUseMicrophone"] == "1",
                    mayShareScreen = fields["mayShareScreen"] == "1"
                )
            } else {
                null
            }
            // A renewal must keep the expected identity and screen-share flag, raise leaseVersion
            // by exactly one, not lower revision, and push the local expiry later. It must also
            // arrive before the old lease lapsed; otherwise the result is Denied. Example:
            // expected version 4 accepts only 5.
            if (expected != null) {
                if (serverLease == null || receivedAt >= expected.leaseExpiresAtMillis ||
                    serverLease.leaseVersion != expected.leaseVersion + 1L ||
                    serverLease.leaseId != expected.leaseId ||
                    serverLease.meetingId != expected.meetingId ||
                    serverLease.sdkAppId != expected.sdkAppId ||
                    serverLease.roomId != expected.roomId ||
                    serverLease.mediaUserId != expected.mediaUserId ||
                    serverLease.authVersion != expected.authVersion ||
                    serverLease.sessionNonce != expected.sessionNonce ||
                    !expected.preservesMicrophoneAuthorization(serverLease) ||
                    serverLease.mayShareScreen != expected.mayShareScreen ||
                    serverLease.revision < expected.revision ||
                    serverLease.leaseExpiresAtMillis <= expected.leaseExpiresAtMillis
                ) {
                    return RealMeetingResult.Denied
                }
            }
            val authorization = RealMeetingAuthorization(
                session = session,
                locator = locator,
                meetingId = responseMeetingId,
                title = title,
                sdkAppId = sdkAppId,
                roomId = roomId,
                mediaUserId = mediaUserId,
                issuedAtMillis = issuedAt + serverOffset,
                expiresAtMillis = expiresAt + serverOffset,
                mayUseMicrophone = fields["mayUseMicrophone"] == "1",
                mayShareScreen = fields["mayShareScreen"] == "1",
                credentials = RealMeetingCredentials(userSig, privateMapKey),
                lifecycleVersion = if (fields["lifecycleVersion"] == "1") 1 else null,
                lease = serverLease
            )
            // On a failed session match, the newly built authorization goes through discard before
            // Denied is returned.
            if (!authorization.matches(session)) {
                authorization.discard()
                return RealMeetingResult.Denied
            }
            RealMeetingResult.Allowed(authorization)
        } catch (_: Exception) {
            if (session.hasMeetingAccess(meetingId)) {
                RealMeetingResult.Unavailable
            } else {
                RealMeetingResult.Denied
            }
        }
    }

    companion object {
        /**
         * Both patterns share the alphabet of letters, digits, underscore and hyphen; id allows up
         * to 128 characters and mediaId up to 32.
         */
        private val id = Regex("[A-Za-z0-9_-]{1,128}")
        private val mediaId = Regex("[A-Za-z0-9_-]{1,32}")
        /**
         * The 17 fields every allowed reply must carry.
         */
        private val keys = setOf(
            "v", "scope", "outcome", "mode", "principalId",
            "locator", "meetingId", "title", "sdkAppId", "roomId",
            "mediaUserId", "userSig", "privateMapKey",
            "issuedAtMillis", "expiresAtMillis",
            "mayUseMicrophone", "mayShareScreen"
        )

        /**
         * A locator must be well-formed, non-blank, at most 512 UTF-8 bytes, and contain no
         * control characters or DEL.
         */
        private fun validLocator(value: String): Boolean =
            LocalSessionProtocol.wellFormed(value) && value.toByteArray(Charsets.UTF_8).size <= 512 &&
                value.isNotBlank() && value.none { it.code < 32 || it.code == 127 }

        /**
         * Passes 1 to 16 digits with no leading zero, so null, zero, signs and "007" all yield
         * null.
         */
        private fun positive(value: String?): String? = value.takeIf {
            it?.matches(Regex("[1-9][0-9]{0,15}")) == true
        }

        /**
         * A credential must be 16 to 2048 characters from letters, digits, '*', '_' and '-', and
         * must not start with MOCK_ONLY_.
         */
        private fun token(value: String): Boolean = !value.startsWith("MOCK_ONLY_") &&
                value.matches(Regex("[A-Za-z0-9*_-]{16,2048}"))
    }
}
