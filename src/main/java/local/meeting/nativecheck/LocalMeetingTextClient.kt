/*
 * Lets a session join a meeting's text channel, send text messages and confirm them, page through
 * messages and leave. join returns a MeetingTextVisit whose afterSequence and maxTextBytes then
 * limit read and parseRows. send and receipt both pass their replies to parse, which returns a
 * MeetingTextProof only when every echoed field matches the MeetingTextOperation. Each reply must
 * pass safe and carry an exact key set, and any mismatch or exception gives null rather than a
 * partial result.
 */
package local.meeting.nativecheck

import java.security.MessageDigest

class LocalMeetingTextClient(private val session: LocalRequestSession) {
    fun isUsable() = session.hasLiveCookie

    /**
     * Returns null unless the reply has exactly these twelve keys and echoes the session
     * principal, meeting, visit and revision. sendBurst and sendWindowMs are range-checked but not
     * kept in the visit.
     */
    fun join(meetingId: String, visitId: String, revision: Long): MeetingTextVisit? = try {
        if (!isUsable() || !id(meetingId) || !id(visitId) || revision < 1) null else {
            val response = LocalSessionProtocol.exchange(session.transport, "/v1/meeting-text/join", LocalSessionProtocol.form(mapOf(
                "meetingId" to meetingId, "visitId" to visitId, "revision" to revision.toString(),
            )), session.requestHeaders())
            if (response == null || !safe(response)) null else {
                val f = response.fields
                if (f.keys != setOf("v","scope","outcome","principalId","meetingId","visitId","revision","afterSequence","maxTextBytes","maxBuffer","sendBurst","sendWindowMs") ||
                    !base(f, "TEXT_JOINED") || f["principalId"] != session.principalId || f["meetingId"] != meetingId || f["visitId"] != visitId ||
                    f["revision"] != revision.toString()) null else {
                    val after = number(f["afterSequence"]); val bytes = number(f["maxTextBytes"]); val buffer = number(f["maxBuffer"])
                    val burst = number(f["sendBurst"]); val window = number(f["sendWindowMs"])
                    // Allowed ranges are 1..512 text bytes, 1..1000 buffer, 1..100 burst and
                    // 100..60000 ms window; the ranges make the toInt conversions lossless. For
                    // example, maxTextBytes "600" fails the range and join returns null.
                    if (after == null || bytes == null || bytes !in 1L..512L || buffer == null || buffer !in 1L..1000L ||
                        burst == null || burst !in 1L..100L || window == null || window !in 100L..60000L) null else
                        MeetingTextVisit(session.principalId, meetingId, visitId, revision, after, bytes.toInt(), buffer.toInt())
                }
            }
        }
    } catch (_: Exception) { null }

    fun send(o: MeetingTextOperation, text: String, max: Int): MeetingTextProof? = try {
        // The text is rejected locally if its SHA-256 hex differs from o.textHash, so the server
        // only gets the text the operation was built for.
        if (!operation(o) || !validText(text, max) || hash(text) != o.textHash) null else parse(LocalSessionProtocol.exchange(session.transport, "/v1/meeting-text/send", LocalSessionProtocol.form(mapOf(
            "meetingId" to o.meetingId, "visitId" to o.visitId, "operationId" to o.operationId, "text" to text,
        )), session.requestHeaders()), o)
    } catch (_: Exception) { null }

    fun receipt(o: MeetingTextOperation): MeetingTextProof? = try {
        // Asks for the outcome of an earlier send by operationId without resending the text. The
        // query values are not URL-encoded; operation() limits them to letters, digits, _ and -.
        if (!operation(o)) null else parse(LocalSessionProtocol.get(session.transport, "/v1/meeting-text/receipt",
            "meetingId=${o.meetingId}&visitId=${o.visitId}&operationId=${o.operationId}", session.requestHeaders()), o)
    } catch (_: Exception) { null }

    /**
     * textHash must be 64 lowercase hex characters, which is the form hash() produces.
     */
    private fun operation(o: MeetingTextOperation) = isUsable() && o.principalId == session.principalId && listOf(
        o.principalId,o.meetingId,o.visitId,o.operationId).all(::id) && o.revision > 0 && Regex("[0-9a-f]{64}").matches(o.textHash)

    /**
     * send and receipt both use this check; the reply must have exactly thirteen keys and echo
     * every identity field of the operation.
     */
    private fun parse(r: LocalSessionResponse?, o: MeetingTextOperation): MeetingTextProof? {
        if (r == null || !safe(r)) return null
        val f = r.fields
        if (f.keys != setOf("v","scope","outcome","principalId","meetingId","visitId","revision","operationId","textHash","messageId","sequence","noLateCommit","terminal") ||
            f["v"] != "1" || f["scope"] != "LOCAL_TEST" || f["principalId"] != o.principalId || f["meetingId"] != o.meetingId ||
            f["visitId"] != o.visitId || f["revision"] != o.revision.toString() || f["operationId"] != o.operationId) return null
        // An UNOBSERVED reply with empty hash, message id and sequence, and both flags set to "1",
        // is reported as NOT_SENT. This test comes before the hash comparison because the hash is
        // empty in this case.
        if (f["outcome"] == "UNOBSERVED" && f["textHash"] == "" && f["messageId"] == "" && f["sequence"] == "" &&
            f["noLateCommit"] == "1" && f["terminal"] == "1") return MeetingTextProof("NOT_SENT")
        // Every other outcome must echo the operation's hash and set both noLateCommit and
        // terminal to "1".
        if (f["textHash"] != o.textHash || f["noLateCommit"] != "1" || f["terminal"] != "1") return null
        // SENT needs a valid message id and a positive sequence; a missing or malformed sequence
        // is treated as 0 and rejected.
        if (f["outcome"] == "SENT" && id(f["messageId"].orEmpty()) && (number(f["sequence"]) ?: 0L) > 0L)
            return MeetingTextProof("SENT", f["messageId"])
        if (f["outcome"] == "RATE_LIMITED" && f["messageId"] == "" && f["sequence"] == "")
            return MeetingTextProof("RATE_LIMITED")
        return null
    }

    /**
     * after may not fall below the visit's afterSequence. For example, a visit joined at 40 makes
     * read(after = 35) return null without sending a request.
     */
    fun read(v: MeetingTextVisit, after: Long, members: Set<String>): MeetingTextPage? = try {
        if (!isUsable() || v.principalId != session.principalId || !id(v.meetingId) || !id(v.visitId) || after < v.afterSequence) null else {
            val response = LocalSessionProtocol.get(session.transport, "/v1/meeting-text/messages",
                "meetingId=${v.meetingId}&visitId=${v.visitId}&after=$after", session.requestHeaders())
            if (response == null || !safe(response) || !base(response.fields, "TEXT_MESSAGES") || response.fields["principalId"] != v.principalId ||
                response.fields["meetingId"] != v.meetingId || response.fields["visitId"] != v.visitId ||
                response.fields["revision"] != v.revision.toString()) null else parseRows(response.fields, v, after, members)
        }
    } catch (_: Exception) { null }

    /**
     * Rows arrive as flat fields suffixed by their index, so row 0 is messageId0, sequence0,
     * senderId0 and text0, with at most 10 rows. The page's afterSequence is the server's end
     * value. It must not be below after, and it must equal the last row's sequence when there are
     * rows.
     */
    private fun parseRows(f: Map<String,String>, v: MeetingTextVisit, after: Long, members: Set<String>): MeetingTextPage? {
        val count = number(f["count"]) ?: return null
        if (count > 10) return null
        val n = count.toInt(); val end = number(f["afterSequence"]) ?: return null
        if (end < after || f["more"] !in setOf("0","1") || f["gap"] !in setOf("0","1")) return null
        val expected = mutableSetOf("v","scope","outcome","principalId","meetingId","visitId","revision","count","afterSequence","more","gap")
        val rows = mutableListOf<MeetingTextRecord>(); var last = after
        repeat(n) { i ->
            expected += listOf("messageId","sequence","senderId","text").map { "$it$i" }
            val sequence = number(f["sequence$i"]) ?: return null
            val messageId = f["messageId$i"] ?: return null
            val senderId = f["senderId$i"] ?: return null
            val text = f["text$i"] ?: return null
            // Sequences must rise strictly from one row to the next.
            if (!id(messageId) || !id(senderId) || senderId !in members || sequence <= last || !validText(text, v.maxTextBytes)) return null
            rows += MeetingTextRecord(messageId, senderId, text); last = sequence
        }
        // Duplicate message ids are caught by comparing the distinct count with n. With zero rows,
        // end may be any value at or above after.
        return if (f.keys != expected || (n > 0 && end != last) || rows.map{it.messageId}.distinct().size != n) null else
            MeetingTextPage(rows.toList(), end, f["more"] == "1", f["gap"] == "1")
    }

    /**
     * Works on a best-effort basis: the reply is ignored and failures are swallowed.
     */
    fun leave(v: MeetingTextVisit) {
        try {
            if (isUsable() && v.principalId == session.principalId && id(v.meetingId) && id(v.visitId)) {
                LocalSessionProtocol.exchange(session.transport, "/v1/meeting-text/leave", LocalSessionProtocol.form(mapOf(
                    "meetingId" to v.meetingId, "visitId" to v.visitId,
                )), session.requestHeaders())
            }
        } catch (_: Exception) {}
    }

    private fun base(f: Map<String,String>, outcome: String) = f["v"]=="1" && f["scope"]=="LOCAL_TEST" && f["outcome"]==outcome
    /**
     * isUsable is read again after the request, so if the cookie is lost during the exchange the
     * reply is discarded.
     */
    private fun safe(r: LocalSessionResponse?) = isUsable() && r != null && r.status==200 && r.setCookies.isEmpty() && r.cacheControl=="no-store"

    companion object {
        /**
         * Accepts 1 to 128 letters, digits, underscores or hyphens; the empty string fails.
         */
        fun id(s: String) = Regex("[A-Za-z0-9_-]{1,128}").matches(s)
        /**
         * The limit counts UTF-8 bytes, not characters. With max 4, "ab€" fails: it is 3
         * characters but 5 bytes.
         */
        fun validText(s: String, max: Int = 512) = LocalSessionProtocol.wellFormed(s) && s.isNotBlank() && s.none { it == '\u0000' } && s.toByteArray(Charsets.UTF_8).size <= max
        /**
         * Produces lowercase hex with two digits per byte, 64 characters in all.
         */
        fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        // Canonical non-negative decimal no larger than 2^53 - 1.
        private fun number(s: String?) = s?.takeIf { Regex("0|[1-9][0-9]{0,15}").matches(it) }?.toLongOrNull()?.takeIf { it <= 9_007_199_254_740_991L }
    }
}
