// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: in-meeting text (join, send with its receipt, messages, leave), as LocalMeetingTextClient
// checks it, on the meeting model in Meetings.kt.
//
// Only ACTIVE members of an ACTIVE meeting (its roster, less the removed) join, send and read. A
// visit binds the caller, the meeting and the revision it joined at (a stale revision is a 409) and
// reads what was sent after it joined, so a member sees only the text of this stay. A message is
// non-blank, without NUL and at most MAX_TEXT_BYTES UTF-8 bytes (else INVALID); a member sends at
// most SEND_BURST messages per SEND_WINDOW_MS (more are RATE_LIMITED). A page carries only messages
// whose sender is still an ACTIVE member. Nothing is dropped, so a page never reports a gap. Every
// operation id answers once; a receipt of one never seen tombstones it as UNOBSERVED. A left visit
// still answers receipts.
package local.meeting.service

import java.security.MessageDigest

private const val MAX_TEXT_BYTES = 512
private const val MAX_BUFFER = 100
private const val SEND_BURST = 5
private const val SEND_WINDOW_MS = 10_000L

class TextMessage(val id: String, val sequence: Long, val sender: String, val text: String)

class TextVisit(val id: String, val principal: String, val meeting: Meeting, val revision: Long, val after: Long) {
    var left = false
}

private fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun activeMember(meeting: Meeting, principal: String): Boolean =
    meeting.status() == "ACTIVE" && meeting.roster().any { it.principal == principal && !it.removed }

fun meetingTextRoutes(state: ServiceState): List<Route> {
    /** Meeting id -> its messages in sequence order. */
    val logs = HashMap<String, MutableList<TextMessage>>()
    val visits = HashMap<String, TextVisit>()
    /** "meeting/principal" -> the times of the sends inside the current window. */
    val windows = HashMap<String, ArrayDeque<Long>>()
    var messageCount = 0

    /** The caller's visit [visitId] to meeting [id]; someone else's or an unknown one is DENIED. */
    fun visit(me: String, id: String, visitId: String): TextVisit =
        visits[visitId]?.takeIf { it.principal == me && it.meeting.id == id } ?: denied()

    /** The reply shape of send and receipt. */
    fun proof(visit: TextVisit, op: String, outcome: String, hash: String, messageId: String = "", sequence: String = "") = ok(
        "outcome" to outcome, "principalId" to visit.principal, "meetingId" to visit.meeting.id, "visitId" to visit.id,
        "revision" to "${visit.revision}", "operationId" to op, "textHash" to hash, "messageId" to messageId,
        "sequence" to sequence, "noLateCommit" to "1", "terminal" to "1",
    )

    return listOf(
        post("/v1/meeting-text/join") { call ->
            val me = call.principal()
            val (id, visitId, revision) = call.form("meetingId", "visitId", "revision")
            if (!ID.matches(visitId)) invalid()
            val meeting = state.meetings.byId[id]?.takeIf { activeMember(it, me) } ?: denied()
            if (revision != "${meeting.revision}" || visitId in visits) refuse(409, "CONFLICT")
            val visit = TextVisit(visitId, me, meeting, meeting.revision, logs[id]?.lastOrNull()?.sequence ?: 0)
            visits[visitId] = visit
            ok(
                "outcome" to "TEXT_JOINED", "principalId" to me, "meetingId" to id, "visitId" to visitId, "revision" to revision,
                "afterSequence" to "${visit.after}", "maxTextBytes" to "$MAX_TEXT_BYTES", "maxBuffer" to "$MAX_BUFFER",
                "sendBurst" to "$SEND_BURST", "sendWindowMs" to "$SEND_WINDOW_MS",
            )
        },
        post("/v1/meeting-text/send") { call ->
            val me = call.principal()
            val (id, visitId, op, text) = call.form("meetingId", "visitId", "operationId", "text")
            if (!ID.matches(op)) invalid()
            val visit = visit(me, id, visitId)
            if (visit.left || !activeMember(visit.meeting, me)) denied()
            if (text.isBlank() || '\u0000' in text || text.toByteArray().size > MAX_TEXT_BYTES) invalid()
            val hash = sha256(text)
            state.operation("text/$op", me, "$id/$visitId/$hash") {
                val now = System.currentTimeMillis()
                val window = windows.getOrPut("$id/$me") { ArrayDeque() }
                while (window.isNotEmpty() && window.first() <= now - SEND_WINDOW_MS) window.removeFirst()
                if (window.size >= SEND_BURST) {
                    proof(visit, op, "RATE_LIMITED", hash)
                } else {
                    window.addLast(now)
                    val log = logs.getOrPut(id) { mutableListOf() }
                    val message = TextMessage("t%08d".format(++messageCount), (log.lastOrNull()?.sequence ?: 0) + 1, me, text)
                    log += message
                    proof(visit, op, "SENT", hash, message.id, "${message.sequence}")
                }
            }
        },
        get("/v1/meeting-text/receipt") { call ->
            val me = call.principal()
            val (id, visitId, op) = call.queryOf("meetingId", "visitId", "operationId")
            if (!ID.matches(op)) invalid()
            val visit = visit(me, id, visitId)
            state.operations["text/$op"]?.takeIf { it.owner == me }?.reply
                ?: state.operation("text/$op", me, "") { proof(visit, op, "UNOBSERVED", "") }
        },
        // Up to ten messages after [after]; when a page holds none, the cursor passes the skipped ones.
        get("/v1/meeting-text/messages") { call ->
            val me = call.principal()
            val (id, visitId, afterText) = call.queryOf("meetingId", "visitId", "after")
            val visit = visit(me, id, visitId)
            if (visit.left || !activeMember(visit.meeting, me)) denied()
            val after = afterText.takeIf { Regex("0|[1-9][0-9]{0,15}").matches(it) }?.toLong()?.takeIf { it >= visit.after } ?: invalid()
            val active = visit.meeting.roster().filter { !it.removed }.map { it.principal }.toSet()
            val newer = logs[id].orEmpty().filter { it.sequence > after }
            val shown = newer.filter { it.sender in active }
            val rows = shown.take(10)
            ok(
                listOf(
                    "outcome" to "TEXT_MESSAGES", "principalId" to me, "meetingId" to id, "visitId" to visitId,
                    "revision" to "${visit.revision}", "count" to "${rows.size}",
                    "afterSequence" to "${rows.lastOrNull()?.sequence ?: newer.lastOrNull()?.sequence ?: after}",
                    "more" to flag(shown.size > 10), "gap" to "0",
                ) + rows.flatMapIndexed { i, m ->
                    indexed(i, "messageId" to m.id, "sequence" to "${m.sequence}", "senderId" to m.sender, "text" to m.text)
                },
            )
        },
        post("/v1/meeting-text/leave") { call ->
            val me = call.principal()
            val (id, visitId) = call.form("meetingId", "visitId")
            visit(me, id, visitId).left = true
            ok("outcome" to "TEXT_LEFT", "principalId" to me, "meetingId" to id, "visitId" to visitId)
        },
    )
}
