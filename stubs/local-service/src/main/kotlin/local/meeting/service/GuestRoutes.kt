// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: guest meetings (join by number without signing in, the waiting status, the host's settings
// and decisions, a room report, leave), as GuestMeetingClient checks them, on the meeting model in
// Meetings.kt.
//
// The host or a cohost of an ACTIVE meeting turns guest access on or off (a flag no revisioned reply
// shows, so it leaves the revision alone). While it is on and the meeting is unlocked and not full, a
// join (with no cookie) adds a guest member (Meeting.add with guest = true): guest_<22> principal,
// WAITING with a waiting room, else ADMITTED, and a 43-character bearer token that only speaks for
// that guest in that meeting. The host's decision moves WAITING to ADMITTED or REJECTED and removes
// an ADMITTED guest (accept=0), as members/remove does; REJECTED is final, and a guest that leaves
// is removed the same way. An ADMITTED guest's bearer also stands for it on real-lookup, lease-renew
// and state (meetingCaller), where its leases carry authVersion guest_v1.
package local.meeting.service

import java.security.SecureRandom
import java.util.Base64

class GuestTicket(val meetingId: String, val principal: String)

private val random = SecureRandom()

private fun randomId(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

/** The bearer token sent, or null without an Authorization header; a malformed one is DENIED. */
private fun bearer(call: Call): String? {
    val header = call.exchange.requestHeaders.getFirst("Authorization") ?: return null
    return header.removePrefix("Bearer ").takeIf { it != header && Regex("[A-Za-z0-9_-]{43}").matches(it) } ?: denied()
}

/** The guest a bearer names in meeting [id]; a cookie beside it, or another meeting's token, is DENIED. */
private fun ticket(state: ServiceState, call: Call, id: String): GuestTicket {
    val token = bearer(call) ?: denied()
    if (call.exchange.requestHeaders.containsKey("Cookie")) denied()
    return state.meetings.guestTickets[token]?.takeIf { it.meetingId == id } ?: denied()
}

/**
 * The caller of a meeting endpoint that guests use too: with a bearer, the ADMITTED guest of
 * meeting [id] it names; else the session's principal.
 */
fun meetingCaller(state: ServiceState, call: Call, id: String): String {
    if (bearer(call) == null) return call.principal()
    val ticket = ticket(state, call, id)
    state.meetings.byId[id]?.members?.get(ticket.principal)?.takeIf { it.admission == "ADMITTED" && !it.removed } ?: denied()
    return ticket.principal
}

/** A removed guest leaves the roster's ACTIVE members and cannot come back. */
private fun removeGuest(meeting: Meeting, guest: Member) = meeting.update(management = true, controls = guest.joined) {
    guest.removed = true
    guest.admission = "REJECTED"
    guest.handRaised = false
    guest.lease = null
}

private fun guestStatus(guest: Member) = if (guest.removed) "REJECTED" else guest.admission

/** The ACTIVE meeting [id] that [me] hosts or cohosts; anything else is DENIED. */
private fun managed(state: ServiceState, id: String, me: String): Meeting =
    state.meetings.byId[id]?.takeIf { meeting ->
        meeting.status() == "ACTIVE" && meeting.members[me]?.takeIf { !it.removed }?.role in setOf("HOST", "COHOST")
    } ?: denied()

private fun settings(meeting: Meeting, me: String): Reply {
    val guests = meeting.members.values.filter { it.guest }
    return ok(
        listOf(
            "outcome" to "GUEST_SETTINGS", "principalId" to me, "meetingId" to meeting.id,
            "enabled" to flag(meeting.guestsEnabled), "count" to "${guests.size}",
        ) + guests.flatMapIndexed { i, guest -> indexed(i, "guest" to guest.principal, "status" to guestStatus(guest)) },
    )
}

fun guestRoutes(state: ServiceState): List<Route> = listOf(
    post("/v1/guest-meetings/join") { call ->
        if (call.exchange.requestHeaders.containsKey("Cookie") || bearer(call) != null) denied()
        val (id) = call.form("meetingId")
        val meeting = state.meetings.byId[id]
            ?.takeIf { it.guestsEnabled && it.status() == "ACTIVE" && !it.locked && it.members.size < 128 }
            ?: refuse(403, "NO_ACCESS")
        val principal = "guest_" + randomId(16)
        val guest = meeting.update(management = true) {
            meeting.add(principal, "MEMBER", if (meeting.waitingRoom) "WAITING" else "ADMITTED", false, "", guest = true)
        }
        val token = randomId(32)
        state.meetings.guestTickets[token] = GuestTicket(id, principal)
        ok(
            "outcome" to "GUEST_SESSION", "principalId" to principal, "meetingId" to id, "status" to guest.admission,
            "token" to token, scope = "GUEST_MEETING",
        )
    },
    post("/v1/guest-meetings/status") { call ->
        val (id) = call.form("meetingId")
        val ticket = ticket(state, call, id)
        val meeting = state.meetings.byId.getValue(id).takeIf { it.status() == "ACTIVE" } ?: refuse(403, "NO_ACCESS")
        ok(
            "outcome" to "GUEST_STATUS", "principalId" to ticket.principal, "meetingId" to id,
            "status" to guestStatus(meeting.members.getValue(ticket.principal)), scope = "GUEST_MEETING",
        )
    },
    get("/v1/guest-meetings/settings") { call ->
        val me = call.principal()
        val (id) = call.queryOf("meetingId")
        settings(managed(state, id, me), me)
    },
    post("/v1/guest-meetings/settings") { call ->
        val me = call.principal()
        val (id, enabled) = call.form("meetingId", "enabled")
        if (enabled != "1" && enabled != "0") invalid()
        val meeting = managed(state, id, me)
        meeting.guestsEnabled = enabled == "1"
        settings(meeting, me)
    },
    post("/v1/guest-meetings/decision") { call ->
        val me = call.principal()
        val (id, guestId, accept) = call.form("meetingId", "guestId", "accept")
        if (accept != "1" && accept != "0") invalid()
        val meeting = managed(state, id, me)
        val guest = meeting.members[guestId]?.takeIf { it.guest } ?: refuse(404, "NOT_FOUND")
        when (guestStatus(guest)) {
            "WAITING" -> if (accept == "1") meeting.admit(guestId, state.meetings::token)
                else meeting.update(management = true) { guest.admission = "REJECTED" }
            "ADMITTED" -> if (accept == "0") removeGuest(meeting, guest)
        }
        settings(meeting, me)
    },
    // An ADMITTED guest's bearer or a member's cookie; the target is another member of the meeting.
    post("/v1/guest-meetings/report") { call ->
        val (id, target, category, detail, op) = call.form("meetingId", "targetId", "category", "detail", "operationId")
        val me = meetingCaller(state, call, id)
        val meeting = state.meetings.byId[id]?.takeIf { it.inRoom(me) != null } ?: denied()
        if (!ID.matches(op) || target == me || target !in meeting.members || category !in setOf("CONTENT", "HARASSMENT") ||
            detail.isBlank() || '\u0000' in detail || detail.toByteArray().size > 5800
        ) {
            invalid()
        }
        val report = state.reports.getOrPut(op) { Report(me, target, category, detail, "RECEIVED") }
        if (report.owner != me || report.target != target || report.category != category) refuse(409, "CONFLICT")
        ok("outcome" to "REPORT_RECEIVED", "principalId" to me, "operationId" to op, "status" to report.status)
    },
    // The token ends here; a guest still in the meeting is removed from it.
    post("/v1/guest-meetings/leave") { call ->
        val (id) = call.form("meetingId")
        val ticket = ticket(state, call, id)
        state.meetings.guestTickets.values.remove(ticket)
        val meeting = state.meetings.byId.getValue(id)
        val guest = meeting.members.getValue(ticket.principal)
        if (!guest.removed) removeGuest(meeting, guest)
        ok("outcome" to "GUEST_LEFT", "principalId" to ticket.principal, "meetingId" to id)
    },
)
