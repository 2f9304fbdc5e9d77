/*
 * Fetches and strictly validates a meeting's state from a local endpoint, and sends end and
 * member-removal requests. stateResult checks access and the identifier, picks guest or regular
 * headers, performs the GET, then checks access again. It maps one exact 403 shape to Forbidden
 * and hands everything else to parse, whose null result becomes Unavailable. change posts a form
 * and succeeds only when the reply echoes the principal, the meeting and, for removals, the
 * member. Exceptions are swallowed: stateResult maps them by current access, and change returns
 * false.
 */
package local.meeting.nativecheck

internal class MeetingLifecycleClient(private val session: LocalRequestSession) {
    /**
     * Forbidden and Unavailable both collapse to null here, so callers that must tell them apart
     * use stateResult.
     */
    fun state(id: String) = (stateResult(id) as? MeetingLifecycleResult.Current)?.state

    fun stateResult(id: String): MeetingLifecycleResult {
        return try {
            if (!session.hasMeetingAccess(id) || !id.matches(identity)) return MeetingLifecycleResult.Forbidden
            val guestMeeting = session.guestMeetingId != null
            // Missing headers leave response null, which yields Unavailable.
            val headers = if (guestMeeting) session.guestHeaders(id, true) else session.requestHeaders()
            val response = headers?.let { LocalSessionProtocol.get(session.transport, "/v1/meetings/state", "meetingId=$id", it) }
            // Access is checked again after the call, so access lost while the request ran reports
            // Forbidden even when a valid response arrived.
            if (!session.hasMeetingAccess(id)) return MeetingLifecycleResult.Forbidden
            if (response == null) return MeetingLifecycleResult.Unavailable
            // Only a 403 with exactly these three keys and one of the two outcomes counts as
            // Forbidden; any other 403 reaches parse, which requires status 200 and so yields
            // Unavailable.
            if (response.status == 403 &&
                response.fields.keys == setOf("v", "scope", "outcome") && response.fields["v"] == "1" &&
                response.fields["scope"] == "LOCAL_TEST" && response.fields["outcome"] in setOf("DENIED", "NO_ACCESS")
            ) return MeetingLifecycleResult.Forbidden
            parse(response, session.principalId, id)?.let { MeetingLifecycleResult.Current(it) } ?: MeetingLifecycleResult.Unavailable
        } catch (e: Exception) {
            // Failures are reported the same way as the up-front check: Forbidden once access is
            // gone, otherwise Unavailable.
            if (session.hasMeetingAccess(id)) MeetingLifecycleResult.Unavailable else MeetingLifecycleResult.Forbidden
        }
    }

    fun end(id: String) = change(id, null)
    fun remove(id: String, principal: String) = change(id, principal)

    private fun change(id: String, member: String?): Boolean {
        return try {
            // A null member means ending the meeting; a given member must match the identifier
            // pattern, so an empty principal is refused before any request.
            if (!session.hasLiveCookie || !id.matches(identity) || member?.matches(identity) == false) return false
            // Insertion order is kept, so meetingId precedes principalId in the values passed to
            // form.
            val values = linkedMapOf("meetingId" to id)
            member?.let { values["principalId"] = it }
            val success = (if (member == null) {
                LocalSessionProtocol.exchange(session.transport, "/v1/meetings/end", LocalSessionProtocol.form(values), session.requestHeaders())
            } else {
                LocalSessionProtocol.exchange(session.transport, "/v1/meetings/members/remove", LocalSessionProtocol.form(values), session.requestHeaders())
            })?.takeIf {
                // The expected key set gains memberId only for removals, e.g. removing "bob" from
                // "m1" needs outcome REMOVED with memberId "bob" and meetingId "m1".
                session.hasLiveCookie &&
                it.status == 200 && it.setCookies.isEmpty() && it.cacheControl == "no-store" &&
                it.fields.keys == setOf("v", "scope", "outcome", "principalId", "meetingId") + (if (member == null) emptySet() else setOf("memberId")) &&
                it.fields["v"] == "1" && it.fields["scope"] == "LOCAL_TEST" && it.fields["outcome"] == (if (member == null) "ENDED" else "REMOVED") &&
                it.fields["principalId"] == session.principalId && it.fields["meetingId"] == id &&
                (member == null || it.fields["memberId"] == member)
            } != null
            success
        } catch (e: Exception) { false }
    }

    companion object {
        private val identity = "[A-Za-z0-9_-]{1,128}".toRegex()

        // Plain decimal without leading zeros, limited to the JavaScript safe integer range.
        private fun number(value: String?) = value?.takeIf { it matches "0|[1-9][0-9]{0,15}".toRegex() }?.toLongOrNull()?.takeIf { it <= 9_007_199_254_740_991L }

        // Strict validation of a meeting state response: any missing, malformed or unexpected field rejects it.
        internal fun parse(r: LocalSessionResponse, principal: String, id: String): MeetingLifecycleState? {
            // memberCount bounds every per-member loop; "3" requires principal0 through principal2
            // and the matching indexed fields.
            val f = r.fields; val memberCount = number(f["memberCount"])?.takeIf { it in 1L..128L }?.toInt() ?: return null
            // Revision must be positive, while expiresAtMillis may be 0.
            val revision = number(f["revision"])?.takeIf { it > 0 } ?: return null; val expires = number(f["expiresAtMillis"]) ?: return null
            val title = f["title"] ?: return null
            // businessExpiry, if present, must be NONE with expiry 0 and media configured;
            // configured media otherwise needs a positive expiry, so mediaConfigured "1" with
            // expiry "0" and no businessExpiry is rejected.
            if (!(r.status == 200 && r.setCookies.isEmpty() && r.cacheControl == "no-store" && f["v"] == "1" && f["scope"] == "LOCAL_TEST" &&
                f["outcome"] == "MEETING_STATE" && f["principalId"] == principal && f["meetingId"] == id && id matches identity &&
                LocalSessionProtocol.wellFormed(title) && title.isNotBlank() && title.toByteArray(Charsets.UTF_8).size <= 256 &&
                title.none { it.code < 0x20 || it.code == 0x7F } &&
                f["phase"] in setOf("ACTIVE", "ENDED", "EXPIRED") && f["role"] in setOf("HOST", "MEMBER") &&
                f["mediaConfigured"] in setOf("0", "1") && (f["businessExpiry"] == null || (f["businessExpiry"] == "NONE" && expires == 0L && f["mediaConfigured"] == "1")) &&
                (f["mediaConfigured"] != "1" || expires > 0L || f["businessExpiry"] == "NONE"))) return null
            // Keys are added as they are consumed, and the final check demands exact equality, so
            // any extra or stray field rejects the response.
            val allowed = mutableSetOf("v", "scope", "outcome", "principalId", "meetingId", "title", "phase", "role", "mediaConfigured", "revision", "memberCount", "expiresAtMillis")
            if (f["businessExpiry"] != null) allowed += "businessExpiry"
            // Because map is inline, each return null here leaves parse itself, not just the
            // lambda.
            val members = (0 until memberCount).map { i ->
                allowed += listOf("principal$i", "role$i", "state$i", "microphone$i", "sharing$i")
                val pid = f["principal$i"] ?: return null; val role = f["role$i"] ?: return null
                val state = f["state$i"] ?: return null
                if (!pid.matches(identity) || role !in setOf("HOST", "MEMBER") || state !in setOf("ACTIVE", "REMOVED") ||
                    f["microphone$i"] !in setOf("0", "1") || f["sharing$i"] !in setOf("0", "1")
                ) return null
                MeetingLifecycleMember(pid, role, state, f["microphone$i"] == "1", f["sharing$i"] == "1")
            }.toMutableList()
            var sdkAppId: Int? = null; var roomId: Int? = null
            if (f["mediaBinding"] != null) {
                allowed += listOf("mediaBinding", "mediaSdkAppId", "mediaRoomId")
                if (f["mediaBinding"] != "TRTC_ROSTER_V1" || f["mediaConfigured"] != "1") return null
                sdkAppId = number(f["mediaSdkAppId"])?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt() ?: return null
                roomId = number(f["mediaRoomId"])?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.toInt() ?: return null
                val mediaIds = mutableSetOf<String>()
                for (i in 0 until memberCount) {
                    allowed += "mediaUser$i"
                    val value = f["mediaUser$i"] ?: return null
                    // An empty value means that member has no media identity, but the key itself
                    // must still be present.
                    if (value.isEmpty()) continue
                    // A non-empty media id needs an ACTIVE member and must be unique across the
                    // roster.
                    if (!value.matches("[A-Za-z0-9_-]{1,32}".toRegex()) || members[i].state != "ACTIVE" ||
                        !mediaIds.add(value)
                    ) return null
                    members[i] = members[i].copy(mediaUserId = value)
                }
            }
            // singleOrNull demands exactly one entry for the caller and exactly one host;
            // duplicates reject.
            val own = members.singleOrNull { it.principalId == principal } ?: return null
            val host = members.singleOrNull { it.role == "HOST" } ?: return null
            // The distinct-principal count rejects repeated principal ids, and the caller's roster
            // role must equal the top-level role.
            if (f.keys != allowed || members.map { it.principalId }.toSet().size != memberCount ||
                own.state != "ACTIVE" || own.role != f["role"] || host.state != "ACTIVE"
            ) return null
            // phase and role are non-null here because the earlier check required each to be in a
            // fixed set.
            return MeetingLifecycleState(
                id, title, f["phase"]!!, f["role"]!!,
                f["mediaConfigured"] == "1", revision, expires, members.toList(),
                f["businessExpiry"], sdkAppId, roomId
            )
        }
    }
}
