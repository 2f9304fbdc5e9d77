/*
 * Sends and decides meeting invitations, fetches their receipts and pages through received
 * invitations, all over a session whose cookie must still be live. Each proof call first checks
 * the operation locally, then makes a form exchange or GET on the session transport. It accepts
 * the reply only if it is exactly shaped, uncached, sets no cookies and echoes the request. Any
 * mismatch or thrown exception becomes null rather than an error. send and decide share issue, and
 * every proof path goes through validOperation before the request and parse after it.
 */
package local.meeting.nativecheck

class LocalMeetingInvitationsClient(
    private val session: LocalRequestSession,
) {
    /**
     * Re-read on each access, so a cookie lost mid-call also fails the later check in parse.
     */
    val isUsable: Boolean
        get() = session.hasLiveCookie

    fun send(operation: MeetingInvitationOperation): MeetingInvitationProof? =
        issue(operation, "/v1/meeting-invitations/send", mapOf("operationId" to operation.operationId, "meetingId" to operation.meetingId, "recipientId" to operation.recipientId))

    fun decide(operation: MeetingInvitationOperation): MeetingInvitationProof? =
        issue(operation, "/v1/meeting-invitations/decide", mapOf("operationId" to operation.operationId, "invitationId" to operation.invitationId, "kind" to operation.kind))

    /**
     * No request is made for an invalid operation, and any exception from the transport or parsing
     * returns null.
     */
    fun receipt(operation: MeetingInvitationOperation): MeetingInvitationProof? = try {
        if (!validOperation(operation)) null else parse(LocalSessionProtocol.get(session.transport, "/v1/meeting-invitations/receipt", "operationId=${operation.operationId}", session.requestHeaders()), operation)
    } catch (_: Exception) { null }

    private fun issue(operation: MeetingInvitationOperation, path: String, form: Map<String, String>): MeetingInvitationProof? = try {
        if (!validOperation(operation)) null else parse(LocalSessionProtocol.exchange(session.transport, path, LocalSessionProtocol.form(form), session.requestHeaders()), operation)
    } catch (_: Exception) { null }

    /**
     * The operation must belong to the session principal and sender must differ from recipient. A
     * SEND comes from the principal with no invitation id yet. An ACCEPT or REJECT names a valid
     * invitation id and has the principal as recipient.
     */
    private fun validOperation(operation: MeetingInvitationOperation): Boolean =
        isUsable && operation.principalId == session.principalId &&
            listOf(operation.principalId, operation.operationId, operation.meetingId, operation.senderId, operation.recipientId).all { validId(it) } &&
            validTitle(operation.title) && operation.senderId != operation.recipientId &&
            ((operation.kind == "SEND" && operation.invitationId.isEmpty() && operation.senderId == operation.principalId) ||
                (setOf("ACCEPT", "REJECT").contains(operation.kind) && validId(operation.invitationId) && operation.recipientId == operation.principalId))

    // Accepts only an exact, uncached response that echoes the operation it answers.
    private fun parse(response: LocalSessionResponse?, operation: MeetingInvitationOperation): MeetingInvitationProof? {
        if (!isUsable || response == null || response.status != 200 || response.setCookies.isNotEmpty() || response.cacheControl != "no-store") return null
        val f = response.fields
        // The key set must match exactly, so a missing or an extra field both reject.
        if (f.keys != setOf("v", "scope", "outcome", "principalId", "operationId", "kind", "invitationId", "meetingId", "senderId", "recipientId", "title", "locator", "noLateCommit", "terminal") || f["v"] != "1" || f["scope"] != "LOCAL_TEST" || f["principalId"] != operation.principalId || f["operationId"] != operation.operationId || f["kind"] != operation.kind || f["meetingId"] != operation.meetingId || f["senderId"] != operation.senderId || f["recipientId"] != operation.recipientId || f["noLateCommit"] != "1" || f["terminal"] != "1") return null
        // Both keys exist here because the key-set check above passed.
        val outcome = f["outcome"]!!
        val locator = f["locator"]!!
        if (operation.kind == "SEND") {
            // SENT must return a new valid invitation id and the same title. DENIED must return
            // both empty.
            if (outcome == "SENT" && validId(f["invitationId"].orEmpty()) && f["title"] == operation.title && locator.isEmpty()) return MeetingInvitationProof(outcome, null)
            if (outcome == "DENIED" && f["invitationId"] == "" && f["title"] == "" && locator.isEmpty()) return MeetingInvitationProof(outcome, null)
        } else if (f["invitationId"] == operation.invitationId && f["title"] == operation.title) {
            // Only an accepted ACCEPT yields a locator, and it must equal the meeting id.
            if (operation.kind == "ACCEPT" && (outcome == "ACCEPTED") && locator == operation.meetingId) return MeetingInvitationProof(outcome, locator)
            // REJECTED counts only for a REJECT operation. The other outcomes apply to both kinds
            // but must carry no locator.
            if (locator.isEmpty() && (setOf("EXPIRED", "DENIED", "NO_EFFECT").contains(outcome) || (operation.kind == "REJECT" && outcome == "REJECTED"))) return MeetingInvitationProof(outcome, null)
        }
        return null
    }

    /**
     * A given cursor must itself be a valid id. The reply must pass the same status, cookie and
     * cache checks as parse.
     */
    fun list(after: String? = null): MeetingInvitationPage? = try {
        if (!isUsable || (after != null && !validId(after))) null else {
            val response = LocalSessionProtocol.get(session.transport, "/v1/meeting-invitations", after?.let { "after=$it" }, session.requestHeaders())
            if (isUsable && response != null && response.status == 200 && response.setCookies.isEmpty() && response.cacheControl == "no-store") parsePage(response.fields, after) else null
        }
    } catch (_: Exception) { null }

    // Rows must be strictly ascending by invitation id, starting after the given cursor.
    private fun parsePage(f: Map<String, String>, after: String?): MeetingInvitationPage? {
        // Accepts 0 to 10 in plain form only, so "05" or "11" returns null.
        val count = f["count"]?.takeIf { it.matches(Regex("0|[1-9]|10")) }?.toIntOrNull() ?: return null
        if (f["v"] != "1" || f["scope"] != "LOCAL_TEST" || f["outcome"] != "INVITATION_LIST" || f["recipientId"] != session.principalId) return null
        // String comparison from the cursor, so after "A9" a row "B" passes and "A1" fails.
        var previous = after.orEmpty()
        val fields = mutableSetOf("v", "scope", "outcome", "recipientId", "count", "nextCursor")
        // Each row adds its six indexed keys, such as invitationId0, to the expected set. One
        // missing key aborts the whole page.
        val rows = (0 until count).map { index ->
            fields.addAll(listOf("invitationId", "meetingId", "title", "senderId", "state", "expiresAtMillis").map { "$it$index" })
            val id = f["invitationId$index"] ?: return null
            val meeting = f["meetingId$index"] ?: return null
            val title = f["title$index"] ?: return null
            val sender = f["senderId$index"] ?: return null
            val state = f["state$index"] ?: return null
            val expiresText = f["expiresAtMillis$index"] ?: return null
            // At most 16 digits with no leading zero, then capped at 2^53−1 so the value fits
            // exactly in a double.
            if (!expiresText.matches(Regex("[1-9][0-9]{0,15}"))) return null
            val expires = expiresText.toLongOrNull()?.takeIf { it <= 9_007_199_254_740_991 } ?: return null
            // Ids must strictly increase, and no row may be sent by the principal itself.
            if (!validId(id) || id <= previous || !validId(meeting) || !validTitle(title) || !validId(sender) || sender == session.principalId || !setOf("PENDING", "ACCEPTED", "REJECTED", "EXPIRED", "INVALIDATED").contains(state)) return null
            previous = id
            MeetingInvitationRow(id, meeting, title, sender, state, expires)
        }
        val next = f["nextCursor"] ?: return null
        // A non-empty cursor is allowed only on a full page of 10 and must equal the last row id.
        // An empty cursor ends paging.
        if (f.keys != fields || (next != "" && (count != 10 || next != previous))) return null
        return MeetingInvitationPage(rows, next.takeIf { it.isNotEmpty() })
    }

    companion object {
        /**
         * Ids are 1 to 128 letters, digits, underscores or hyphens.
         */
        fun validId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{1,128}"))
        /**
         * A title must be non-blank, at most 256 UTF-8 bytes and free of ASCII control characters.
         */
        fun validTitle(value: String): Boolean = LocalSessionProtocol.wellFormed(value) && value.isNotBlank() &&
            value.toByteArray(Charsets.UTF_8).size <= 256 && value.none { it.code < 32 || it.code == 127 }
    }
}
