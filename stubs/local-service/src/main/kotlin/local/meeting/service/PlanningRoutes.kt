// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: meeting planning (create or reserve with its receipt, the plans list, management, the
// admission check and member controls), as MeetingPlanningClient's KDoc and checks define them, on
// the model in Meetings.kt.
package local.meeting.service

private const val MAX_SAFE = 9_007_199_254_740_991L
private const val DAY = 24 * 60 * 60 * 1000L

/** A decimal without leading zeros up to 2^53-1, as the clients read numbers. */
private fun number(value: String): Long? =
    value.takeIf { Regex("0|[1-9][0-9]{0,15}").matches(it) }?.toLong()?.takeIf { it <= MAX_SAFE }

/** Non-blank, at most 256 UTF-8 bytes, no control characters: every client's title rule. */
private fun validTitle(value: String): Boolean =
    value.isNotBlank() && value.toByteArray().size <= 256 && value.none { it.code < 32 || it.code == 127 }

fun planningRoutes(state: ServiceState): List<Route> = listOf(
    // One create per operation id: a repeat answers the stored reply, another body under the same id
    // (or one after a receipt tombstoned it) is a 409.
    post("/v1/meetings/plan") { call ->
        val me = call.principal()
        val count = call.body["peerCount"]?.takeIf { it in setOf("0", "1", "2") }?.toInt() ?: invalid()
        val names = listOf("title", "peerCount") + List(count) { "peer$it" } + listOf("startTime", "endTime", "waitingRoom")
        val values = call.form("operationId", *names.toTypedArray())
        val op = values[0].takeIf(ID::matches) ?: invalid()
        val echo = names.zip(values.drop(1))
        state.operation("plan/$op", me, encodeForm(echo)) { plan(state, me, op, echo) }
    },
    // A receipt of an operation the caller never sent tombstones it, so a late create cannot apply.
    get("/v1/meetings/plan-receipt") { call ->
        val me = call.principal()
        val op = call.queryOf("operationId").single().takeIf(ID::matches) ?: invalid()
        state.operations["plan/$op"]?.takeIf { it.owner == me }?.reply
            ?: state.operation("plan/$op", me, "") { ok("outcome" to "UNOBSERVED", "principalId" to me, "operationId" to op) }
    },
    get("/v1/meetings/plans") { call ->
        val me = call.principal()
        val mine = state.meetings.byId.values.filter { it.host.principal == me || it.members[me]?.planned == true }
        val (rows, next) = page(mine, Meeting::id, call.after())
        ok(
            listOf("outcome" to "PLAN_LIST", "principalId" to me, "count" to "${rows.size}", "nextCursor" to next) +
                rows.flatMapIndexed { i, m ->
                    indexed(
                        i, "meetingId" to m.id, "title" to m.title, "startTime" to "${m.startTime}", "endTime" to "${m.endTime}",
                        "status" to m.status(), "waitingRoom" to flag(m.waitingRoom), "revision" to "${m.managementRevision}",
                    )
                },
        )
    },
    get("/v1/meetings/management") { call ->
        val me = call.principal()
        management(state.meetings.of(call.queryOf("meetingId").single(), me).first, me)
    },
    post("/v1/meetings/manage") { call ->
        val me = call.principal()
        val (id, revision, action, target) = call.form("meetingId", "revision", "action", "target")
        val (meeting, actor) = state.meetings.of(id, me)
        if (revision != "${meeting.managementRevision}" || meeting.status() !in setOf("SCHEDULED", "ACTIVE")) refuse(409, "CONFLICT")
        val chosen = meeting.members[target]?.takeIf { !it.removed && target != me }
        val host = actor.role == "HOST"
        when {
            action in setOf("ADMIT", "REJECT") && actor.role != "MEMBER" && chosen?.role == "MEMBER" && chosen.admission == "WAITING" ->
                if (action == "ADMIT") meeting.admit(target, state.meetings::token)
                else meeting.update(management = true) { chosen.admission = "REJECTED" }
            action == "SET_COHOST" && host && chosen?.role == "MEMBER" && chosen.admission == "ADMITTED" ->
                meeting.update(management = true) { cohost(chosen) }
            action == "REVOKE_COHOST" && host && chosen?.role == "COHOST" -> meeting.update(management = true) { chosen.role = "MEMBER" }
            // The old host stays as a plain member; the hostId of controls and the roster changes too.
            action == "TRANSFER_HOST" && host && chosen?.admission == "ADMITTED" -> meeting.update(management = true, controls = true) {
                actor.role = "MEMBER"
                cohost(chosen)
                chosen.role = "HOST"
            }
            // CANCEL withdraws a reserved meeting and ends an active one.
            action == "CANCEL" && host && target.isEmpty() -> meeting.update(management = true) {
                if (meeting.status() == "SCHEDULED") meeting.cancelled = true else meeting.end()
            }
            else -> denied()
        }
        management(meeting, me)
    },
    post("/v1/meetings/admission") { call ->
        val me = call.principal()
        val (id) = call.form("meetingId")
        val meeting = state.meetings.byId[id]
        val status = meeting?.enter(me, state.meetings::token) ?: "NO_ACCESS"
        ok(
            "outcome" to "MEETING_ADMISSION", "principalId" to me, "meetingId" to id, "status" to status,
            "title" to (meeting?.title ?: ""),
        )
    },
    get("/v1/meetings/controls") { call ->
        val me = call.principal()
        controls(state.meetings.of(call.queryOf("meetingId").single(), me).first, me)
    },
    post("/v1/meetings/controls") { call ->
        val me = call.principal()
        val (id, revision, action, target) = call.form("meetingId", "revision", "action", "target")
        val (meeting, actor) = state.meetings.of(id, me)
        if (revision != "${meeting.controlsRevision}" || meeting.status() != "ACTIVE") refuse(409, "CONFLICT")
        val manager = actor.role != "MEMBER"
        val chosen = meeting.members[target]?.takeIf { it.role == "MEMBER" && it.admission == "ADMITTED" && !it.removed }
        val allowed = when (action) {
            "RAISE_HAND", "LOWER_HAND" -> target.isEmpty() && !actor.removed && actor in meeting.roster()
            "MUTE_ALL" -> manager && target.isEmpty()
            "DENY_MICROPHONE", "ALLOW_MICROPHONE" -> manager && chosen != null
            "LOCK", "UNLOCK" -> actor.role == "HOST" && target.isEmpty()
            else -> false
        }
        if (!allowed) denied()
        meeting.update(controls = true) {
            when (action) {
                "RAISE_HAND", "LOWER_HAND" -> actor.handRaised = action == "RAISE_HAND"
                // Mute all takes the right from every plain member until a manager allows each again.
                "MUTE_ALL" -> meeting.members.values.filter { it.role == "MEMBER" }.forEach { it.muted = true }
                "LOCK", "UNLOCK" -> meeting.locked = action == "LOCK"
                else -> {
                    chosen!!.microphoneAllowed = action == "ALLOW_MICROPHONE"
                    chosen.muted = false
                }
            }
        }
        controls(meeting, me)
    },
)

/** A plain member made cohost or host: nobody can control their microphone, so it is theirs again. */
private fun cohost(member: Member) {
    member.role = "COHOST"
    member.microphoneAllowed = true
    member.muted = false
}

private fun plan(state: ServiceState, me: String, op: String, echo: List<Pair<String, String>>): Reply {
    val fields = echo.toMap()
    val sent = List(fields.getValue("peerCount").toInt()) { fields.getValue("peer$it") }
    // The reservation form takes six-digit accounts ("无需添加好友"): such a peer is that account's
    // principal and needs no contact relation; any other peer is a principal that must be a contact.
    val peers = sent.map { state.accounts[it]?.principal ?: it }
    val byAccount = sent.map { it in state.accounts }
    val start = number(fields.getValue("startTime"))
    val end = number(fields.getValue("endTime"))
    val waiting = fields.getValue("waitingRoom")
    val now = System.currentTimeMillis()
    val valid = validTitle(fields.getValue("title")) && sent.all(ID::matches) && me !in peers &&
        sent.zipWithNext().all { (a, b) -> a < b } && start != null && end != null && waiting in setOf("0", "1") &&
        (start == 0L && end == 0L || start > 0L && end > start && end - start <= DAY && end > now)
    fun reply(outcome: String, vararg extra: Pair<String, String>) =
        ok(listOf("outcome" to outcome, "principalId" to me, "operationId" to op) + echo + extra)
    return when {
        !valid -> reply("INVALID")
        // No block may stand either way, and a principal given by id must be a contact.
        peers.indices.any { i ->
            peers[i] !in state.principals || state.blocked(me, peers[i]) || !byAccount[i] && peers[i] !in state.contactsOf(me)
        } -> reply("NOT_PLANNED")
        else -> reply("PLANNED", "meetingId" to state.meetings.create(me, fields.getValue("title"), peers, start!!, end!!, waiting == "1").id)
    }
}

private fun management(meeting: Meeting, me: String): Reply = ok(
    listOf(
        "outcome" to "MEETING_MANAGEMENT", "principalId" to me, "meetingId" to meeting.id, "title" to meeting.title,
        "revision" to "${meeting.managementRevision}", "startTime" to "${meeting.startTime}", "endTime" to "${meeting.endTime}",
        "waitingRoom" to flag(meeting.waitingRoom), "status" to meeting.status(), "hostId" to meeting.host.principal,
        "memberCount" to "${meeting.members.size}",
    ) + meeting.members.values.flatMapIndexed { i, m -> indexed(i, "member" to m.principal, "role" to m.role, "admission" to m.admission) },
)

private fun controls(meeting: Meeting, me: String): Reply {
    val roster = meeting.roster()
    return ok(
        listOf(
            "outcome" to "MEETING_CONTROLS", "principalId" to me, "meetingId" to meeting.id,
            "revision" to "${meeting.controlsRevision}", "hostId" to meeting.host.principal, "locked" to flag(meeting.locked),
            "memberCount" to "${roster.size}",
        ) + roster.flatMapIndexed { i, m ->
            indexed(
                i, "member" to m.principal, "state" to if (m.removed) "REMOVED" else "ACTIVE",
                "microphoneAllowed" to flag(m.microphoneAllowed), "mayUseMicrophone" to flag(m.mayUseMicrophone),
                "handRaised" to flag(m.handRaised),
            )
        },
    )
}
