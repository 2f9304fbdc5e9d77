// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: received friend requests and their decisions, contacts, account lookup and sending a
// friend request, as LocalPendingRequestsClient, LocalReceivedRequestTransport and LocalContactsClient
// check them.
package local.meeting.service

fun contactRoutes(state: ServiceState): List<Route> = listOf(
    get("/v1/received") { call ->
        val me = call.principal()
        val pending = state.requests.values.filter { it.recipient == me && it.state == "PENDING" }
        val (rows, next) = page(pending, FriendRequest::id, call.after())
        ok(
            listOf("outcome" to "PENDING_LIST", "recipientId" to me, "count" to "${rows.size}", "nextCursor" to next) +
                rows.flatMapIndexed { i, row -> indexed(i, "requestId" to row.id, "senderId" to row.sender, "state" to row.state) },
        )
    },
    get("/v1/received/{rid}") { call ->
        val me = call.principal()
        call.queryOf()
        val request = received(state, call, me)
        ok("recipientId" to me, "requestId" to request.id, "senderId" to request.sender, "state" to request.state)
    },
    post("/v1/received/{rid}/operations/{op}") { call ->
        val me = call.principal()
        decide(state, call, me, call.form("action").single(), apply = true)
    },
    get("/v1/received/{rid}/operations/{op}") { call ->
        val me = call.principal()
        decide(state, call, me, call.queryOf("action").single(), apply = false)
    },
    get("/v1/contacts") { call ->
        val me = call.principal()
        val (ids, next) = page(state.contactsOf(me).toList(), { it }, call.after())
        ok(
            listOf("outcome" to "CONTACT_LIST", "principalId" to me, "count" to "${ids.size}", "nextCursor" to next) +
                ids.mapIndexed { i, id -> "contactId$i" to id },
        )
    },
    post("/v1/contacts/lookup") { call ->
        val me = call.principal()
        val (account) = call.form("account")
        val target = state.accounts[account]?.principal?.takeIf { it != me }
        if (target == null) {
            ok("outcome" to "NOT_FOUND", "principalId" to me, "account" to account)
        } else {
            val pending = state.pendingBetween(me, target)
            val relationship = when {
                target in state.contactsOf(me) -> "ACCEPTED"
                pending != null -> if (pending.sender == me) "OUTGOING_PENDING" else "INCOMING_PENDING"
                else -> "NONE"
            }
            ok(
                "outcome" to "FOUND", "principalId" to me, "account" to account, "targetId" to target,
                "relationship" to relationship, "canRequest" to "${relationship == "NONE"}",
            )
        }
    },
    post("/v1/contact-requests/operations/{op}") { call ->
        val me = call.principal()
        sendRequest(state, call, me, call.form("recipientId").single(), send = true)
    },
    get("/v1/contact-requests/operations/{op}") { call ->
        val me = call.principal()
        sendRequest(state, call, me, call.queryOf("recipientId").single(), send = false)
    },
)

/** One of my received requests, in any state; someone else's or an unknown one is NOT_FOUND. */
private fun received(state: ServiceState, call: Call, me: String): FriendRequest =
    state.requests[call.params["rid"]]?.takeIf { it.recipient == me } ?: refuse(404, "NOT_FOUND")

/**
 * Accept or reject, once per operation id: a POST applies only to a PENDING request (ACCEPT makes
 * both principals contacts), a reconcile GET of an unknown operation tombstones it as NO_EFFECT.
 * The same operation with another action or request is a 409.
 */
private fun decide(state: ServiceState, call: Call, me: String, action: String, apply: Boolean): Reply {
    if (action != "ACCEPT" && action != "REJECT") invalid()
    val request = received(state, call, me)
    val op = call.params.getValue("op")
    return state.operation("received/$op", me, "${request.id}/$action") {
        val applied = apply && request.state == "PENDING"
        if (applied) {
            request.state = if (action == "ACCEPT") "ACCEPTED" else "REJECTED"
            if (action == "ACCEPT") {
                state.contactsOf(me) += request.sender
                state.contactsOf(request.sender) += me
            }
        }
        ok(
            "recipientId" to me, "requestId" to request.id, "operationId" to op, "action" to action,
            "outcome" to if (applied) "APPLIED" else "NO_EFFECT", "retryEligible" to "${!applied}",
            "terminal" to "true", "noLateCommit" to "true",
        )
    }
}

/**
 * Send a friend request, once per operation id: SENT creates the recipient's PENDING request; an
 * unknown or own recipient is INVALID; a contact, a pending request either way or a block either
 * way is DENIED. A receipt GET of an unknown operation tombstones it as UNOBSERVED.
 */
private fun sendRequest(state: ServiceState, call: Call, me: String, recipient: String, send: Boolean): Reply {
    if (!ID.matches(recipient)) invalid()
    val op = call.params.getValue("op")
    fun proof(outcome: String, requestId: String = "") = ok(
        "outcome" to outcome, "senderId" to me, "recipientId" to recipient, "operationId" to op, "requestId" to requestId,
    )
    return state.operation("contact/$op", me, recipient) {
        when {
            !send -> proof("UNOBSERVED")
            recipient == me || recipient !in state.principals -> proof("INVALID")
            recipient in state.contactsOf(me) || state.pendingBetween(me, recipient) != null || state.blocked(me, recipient) ->
                proof("DENIED")
            else -> proof("SENT", state.newRequest(me, recipient).id)
        }
    }
}
