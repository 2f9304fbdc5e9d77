package local.meeting.nativecheck

/**
 * The planning calls of one signed-in session (guest sessions have no cookie and get no answer).
 *
 * Wire format (LocalSessionProtocol: form-encoded bodies and replies, session cookie on every
 * request). Every confirmed reply is status 200 with no Set-Cookie, Cache-Control: no-store and
 * exactly the keys listed, starting v=1, scope=LOCAL_TEST, principalId = the caller. Any other
 * status or shape (the standard 403 {v, scope, outcome=DENIED} for a caller without rights, or 409
 * {v, scope, outcome=CONFLICT} for a stale revision) counts as not confirmed. Ids are
 * [A-Za-z0-9_-]{1,128}; numbers are decimal without leading zeros, 0 to 2^53-1; flags are 0 or 1;
 * a title is non-blank, at most 256 UTF-8 bytes, without control characters. Lists use indexed
 * keys name0, name1, …
 *
 * - POST /v1/meetings/plan (create): operationId, title, peerCount (0-2), peer0 … (ascending
 *   ids, never the caller; a six-digit peer names that account, as the reservation form takes
 *   accounts), startTime, endTime (both 0 = an immediate meeting that starts at once,
 *   else 0 < startTime < endTime <= startTime + 24 h, in epoch milliseconds), waitingRoom.
 *   GET /v1/meetings/plan-receipt?operationId= (receipt): the stored outcome of that operation.
 *   Replies repeat every request field unchanged:
 *   PLANNED {v, scope, outcome, principalId, operationId, title, peerCount, peer0 …, startTime,
 *   endTime, waitingRoom, meetingId}; NOT_PLANNED (nothing created, e.g. a peer is not a contact
 *   or a block stands between them) and INVALID (parameters refused) with the same keys without
 *   meetingId; from the receipt also UNOBSERVED {v, scope, outcome, principalId, operationId}
 *   when no such operation of the caller is known. A repeated create with the same operationId
 *   answers the stored outcome and creates nothing. meetingId is nine digits (the https join page
 *   takes nine-digit numbers). An immediate meeting is ACTIVE at once with the caller as HOST; a
 *   reserved one is SCHEDULED until startTime, ACTIVE until endTime, then ENDED.
 * - GET /v1/meetings/plans[?after=meetingId]: PLAN_LIST {v, scope, outcome, principalId, count
 *   (0-10), nextCursor, meetingId{i}, title{i}, startTime{i}, endTime{i}, status{i} (SCHEDULED,
 *   ACTIVE, ENDED, CANCELLED), waitingRoom{i}, revision{i} (>= 1)}: the meetings the caller hosts
 *   or was planned into, in ascending ASCII order of meetingId, each after the cursor; nextCursor
 *   is "" or, only with count 10, the last row's meetingId.
 * - GET /v1/meetings/management?meetingId=: MEETING_MANAGEMENT {v, scope, outcome, principalId,
 *   meetingId, title, revision (>= 1), startTime, endTime, waitingRoom, status, hostId,
 *   memberCount (1-128), member{i}, role{i} (HOST, COHOST, MEMBER), admission{i} (WAITING,
 *   REJECTED, ADMITTED)}; members distinct, exactly one HOST and hostId names it.
 * - POST /v1/meetings/manage: meetingId, revision (the one the client holds), action (ADMIT,
 *   REJECT, SET_COHOST, REVOKE_COHOST, TRANSFER_HOST, CANCEL), target ("" for CANCEL). Reply as
 *   management, with a revision greater than the one sent.
 * - POST /v1/meetings/admission: meetingId. MEETING_ADMISSION {v, scope, outcome, principalId,
 *   meetingId, status (ADMITTED, WAITING, REJECTED, NOT_STARTED, ENDED, NO_ACCESS), title ("" only
 *   with NO_ACCESS)}. Answers for every meeting number, planned or not (unknown numbers are
 *   NO_ACCESS). The host and cohosts are ADMITTED (the host of an immediate meeting at once); with
 *   a waiting room this call puts anyone else in the waiting list (WAITING) until the host admits
 *   or rejects them. ADMITTED must let real-lookup and /v1/meetings/state admit the caller.
 * - GET /v1/meetings/controls?meetingId=: MEETING_CONTROLS {v, scope, outcome, principalId,
 *   meetingId, revision (>= 1), hostId, locked, memberCount (1-128), member{i}, state{i} (ACTIVE,
 *   REMOVED), microphoneAllowed{i}, mayUseMicrophone{i}, handRaised{i}}; members distinct, hostId
 *   among them. mayUseMicrophone is the right in force and agrees with the lifecycle roster's
 *   microphone{i}; microphoneAllowed is the standing permission.
 * - POST /v1/meetings/controls: meetingId, revision, action (RAISE_HAND, LOWER_HAND, MUTE_ALL,
 *   DENY_MICROPHONE, ALLOW_MICROPHONE, LOCK, UNLOCK), target ("" except for DENY/ALLOW_MICROPHONE).
 *   Reply as controls, with a revision greater than the one sent.
 */
internal class MeetingPlanningClient(private val session: LocalRequestSession) {
    fun create(op: MeetingPlanOperation): MeetingPlanResult =
        planned(op, post("/v1/meetings/plan", mapOf("operationId" to op.operationId) + echo(op)), false)

    fun receipt(op: MeetingPlanOperation): MeetingPlanResult =
        if (!id(op.operationId)) MeetingPlanResult.Unavailable
        else planned(op, get("/v1/meetings/plan-receipt", "operationId=${op.operationId}"), true)

    fun plans(after: String): MeetingPlanPage? {
        if (after.isNotEmpty() && !id(after)) return null
        val f = get("/v1/meetings/plans", if (after.isEmpty()) null else "after=$after") ?: return null
        val count = number(f["count"])?.takeIf { it in 0L..10L }?.toInt() ?: return null
        val keys = mutableSetOf("v", "scope", "outcome", "principalId", "count", "nextCursor")
        val rows = (0 until count).map { i ->
            keys += listOf("meetingId$i", "title$i", "startTime$i", "endTime$i", "status$i", "waitingRoom$i", "revision$i")
            MeetingPlanRow(
                f["meetingId$i"]?.takeIf { id(it) } ?: return null,
                f["title$i"]?.takeIf { title(it) } ?: return null,
                number(f["startTime$i"]) ?: return null,
                number(f["endTime$i"]) ?: return null,
                f["status$i"]?.takeIf { it in STATUSES } ?: return null,
                flag(f["waitingRoom$i"]) ?: return null,
                number(f["revision$i"])?.takeIf { it > 0L } ?: return null,
            )
        }
        val ids = rows.map { it.meetingId }
        val cursor = f["nextCursor"] ?: return null
        // Rows ascend strictly from the cursor, so a repeated or reordered page is refused.
        if (f["outcome"] != "PLAN_LIST" || f.keys != keys ||
            (listOf(after) + ids).zipWithNext().any { (a, b) -> a.isNotEmpty() && a >= b } ||
            cursor.isNotEmpty() && (count != 10 || cursor != ids.last())
        ) return null
        return MeetingPlanPage(rows, cursor)
    }

    fun management(meetingId: String): MeetingManagement? =
        if (!id(meetingId)) null else management(meetingId, get("/v1/meetings/management", "meetingId=$meetingId"))

    fun manage(state: MeetingManagement, action: String, target: String): MeetingManagement? =
        management(state.meetingId, post("/v1/meetings/manage", change(state.meetingId, state.revision, action, target)))

    fun admission(meetingId: String): MeetingAdmission? {
        if (!id(meetingId)) return null
        val f = post("/v1/meetings/admission", mapOf("meetingId" to meetingId)) ?: return null
        val status = f["status"]
        val name = f["title"] ?: return null
        if (f.keys != setOf("v", "scope", "outcome", "principalId", "meetingId", "status", "title") ||
            f["outcome"] != "MEETING_ADMISSION" || f["meetingId"] != meetingId ||
            status !in setOf("ADMITTED", "WAITING", "REJECTED", "NOT_STARTED", "ENDED", "NO_ACCESS") ||
            !(title(name) || name.isEmpty() && status == "NO_ACCESS")
        ) return null
        return MeetingAdmission(meetingId, status!!, name)
    }

    fun controls(meetingId: String): MeetingControls? =
        if (!id(meetingId)) null else controls(meetingId, get("/v1/meetings/controls", "meetingId=$meetingId"))

    fun control(state: MeetingControls, action: String, target: String): MeetingControls? =
        controls(state.meetingId, post("/v1/meetings/controls", change(state.meetingId, state.revision, action, target)))

    private fun change(meetingId: String, revision: Long, action: String, target: String) =
        mapOf("meetingId" to meetingId, "revision" to revision.toString(), "action" to action, "target" to target)

    // The operation's fields as sent and as every create or receipt answer must repeat them.
    private fun echo(op: MeetingPlanOperation): Map<String, String> =
        linkedMapOf("title" to op.title, "peerCount" to op.peers.size.toString()) +
            op.peers.mapIndexed { i, peer -> "peer$i" to peer } +
            listOf("startTime" to op.startTime.toString(), "endTime" to op.endTime.toString(), "waitingRoom" to if (op.waitingRoom) "1" else "0")

    private fun planned(op: MeetingPlanOperation, f: Map<String, String>?, receipt: Boolean): MeetingPlanResult {
        if (f == null || f["operationId"] != op.operationId) return MeetingPlanResult.Unavailable
        val envelope = setOf("v", "scope", "outcome", "principalId", "operationId")
        if (receipt && f["outcome"] == "UNOBSERVED") {
            return if (f.keys == envelope) MeetingPlanResult.Unobserved else MeetingPlanResult.Unavailable
        }
        val echo = echo(op)
        // An answer that does not repeat this operation exactly cannot describe it.
        if (echo.any { (name, value) -> f[name] != value }) return MeetingPlanResult.Unavailable
        val keys = envelope + echo.keys
        val meetingId = f["meetingId"]
        return when {
            f["outcome"] == "PLANNED" && f.keys == keys + "meetingId" && meetingId != null && id(meetingId) ->
                MeetingPlanResult.Planned(op, meetingId)
            f["outcome"] == "NOT_PLANNED" && f.keys == keys -> MeetingPlanResult.NotPlanned(op)
            f["outcome"] == "INVALID" && f.keys == keys -> MeetingPlanResult.Invalid(op)
            else -> MeetingPlanResult.Unavailable
        }
    }

    private fun management(meetingId: String, f: Map<String, String>?): MeetingManagement? {
        f ?: return null
        val count = number(f["memberCount"])?.takeIf { it in 1L..128L }?.toInt() ?: return null
        val keys = mutableSetOf(
            "v", "scope", "outcome", "principalId", "meetingId", "title", "revision", "startTime",
            "endTime", "waitingRoom", "status", "hostId", "memberCount",
        )
        val members = (0 until count).map { i ->
            keys += listOf("member$i", "role$i", "admission$i")
            MeetingManagedMember(
                f["member$i"]?.takeIf { id(it) } ?: return null,
                f["role$i"]?.takeIf { it in setOf("HOST", "COHOST", "MEMBER") } ?: return null,
                f["admission$i"]?.takeIf { it in setOf("WAITING", "REJECTED", "ADMITTED") } ?: return null,
            )
        }
        val host = members.singleOrNull { it.role == "HOST" } ?: return null
        val title = f["title"]?.takeIf { title(it) } ?: return null
        if (f.keys != keys || f["outcome"] != "MEETING_MANAGEMENT" || f["meetingId"] != meetingId ||
            f["hostId"] != host.principalId || f["status"] !in STATUSES ||
            members.map { it.principalId }.toSet().size != count
        ) return null
        return MeetingManagement(
            session.principalId, meetingId, title,
            number(f["revision"])?.takeIf { it > 0L } ?: return null,
            number(f["startTime"]) ?: return null,
            number(f["endTime"]) ?: return null,
            flag(f["waitingRoom"]) ?: return null,
            f["status"]!!, host.principalId, members,
        )
    }

    private fun controls(meetingId: String, f: Map<String, String>?): MeetingControls? {
        f ?: return null
        val count = number(f["memberCount"])?.takeIf { it in 1L..128L }?.toInt() ?: return null
        val keys = mutableSetOf("v", "scope", "outcome", "principalId", "meetingId", "revision", "hostId", "locked", "memberCount")
        val members = (0 until count).map { i ->
            keys += listOf("member$i", "state$i", "microphoneAllowed$i", "mayUseMicrophone$i", "handRaised$i")
            MeetingControlMember(
                f["member$i"]?.takeIf { id(it) } ?: return null,
                f["state$i"]?.takeIf { it in setOf("ACTIVE", "REMOVED") } ?: return null,
                flag(f["microphoneAllowed$i"]) ?: return null,
                flag(f["mayUseMicrophone$i"]) ?: return null,
                flag(f["handRaised$i"]) ?: return null,
            )
        }
        val hostId = f["hostId"]
        if (f.keys != keys || f["outcome"] != "MEETING_CONTROLS" || f["meetingId"] != meetingId ||
            hostId == null || members.none { it.principalId == hostId } ||
            members.map { it.principalId }.toSet().size != count
        ) return null
        return MeetingControls(
            session.principalId, meetingId,
            number(f["revision"])?.takeIf { it > 0L } ?: return null,
            hostId,
            flag(f["locked"]) ?: return null,
            members,
        )
    }

    private fun get(path: String, query: String?) =
        confirmed { LocalSessionProtocol.get(session.transport, path, query, session.requestHeaders()) }

    private fun post(path: String, values: Map<String, String>) =
        confirmed { LocalSessionProtocol.exchange(session.transport, path, LocalSessionProtocol.form(values), session.requestHeaders()) }

    // The envelope every confirmed planning reply shares; the cookie is checked again after the
    // round trip, as the lifecycle client does.
    private fun confirmed(send: () -> LocalSessionResponse?): Map<String, String>? {
        if (!session.hasLiveCookie) return null
        val response = send() ?: return null
        if (!session.hasLiveCookie || response.status != 200 || response.setCookies.isNotEmpty() ||
            response.cacheControl != "no-store"
        ) return null
        return response.fields.takeIf {
            it["v"] == "1" && it["scope"] == "LOCAL_TEST" && it["principalId"] == session.principalId
        }
    }

    companion object {
        private val identity = Regex("[A-Za-z0-9_-]{1,128}")
        private val STATUSES = setOf("SCHEDULED", "ACTIVE", "ENDED", "CANCELLED")
        private const val MAX_SAFE = 9_007_199_254_740_991L
        private const val MAX_DURATION_MS = 24 * 60 * 60 * 1000L

        fun id(value: String): Boolean = identity.matches(value)

        /** The same rule the lifecycle and real-lookup replies apply to a meeting title. */
        fun title(value: String): Boolean =
            LocalSessionProtocol.wellFormed(value) && value.isNotBlank() &&
                value.toByteArray(Charsets.UTF_8).size <= 256 && value.none { it.code < 32 || it.code == 127 }

        /** A reserved meeting starts after the epoch and lasts at most a day. */
        fun times(start: Long, end: Long): Boolean =
            start in 1L until MAX_SAFE && end > start && end - start <= MAX_DURATION_MS && end <= MAX_SAFE

        private fun number(value: String?) =
            value?.takeIf { it.matches(Regex("0|[1-9][0-9]{0,15}")) }?.toLongOrNull()?.takeIf { it <= MAX_SAFE }

        private fun flag(value: String?): Boolean? = when (value) {
            "0" -> false
            "1" -> true
            else -> null
        }
    }
}
