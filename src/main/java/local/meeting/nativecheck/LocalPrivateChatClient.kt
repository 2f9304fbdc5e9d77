package local.meeting.nativecheck

import android.os.SystemClock
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Local private chat over the LOCAL_TEST service (LocalSessionProtocol transport: session cookie,
 * form-encoded bodies, replies <= 4 KiB). Wire format, for the service to implement exactly:
 *
 * Every reply carries Cache-Control: no-store and no Set-Cookie; key sets are exact. A 403 with
 * exactly v=1&scope=LOCAL_TEST&outcome=DENIED is Denied (no session, or the peer is not a contact
 * or either side blocked the other); 400 v,scope,outcome=INVALID (unknown operation, wrong peer or
 * hash) and anything else is Unavailable. serverTimeMs is the service clock at the reply, an integer
 * [1-9][0-9]{0,15} <= 2^53-1, and never decreases. Ids are [A-Za-z0-9_-]{1,128}, hashes lowercase
 * SHA-256 hex of the UTF-8 text.
 *
 * POST /v1/private-chat/prepare  peerId, textHash (the text itself is not sent)
 *   200 outcome=READY, keys v, scope, outcome, principalId, peerId, textHash, operationId, sentAtMs,
 *   expiresAtMs, serverTimeMs. principalId is the caller; operationId is fresh; sentAtMs = now;
 *   expiresAtMs = sentAtMs + 604800000. The service keeps the operation (not any text) for its whole
 *   life, so receipts keep answering after expiry.
 * POST /v1/private-chat/send  operationId, peerId, text (URL-encoded at most 3419 characters)
 *   200 outcome=SENT|UNOBSERVED|EXPIRED, keys v, scope, outcome, principalId, peerId, operationId,
 *   textHash, messageId, sequence, serverTimeMs; messageId and sequence are "" unless SENT. The
 *   operation must be the caller's, for this peer, with sha256(text) = textHash. Idempotent per
 *   operationId: a stored message answers SENT with the same messageId and sequence; otherwise
 *   now >= expiresAtMs answers EXPIRED and stores nothing; otherwise the message is stored (sequence
 *   counts from 1 per conversation, sentAtMs and expiresAtMs are the operation's) and answers SENT.
 * GET /v1/private-chat/receipt?peerId=&operationId=
 *   The same reply as send: SENT once stored, else EXPIRED when now >= expiresAtMs, else UNOBSERVED.
 * GET /v1/private-chat/messages?peerId=[&after=]
 *   200 outcome=MESSAGES, keys v, scope, outcome, principalId, peerId, count, nextCursor,
 *   serverTimeMs and, for i < count, messageId<i>, sequence<i>, senderId<i>, text<i>, sentAtMs<i>,
 *   expiresAtMs<i>. The page walks back from the newest message (or from just below sequence `after`):
 *   the newest live messages of the conversation (both directions, expiresAtMs > now) that fit the
 *   4 KiB reply, at most 20, listed in ascending sequence. nextCursor is the page's first (lowest)
 *   sequence while older live messages remain, else "".
 */
internal class LocalPrivateChatClient(
    private val session: LocalRequestSession,
    clock: ChatMonotonicClock = ChatMonotonicClock { SystemClock.elapsedRealtime() },
) {
    val principalId: String = session.principalId
    /** The origin guards are written with; one ChatGuard would refuse fails construction. */
    val serviceOrigin: String = session.serviceOrigin.also { origin ->
        require(principalId.chatId() && origin == if (origin.startsWith("https://")) ServiceEndpoint.trustedHttps(origin).origin else canonicalChatOrigin(origin))
    }
    private val time = ChatClockState(clock) { isUsable() }

    fun isUsable(): Boolean = session.hasLiveCookie

    fun prepare(peer: String, textHash: String): ChatPrepareResult = try {
        if (!isUsable() || !peer.chatId() || peer == principalId || !textHash.chatHash()) ChatPrepareResult.Unavailable else {
            val reply = chatExchange(session, time, "/v1/private-chat/prepare", mapOf("peerId" to peer, "textHash" to textHash))
            val ticket = reply?.let { readyTicket(it, principalId, peer, textHash) }
            val time = reply?.time
            when {
                reply?.denied == true -> ChatPrepareResult.Denied
                ticket == null || time == null -> ChatPrepareResult.Unavailable
                else -> ChatPrepareResult.Ready(ticket, time)
            }
        }
    } catch (_: Exception) { ChatPrepareResult.Unavailable }

    fun send(operation: ChatOperation): ChatSendResult = proof(operation.ticket) {
        chatExchange(session, time, "/v1/private-chat/send", mapOf(
            "operationId" to operation.ticket.operationId, "peerId" to operation.ticket.peerId, "text" to operation.exactText,
        ))
    }

    fun receipt(ticket: ChatTicket): ChatSendResult = proof(ticket) {
        chatExchange(session, time, "/v1/private-chat/receipt", mapOf("peerId" to ticket.peerId, "operationId" to ticket.operationId), get = true)
    }

    private fun proof(ticket: ChatTicket, call: () -> ChatReply?): ChatSendResult = try {
        val reply = if (!isUsable() || ticket.principalId != principalId) null else call()
        val f = reply?.fields.orEmpty()
        val time = reply?.time
        val sequence = chatInteger(f["sequence"])
        val unsent = f["messageId"] == "" && f["sequence"] == ""
        // EXPIRED counts only when the reply's own clock has reached the ticket's expiry.
        val outcome = when (f["outcome"]) {
            "SENT" -> ChatProofOutcome.SENT.takeIf { f["messageId"].orEmpty().chatId() && sequence != null }
            "UNOBSERVED" -> ChatProofOutcome.UNOBSERVED.takeIf { unsent }
            "EXPIRED" -> ChatProofOutcome.EXPIRED.takeIf { unsent && time != null && time.serverTimeMs >= ticket.expiresAtMs }
            else -> null
        }
        when {
            reply?.denied == true -> ChatSendResult.Denied
            time == null || outcome == null || f.keys != proofKeys || f["principalId"] != ticket.principalId ||
                f["peerId"] != ticket.peerId || f["operationId"] != ticket.operationId || f["textHash"] != ticket.textHash -> ChatSendResult.Unavailable
            else -> ChatSendResult.Proof(ChatProof(ticket, outcome, f["messageId"]?.takeIf { outcome == ChatProofOutcome.SENT }, sequence, time))
        }
    } catch (_: Exception) { ChatSendResult.Unavailable }

    fun load(peer: String, after: Long?): ChatLoadResult = try {
        val query = mapOf("peerId" to peer) + (after?.let { mapOf("after" to it.toString()) } ?: emptyMap())
        val reply = if (!isUsable() || !peer.chatId() || peer == principalId || (after != null && chatInteger(after.toString()) == null)) null
            else chatExchange(session, time, "/v1/private-chat/messages", query, get = true)
        val f = reply?.fields.orEmpty()
        val time = reply?.time
        val messages = if (time == null) null else rows(f, peer, after)
        val cursor = chatInteger(f["nextCursor"])
        when {
            reply?.denied == true -> ChatLoadResult.Denied
            // A cursor must point at the page's first row, so it is only valid on a non-empty page.
            messages == null || time == null || f["principalId"] != principalId || f["peerId"] != peer ||
                (f["nextCursor"] != "" && (cursor == null || cursor != messages.firstOrNull()?.sequence)) -> ChatLoadResult.Unavailable
            else -> ChatLoadResult.Page(ChatPage(principalId, peer, messages, cursor, time))
        }
    } catch (_: Exception) { ChatLoadResult.Unavailable }

    // Rows must rise strictly in sequence, stay below the cursor, come from either party, carry
    // valid text and an exact seven-day lifetime; the key set must be exactly the indexed rows.
    private fun rows(f: Map<String, String>, peer: String, after: Long?): List<ChatMessage>? {
        val count = f["count"]?.let { if (it == "0") 0L else chatInteger(it) } ?: return null
        if (f["outcome"] != "MESSAGES" || count > 20) return null
        val expected = mutableSetOf("v", "scope", "outcome", "principalId", "peerId", "count", "nextCursor", "serverTimeMs")
        val rows = (0 until count.toInt()).map { i ->
            expected += listOf("messageId", "sequence", "senderId", "text", "sentAtMs", "expiresAtMs").map { "$it$i" }
            val sequence = chatInteger(f["sequence$i"]) ?: return null
            val sent = chatInteger(f["sentAtMs$i"]) ?: return null
            val expires = chatInteger(f["expiresAtMs$i"]) ?: return null
            val message = ChatMessage(f["messageId$i"] ?: return null, sequence, f["senderId$i"] ?: return null, f["text$i"] ?: return null, sent, expires)
            if (!message.messageId.chatId() || message.senderId !in setOf(principalId, peer) || !validChatText(message.exactText) ||
                !chatLifetime(sent, expires) || (after != null && sequence >= after)) return null
            message
        }
        return rows.takeIf {
            f.keys == expected && rows.zipWithNext().all { (a, b) -> a.sequence < b.sequence } &&
                rows.map { it.messageId }.toSet().size == rows.size
        }
    }
}

/** A checked reply: its fields and the time its serverTimeMs gives, or the standard denial. */
internal class ChatReply(val fields: Map<String, String>, val time: ChatTimeObservation?, val denied: Boolean)

private val chatDenial = mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "DENIED")

private val proofKeys = setOf(
    "v", "scope", "outcome", "principalId", "peerId", "operationId", "textHash", "messageId", "sequence", "serverTimeMs",
)

/**
 * One chat request. The clock is marked before and after it, so the reply's serverTimeMs becomes a
 * ChatTimeObservation with the round trip as its uncertainty. Null for anything but a no-store 200
 * with v=1, scope=LOCAL_TEST and a valid serverTimeMs, or the standard 403 denial.
 */
internal fun chatExchange(
    session: LocalRequestSession,
    state: ChatClockState,
    path: String,
    values: Map<String, String>,
    get: Boolean = false,
): ChatReply? {
    val start = state.mark() ?: return null
    val form = LocalSessionProtocol.form(values)
    val response = if (get) LocalSessionProtocol.get(session.transport, path, form, session.requestHeaders())
        else LocalSessionProtocol.exchange(session.transport, path, form, session.requestHeaders())
    val end = state.mark() ?: return null
    if (response == null || response.cacheControl != "no-store" || response.setCookies.isNotEmpty()) return null
    val f = response.fields
    if (response.status == 403 && f == chatDenial) return ChatReply(f, null, true)
    val server = chatInteger(f["serverTimeMs"])
    if (response.status != 200 || f["v"] != "1" || f["scope"] != "LOCAL_TEST" || server == null) return null
    return state.observe(server, start, end)?.let { ChatReply(f, it, false) }
}

/**
 * The ticket of a READY reply (readyKeys): echoes must match, sentAtMs may not be after the reply's
 * clock, and the reply's upper time bound must still be before the expiry.
 */
internal fun readyTicket(reply: ChatReply, principalId: String, peerId: String, textHash: String): ChatTicket? {
    val f = reply.fields
    val time = reply.time ?: return null
    val sent = chatInteger(f["sentAtMs"]) ?: return null
    val expires = chatInteger(f["expiresAtMs"]) ?: return null
    val bounds = time.bounds() ?: return null
    if (f.keys != readyKeys || f["outcome"] != "READY" || f["principalId"] != principalId || f["peerId"] != peerId ||
        f["textHash"] != textHash || sent > time.serverTimeMs || bounds.upperMs >= expires) return null
    return runCatching { ChatTicket(principalId, peerId, f.getValue("operationId"), textHash, sent, expires) }.getOrNull()
}

/**
 * Seven days in milliseconds: 7 × 24 × 3,600 × 1,000 = 604,800,000.
 */
internal const val PRIVATE_CHAT_RETENTION_MS: Long = 604_800_000L

/**
 * 2^53 − 1, the largest integer a double holds exactly.
 */
internal const val CHAT_MAX_SAFE_INTEGER: Long = 9_007_199_254_740_991L

/**
 * The trailing * also matches the empty string, so empty text is rejected as blank.
 */
private val chatBlank = Regex("[\\u0009-\\u000d\\u0020\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]*")

internal val readyKeys = setOf(
    "v", "scope", "outcome", "principalId", "peerId",
    "textHash", "operationId", "sentAtMs", "expiresAtMs", "serverTimeMs",
)

internal fun exactChatTextHash(text: String): String {
    require(LocalSessionProtocol.wellFormed(text))
    // Yields 64 lowercase hex characters, the form chatHash accepts.
    return MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()).joinToString("") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}

/**
 * The encoded length counts each non-ASCII UTF-8 byte as three characters, so "é" costs 6 toward
 * the limit.
 */
internal fun validChatText(text: String): Boolean {
    // Text made only of whitespace counts as blank.
    return LocalSessionProtocol.wellFormed(text) &&
        !text.matches(chatBlank) &&
        !text.contains('\u0000') &&
        URLEncoder.encode(text, "UTF-8").length <= 3_419
}

internal fun String.chatId() = Regex("[A-Za-z0-9_-]{1,128}").matches(this)

internal fun String.chatHash() = Regex("[0-9a-f]{64}").matches(this)

internal fun chatUuid(value: String) = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    .matches(value)

internal fun chatInteger(value: String?): Long? {
    // A leading 1-9 rules out zero, signs and leading zeros, and 16 digits cannot overflow a Long
    // before the range check.
    val text = value?.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) } ?: return null
    return text.toLongOrNull()?.takeIf { it in 1..CHAT_MAX_SAFE_INTEGER }
}

// The expiry must be exactly one retention period after sending and stay within the safe integer range.
internal fun chatLifetime(sent: Long, expires: Long) =
    sent in 1..(CHAT_MAX_SAFE_INTEGER - PRIVATE_CHAT_RETENTION_MS) &&
        expires == sent + PRIVATE_CHAT_RETENTION_MS
