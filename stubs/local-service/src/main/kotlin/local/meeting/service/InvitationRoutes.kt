// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: meeting invitations (the recipient's list, send, accept or reject, and the receipt of
// either), as LocalMeetingInvitationsClient checks them, on the meeting model in Meetings.kt.
//
// A member of a SCHEDULED or ACTIVE meeting (ADMITTED, not removed) invites a contact that neither
// side has blocked and the meeting has not removed; anything else is DENIED. An invitation lasts
// local.service.invitationMillis (600000) from sending: a PENDING one past that reads EXPIRED, one
// whose meeting ended or was cancelled INVALIDATED. Accepting admits the recipient (Meeting.admit),
// so admission and real-lookup then let them in; a decision on an invitation no longer PENDING has
// no effect. Every operation id answers once; a receipt of one never seen tombstones it.
package local.meeting.service

import java.util.TreeMap

class Invitation(val id: String, val meeting: Meeting, val sender: String, val recipient: String, val expiresAt: Long) {
    var state = "PENDING"

    /** The state now: a PENDING invitation lapses with its meeting or its time. */
    fun current(): String {
        if (state == "PENDING" && meeting.status() !in setOf("SCHEDULED", "ACTIVE")) state = "INVALIDATED"
        if (state == "PENDING" && System.currentTimeMillis() >= expiresAt) state = "EXPIRED"
        return state
    }
}

fun invitationRoutes(state: ServiceState): List<Route> {
    val invitations = TreeMap<String, Invitation>()
    val lifetime = java.lang.Long.getLong("local.service.invitationMillis", 600_000L)

    /** The one reply shape of send, decide and receipt. */
    fun proof(
        me: String, op: String, kind: String, outcome: String, meetingId: String, sender: String, recipient: String,
        invitation: Invitation? = null, locator: String = "",
    ) = ok(
        "outcome" to outcome, "principalId" to me, "operationId" to op, "kind" to kind,
        "invitationId" to invitation?.id.orEmpty(), "meetingId" to meetingId, "senderId" to sender, "recipientId" to recipient,
        "title" to invitation?.meeting?.title.orEmpty(), "locator" to locator, "noLateCommit" to "1", "terminal" to "1",
    )

    return listOf(
        get("/v1/meeting-invitations") { call ->
            val me = call.principal()
            val (rows, next) = page(invitations.values.filter { it.recipient == me }, Invitation::id, call.after())
            ok(
                listOf("outcome" to "INVITATION_LIST", "recipientId" to me, "count" to "${rows.size}", "nextCursor" to next) +
                    rows.flatMapIndexed { i, row ->
                        indexed(
                            i, "invitationId" to row.id, "meetingId" to row.meeting.id, "title" to row.meeting.title,
                            "senderId" to row.sender, "state" to row.current(), "expiresAtMillis" to "${row.expiresAt}",
                        )
                    },
            )
        },
        post("/v1/meeting-invitations/send") { call ->
            val me = call.principal()
            val (op, id, recipient) = call.form("operationId", "meetingId", "recipientId")
            if (!ID.matches(op) || !ID.matches(id) || !ID.matches(recipient) || recipient == me) invalid()
            state.operation("invitation/$op", me, "SEND/$id/$recipient") {
                val meeting = state.meetings.byId[id]
                val sender = meeting?.members?.get(me)
                if (meeting == null || sender == null || sender.removed || sender.admission != "ADMITTED" ||
                    meeting.status() !in setOf("SCHEDULED", "ACTIVE") || recipient !in state.contactsOf(me) ||
                    state.blocked(me, recipient) || meeting.members[recipient]?.removed == true
                ) {
                    proof(me, op, "SEND", "DENIED", id, me, recipient)
                } else {
                    val invitation = Invitation("i%08d".format(invitations.size + 1), meeting, me, recipient, System.currentTimeMillis() + lifetime)
                    invitations[invitation.id] = invitation
                    proof(me, op, "SEND", "SENT", id, me, recipient, invitation)
                }
            }
        },
        // Only the recipient decides; a locked or full meeting refuses a newcomer, as admission does.
        post("/v1/meeting-invitations/decide") { call ->
            val me = call.principal()
            val (op, id, kind) = call.form("operationId", "invitationId", "kind")
            if (!ID.matches(op) || kind != "ACCEPT" && kind != "REJECT") invalid()
            val invitation = invitations[id]?.takeIf { it.recipient == me } ?: denied()
            val meeting = invitation.meeting
            state.operation("invitation/$op", me, "$kind/$id") {
                val member = meeting.members[me]
                val outcome = when (invitation.current()) {
                    "EXPIRED" -> "EXPIRED"
                    "PENDING" -> when {
                        kind == "REJECT" -> "REJECTED"
                        state.blocked(me, invitation.sender) || member?.removed == true ||
                            member == null && (meeting.locked || meeting.members.size >= 128) -> "DENIED"
                        else -> "ACCEPTED".also { meeting.admit(me, state.meetings::token) }
                    }
                    else -> "NO_EFFECT"
                }
                if (outcome == "ACCEPTED" || outcome == "REJECTED") invitation.state = outcome
                proof(me, op, kind, outcome, meeting.id, invitation.sender, me, invitation, if (outcome == "ACCEPTED") meeting.id else "")
            }
        },
        get("/v1/meeting-invitations/receipt") { call ->
            val me = call.principal()
            val op = call.queryOf("operationId").single().takeIf(ID::matches) ?: invalid()
            state.operations["invitation/$op"]?.takeIf { it.owner == me }?.reply
                ?: state.operation("invitation/$op", me, "") {
                    Reply(404, listOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "UNOBSERVED"))
                }
        },
    )
}
