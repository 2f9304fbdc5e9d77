/*
 * Talks to the guest-meeting endpoints under one root path. A guest joins with start, which builds
 * a guest session from the returned token, and then polls status. A cookie-holding host reads and
 * changes settings and decides on guests, and either side may file a report. Every reply goes
 * through responseFields, which demands HTTP 200, no cookies, no-store caching and the right
 * version, scope and outcome, and then an exact key set, so unexpected fields fail closed. Error
 * replies are sorted by failure into Denied, RateLimited or Unavailable, and any thrown exception
 * becomes Unavailable, null or false.
 */
package local.meeting.nativecheck

class GuestMeetingClient(private val session: LocalRequestSession) {
    fun status(): GuestMeetingResult {
        return try {
            // A session without a guest meeting id has nothing to poll, so it is denied before any
            // request is made.
            val meetingId = session.guestMeetingId ?: return GuestMeetingResult.Denied
            val headers = session.guestHeaders(meetingId, false)
                ?: return GuestMeetingResult.Denied
            val response = exchange(
                session.transport,
                "$root/status",
                mapOf("meetingId" to meetingId),
                headers
            )
            // A reply that is not a valid GUEST_STATUS success is handed to failure, so a 403 or
            // 429 keeps its meaning instead of becoming Unavailable.
            val fields = responseFields(response, "GUEST_MEETING", "GUEST_STATUS")
                ?: return failure(response)
            // The key set must be exactly the envelope plus meetingId and status, and both echoed
            // ids must match this session, or the reply is treated as Unavailable.
            if (fields.keys != envelope + setOf("meetingId", "status") ||
                fields["meetingId"] != meetingId || fields["principalId"] != session.principalId
            ) return GuestMeetingResult.Unavailable
            val status = fields["status"].toGuestStatus()
                ?: return GuestMeetingResult.Unavailable
            // A null from the session's status update is reported as Denied rather than
            // Unavailable.
            val updated = session.updateGuestStatus(status) ?: return GuestMeetingResult.Denied
            GuestMeetingResult.Admission(session, updated)
        } catch (_: Throwable) {
            GuestMeetingResult.Unavailable
        }
    }

    fun settings(meetingId: String): GuestMeetingSettings? = readSettings(
        meetingId, "$root/settings", null
    )

    /**
     * Returns the settings only when the echoed enabled flag equals the one requested, so a reply
     * that did not apply the change yields null.
     */
    fun setAccess(meetingId: String, enabled: Boolean): GuestMeetingSettings? = readSettings(
        meetingId, "$root/settings", mapOf("meetingId" to meetingId, "enabled" to enabled.bit())
    )?.takeIf { it.enabled == enabled }

    fun decide(meetingId: String, guestId: String, accept: Boolean): GuestMeetingSettings? {
        // The guest id is checked locally against the same guest_ plus 22 character form that
        // readSettings accepts, so a malformed id never reaches the server.
        if (!guestIdPattern.matches(guestId)) return null
        return readSettings(
            meetingId,
            "$root/decision",
            mapOf("meetingId" to meetingId, "guestId" to guestId, "accept" to accept.bit())
        )
    }

    fun report(
        meetingId: String,
        targetId: String,
        category: String,
        detail: String,
        operationId: String
    ): Boolean {
        // Rejects bad input before any request: the meeting id must have nine digits, the target
        // and operation ids 1 to 128 URL-safe characters, the target must not be the caller, the
        // category one of two values and the detail non-blank.
        if (!meetingIdPattern.matches(meetingId) || !identity.matches(targetId) ||
            targetId == session.principalId || !identity.matches(operationId) ||
            category !in setOf("CONTENT", "HARASSMENT") || detail.isBlank() ||
            !LocalSessionProtocol.wellFormed(detail)
        ) return false
        // The detail must not contain NUL characters and must fit in 5800 UTF-8 bytes.
        if ('\u0000' in detail || detail.toByteArray(Charsets.UTF_8).size > 5800) return false
        return try {
            // A guest session sends its guest headers for this meeting, otherwise a live cookie
            // session sends its normal headers, and with neither nothing is sent.
            val headers = if (session.guestMeetingId != null) session.guestHeaders(meetingId, true)
            else if (session.hasLiveCookie) session.requestHeaders() else null
            if (headers == null) return false
            val fields = responseFields(
                exchange(
                    session.transport,
                    "$root/report",
                    mapOf(
                        "meetingId" to meetingId,
                        "targetId" to targetId,
                        "category" to category,
                        "detail" to detail,
                        "operationId" to operationId
                    ),
                    headers
                ),
                "LOCAL_TEST",
                "REPORT_RECEIVED"
            ) ?: return false
            // Meeting access is checked after the reply arrives, so a report counts only if the
            // session still has access and the server echoes this caller and operation id with
            // RECEIVED or RESOLVED.
            session.hasMeetingAccess(meetingId) &&
                fields.keys == envelope + setOf("operationId", "status") &&
                fields["principalId"] == session.principalId &&
                fields["operationId"] == operationId && fields["status"] in setOf("RECEIVED", "RESOLVED")
        } catch (_: Throwable) {
            false
        }
    }

    private fun readSettings(
        meetingId: String,
        path: String,
        parameters: Map<String, String>?
    ): GuestMeetingSettings? {
        return try {
            // Only a session with a live cookie may read or change settings.
            if (!session.hasLiveCookie || !meetingIdPattern.matches(meetingId)) return null
            val headers = session.requestHeaders()
            // Without parameters the meeting id goes in the query string of a GET, and with
            // parameters they are sent form-encoded through exchange.
            val response = if (parameters == null) LocalSessionProtocol.get(
                session.transport, path, "meetingId=$meetingId", headers
            ) else exchange(
                session.transport, path, parameters, headers
            )
            val fields = responseFields(response, "LOCAL_TEST", "GUEST_SETTINGS") ?: return null
            // The cookie is checked again after the reply, so a session that lost it during the
            // call gets no result.
            if (!session.hasLiveCookie || fields["principalId"] != session.principalId ||
                fields["meetingId"] != meetingId) return null
            val enabled = when (fields["enabled"]) {
                "1" -> true
                "0" -> false
                else -> return null
            }
            // The count must be a plain decimal without leading zeros and must then fall in 0 to
            // 128, so "007" fails the pattern and "200" passes it but fails the range.
            val count = Regex("0|[1-9][0-9]{0,2}").matches(fields["count"].orEmpty())
                .takeIf { it }?.let { fields["count"]?.toIntOrNull() }
                ?.takeIf { it in 0..128 } ?: return null
            // Starts from the fixed keys and grows by guestN and statusN for each index, so a
            // count of 2 expects 11 keys in total.
            val expected = (envelope + setOf("meetingId", "enabled", "count")).toMutableSet()
            val guests = mutableSetOf<String>()
            val participants = buildList {
                for (index in 0 until count) {
                    val guestKey = "guest$index"
                    val statusKey = "status$index"
                    expected += guestKey
                    expected += statusKey
                    // guests.add returns false for a repeated id, so a duplicate guest fails the
                    // whole read, and the return null inside buildList leaves readSettings itself.
                    val guestId = fields[guestKey]?.takeIf {
                        guestIdPattern.matches(it) && guests.add(it)
                    } ?: return null
                    val status = fields[statusKey].toGuestStatus() ?: return null
                    add(GuestMeetingParticipant(guestId, status.name))
                }
            }
            // Any extra or missing key compared with the expected set rejects the reply.
            if (fields.keys != expected) null else GuestMeetingSettings(enabled, participants)
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        private const val root = "/v1/guest-meetings"
        private val meetingIdPattern = Regex("[0-9]{9}")
        private val guestIdPattern = Regex("guest_[A-Za-z0-9_-]{22}")
        private val identity = Regex("[A-Za-z0-9_-]{1,128}")
        private val token = Regex("[A-Za-z0-9_-]{43}")
        private val envelope = setOf("v", "scope", "outcome", "principalId")

        fun start(endpoint: ServiceEndpoint, meetingId: String): GuestMeetingResult {
            return try {
                if (!meetingIdPattern.matches(meetingId)) return GuestMeetingResult.Denied
                // The join carries only the base headers plus a screen-share flag, because no
                // session exists before the join.
                val response = exchange(
                    endpoint,
                    "$root/join",
                    mapOf("meetingId" to meetingId),
                    LocalSessionProtocol.headers(null) +
                        ("X-Meeting-Guest-Screen-Share" to "1")
                )
                val fields = responseFields(response, "GUEST_MEETING", "GUEST_SESSION")
                if (fields == null) {
                    return failure(response)
                }
                if (fields.keys != envelope + setOf("meetingId", "status", "token") ||
                    fields["meetingId"] != meetingId
                ) return GuestMeetingResult.Unavailable
                // The guest id arrives as principalId, and the bearer token must be exactly 43
                // URL-safe characters.
                val guestId = fields["principalId"]?.takeIf { guestIdPattern.matches(it) }
                    ?: return GuestMeetingResult.Unavailable
                val bearer = fields["token"]?.takeIf { token.matches(it) }
                    ?: return GuestMeetingResult.Unavailable
                // A join that comes back already REJECTED grants no admission and is reported as
                // Unavailable.
                val status = fields["status"].toGuestStatus()?.takeIf {
                    it != GuestMeetingStatus.REJECTED
                } ?: return GuestMeetingResult.Unavailable
                val credential = GuestMeetingCredential(meetingId, bearer, status)
                GuestMeetingResult.Admission(
                    LocalRequestSession.meetingGuest(endpoint, guestId, credential), status
                )
            } catch (_: Throwable) {
                GuestMeetingResult.Unavailable
            }
        }

        private fun exchange(
            endpoint: ServiceEndpoint,
            path: String,
            parameters: Map<String, String>,
            headers: Map<String, String>
        ) = LocalSessionProtocol.exchange(
            endpoint, path, LocalSessionProtocol.form(parameters), headers
        )

        private fun responseFields(
            response: LocalSessionResponse?,
            scope: String,
            outcome: String
        ): Map<String, String>? = response?.takeIf {
            // A success needs status 200, no Set-Cookie headers and a Cache-Control of exactly
            // no-store, and then version 1 with the expected scope and outcome.
            it.status == 200 && it.setCookies.isEmpty() && it.cacheControl == "no-store"
        }?.fields?.takeIf {
            it["v"] == "1" && it["scope"] == scope && it["outcome"] == outcome
        }

        private fun failure(response: LocalSessionResponse?): GuestMeetingResult {
            val reply = response ?: return GuestMeetingResult.Unavailable
            val fields = reply
                .takeIf { it.setCookies.isEmpty() && it.cacheControl == "no-store" }
                ?.fields?.takeIf {
                    // Error bodies must hold exactly the three keys, without principalId, and use
                    // scope LOCAL_TEST.
                    it.keys == setOf("v", "scope", "outcome") && it["v"] == "1" &&
                        it["scope"] == "LOCAL_TEST"
                } ?: return GuestMeetingResult.Unavailable
            // Only 403 with NO_ACCESS or DENIED and 429 with RATE_LIMITED carry meaning, and any
            // other status or outcome is Unavailable.
            return when {
                reply.status == 403 && fields["outcome"] in setOf("NO_ACCESS", "DENIED") ->
                    GuestMeetingResult.Denied
                reply.status == 429 && fields["outcome"] == "RATE_LIMITED" ->
                    GuestMeetingResult.RateLimited
                else -> GuestMeetingResult.Unavailable
            }
        }

        /**
         * Matches the enum name exactly and case-sensitively, so null or an unknown name gives
         * null.
         */
        private fun String?.toGuestStatus() =
            GuestMeetingStatus.entries.firstOrNull { it.name == this }

        /**
         * Encodes flags the same way readSettings decodes enabled.
         */
        private fun Boolean.bit() = if (this) "1" else "0"
    }
}

/**
 * Adds the guest token as a bearer Authorization header on top of the base headers.
 */
internal fun guestBearerHeaders(bearer: String): Map<String, String> = LocalSessionProtocol.headers(
    null
) + ("Authorization" to "Bearer $bearer")
