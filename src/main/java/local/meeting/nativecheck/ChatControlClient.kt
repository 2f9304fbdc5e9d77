package local.meeting.nativecheck

/**
 * The chat control plane for one signed-in session: who the session is to the IM provider (owner),
 * short-lived IM login tickets, and the pairing of a peer with its IM user id. LOCAL_TEST service,
 * LocalSessionProtocol transport (session cookie, form bodies, replies <= 4 KiB). Wire format, for
 * the service to implement exactly:
 *
 * Every reply carries Cache-Control: no-store and no Set-Cookie; key sets are exact. 403 with exactly
 * v=1&scope=LOCAL_TEST&outcome=DENIED is DENIED (the app then signs out); 503 with exactly
 * v=1&scope=LOCAL_TEST&outcome=NOT_CONFIGURED is NOT_CONFIGURED (no IM app on the service); anything
 * else UNAVAILABLE. serverTimeMillis is the service clock ([1-9][0-9]{0,15} <= 2^53-1) and never
 * decreases.
 *
 * POST /v1/chat-control/owner  (empty body)
 *   200 outcome=CHAT_OWNER, keys v, scope, outcome, principalId, authVersion, sessionNonce,
 *   sessionExpiresAtMillis, sdkAppId, selfChatUserId, consoleSite, dataCenter, serverTimeMillis.
 *   principalId is the caller; authVersion [1-9][0-9]{0,9}; sessionNonce [A-Za-z0-9_-]{1,128}, the same
 *   for every call on one login session; sessionExpiresAtMillis > serverTimeMillis, never earlier than
 *   an earlier answer for the session; sdkAppId the deployment's chatSdkAppId; selfChatUserId
 *   [A-Za-z0-9_-]{1,32}, a stable function of the principal; consoleSite and dataCenter
 *   [A-Za-z0-9_.-]{1,64}.
 * POST /v1/chat-control/ticket  (empty body)
 *   200 outcome=CHAT_TICKET, keys: the owner keys (same values as /owner) plus issuedAtMillis,
 *   expiresAtMillis, userSig. issuedAtMillis <= serverTimeMillis < expiresAtMillis, a lifetime of
 *   1..60000 ms, expiresAtMillis <= sessionExpiresAtMillis; userSig 1..4096 URL-safe characters that
 *   the IM service accepts for (sdkAppId, selfChatUserId) until expiresAtMillis.
 * POST /v1/chat-control/pair  peerId
 *   200 outcome=CHAT_PAIR, keys v, scope, outcome, principalId, authVersion, sessionNonce, peerId,
 *   pairToken, peerChatUserId, serverTimeMillis. pairToken [A-Za-z0-9_-]{1,128}, the same for the same
 *   login session and peer; peerChatUserId is the peer's selfChatUserId (never the caller's). A peer
 *   that is not a contact, or a pair where either side blocked the other, gets 404 with exactly
 *   v=1&scope=LOCAL_TEST&outcome=NOT_FOUND; a pair asked before /owner on this login session, 403
 *   DENIED.
 */
internal class ChatControlClient(
    private val session: LocalRequestSession,
    private val enabled: Boolean,
    private val clock: () -> Long,
    private val isCurrent: () -> Boolean,
    // A revocable attachment re-confirms its pair on every refresh and revokes it when the service
    // no longer gives the same mapping.
    private val revocable: Boolean,
) {
    private class Anchor(val server: Long, val received: Long)

    @Volatile private var closed = false
    @Volatile private var owner: ChatControlOwner? = null
    @Volatile private var pair: ChatControlPair? = null
    private var anchor: Anchor? = null
    private var lastClock = Long.MIN_VALUE
    private var clockFault = false
    @Volatile var failure = ChatControlFailure.NOT_CONFIGURED
        private set

    private fun live() = !closed && session.hasLiveCookie && runCatching { isCurrent() }.getOrDefault(false)

    private fun <T> fail(reason: ChatControlFailure): T? {
        failure = reason
        return null
    }

    fun attach(): Boolean = fetchOwner()?.let { owner = it; true } ?: false

    fun refresh(): Boolean {
        val previous = owner
        val fetched = fetchOwner() ?: return false
        // Another identity, or an earlier expiry, ends this attachment; the caller attaches anew.
        if (previous == null || !same(previous, fetched)) {
            failure = ChatControlFailure.UNAVAILABLE
            return false
        }
        owner = fetched
        val shown = pair
        if (revocable && shown != null && shown.isCurrent()) {
            val mapping = requestPair(fetched, shown.mapping.getValue("peerId"))
            if (mapping == null || mapping != shown.mapping || !shown.renew(mapping) { pairLive(fetched) }) shown.revoke()
        }
        return live()
    }

    fun close() {
        closed = true
        pair?.revoke()
    }

    fun owner(): ChatControlOwner? = owner?.takeIf { live() }

    fun currentPair(): ChatControlPair? = pair

    /** Service time: the last reply's clock plus the monotonic time since; Long.MAX_VALUE after a clock fault. */
    @Synchronized
    fun serverNow(): Long? {
        val base = anchor ?: return null
        val now = if (clockFault) null else runCatching(clock).getOrNull()
        if (now == null || now < lastClock || now < base.received) {
            clockFault = true
            return Long.MAX_VALUE
        }
        lastClock = now
        return base.server + (now - base.received)
    }

    fun ticket(): ChatControlTicket? {
        val current = owner() ?: return null
        val f = call("/v1/chat-control/ticket", emptyMap()) ?: return null
        val shown = parseOwner(f, ticketKeys, "CHAT_TICKET") ?: return null
        val server = chatInteger(f["serverTimeMillis"]) ?: return null
        val issued = chatInteger(f["issuedAtMillis"]) ?: return null
        val expires = chatInteger(f["expiresAtMillis"]) ?: return null
        val secret = f.getValue("userSig")
        if (!same(current, shown) || issued > server || server >= expires || expires - issued !in 1..60_000 ||
            expires > shown.sessionExpiresAtMillis || secret.isEmpty() || secret.length > 4096) return null
        return ChatControlTicket(shown, issued, expires, secret) { live() && owner?.let { same(shown, it) } == true }
    }

    fun pair(peerId: String): ChatControlPair? {
        val current = owner() ?: return null
        val mapping = requestPair(current, peerId) ?: return null
        val created = ChatControlPair(mapping) { pairLive(current) }
        // One conversation at a time: a new pair retires the one shown before.
        synchronized(this) {
            if (closed) return null
            pair?.revoke()
            pair = created
        }
        return created
    }

    private fun pairLive(shown: ChatControlOwner) = live() && owner?.let { same(shown, it) } == true

    private fun requestPair(current: ChatControlOwner, peerId: String): Map<String, String>? {
        if (!peerId.chatId() || peerId == current.principalId) return null
        val f = call("/v1/chat-control/pair", mapOf("peerId" to peerId)) ?: return null
        val peerChatUserId = f["peerChatUserId"].orEmpty()
        if (f.keys != pairKeys || f["outcome"] != "CHAT_PAIR" || f["principalId"] != current.principalId ||
            f["authVersion"] != current.authVersion || f["sessionNonce"] != current.sessionNonce || f["peerId"] != peerId ||
            !f["pairToken"].orEmpty().chatId() || !chatUserId.matches(peerChatUserId) || peerChatUserId == current.selfChatUserId) return null
        return mapOf("peerId" to peerId, "pairToken" to f.getValue("pairToken"), "peerChatUserId" to peerChatUserId)
    }

    private fun fetchOwner(): ChatControlOwner? {
        if (!enabled) return fail(ChatControlFailure.NOT_CONFIGURED)
        val f = call("/v1/chat-control/owner", emptyMap()) ?: return null
        return parseOwner(f, ownerKeys, "CHAT_OWNER") ?: fail(ChatControlFailure.UNAVAILABLE)
    }

    private fun parseOwner(f: Map<String, String>, keys: Set<String>, outcome: String): ChatControlOwner? {
        val expires = chatInteger(f["sessionExpiresAtMillis"]) ?: return null
        val app = f["sdkAppId"]?.takeIf { Regex("[1-9][0-9]{0,9}").matches(it) }?.toLongOrNull()?.takeIf { it <= Int.MAX_VALUE } ?: return null
        if (f.keys != keys || f["outcome"] != outcome || f["principalId"] != session.principalId ||
            !Regex("[1-9][0-9]{0,9}").matches(f["authVersion"].orEmpty()) || !f["sessionNonce"].orEmpty().chatId() ||
            expires <= (chatInteger(f["serverTimeMillis"]) ?: return null) || !chatUserId.matches(f["selfChatUserId"].orEmpty()) ||
            !site.matches(f["consoleSite"].orEmpty()) || !site.matches(f["dataCenter"].orEmpty())) return null
        return ChatControlOwner(session.principalId, f.getValue("authVersion"), f.getValue("sessionNonce"), expires, app.toInt(),
            f.getValue("selfChatUserId"), f.getValue("consoleSite"), f.getValue("dataCenter"))
    }

    // The same identity and app; the later answer may only keep or extend the session expiry.
    private fun same(earlier: ChatControlOwner, later: ChatControlOwner) =
        later.sessionExpiresAtMillis >= earlier.sessionExpiresAtMillis &&
            earlier.copy(sessionExpiresAtMillis = later.sessionExpiresAtMillis) == later

    /**
     * One exchange; null (with failure set) unless a no-store 200 envelope whose clock did not step back.
     * One at a time: the ticket (control worker) and a pair (chat worker) are asked at once, and a reply
     * the service gave first but read after a later one would look like its clock stepping back.
     */
    @Synchronized
    private fun call(path: String, values: Map<String, String>): Map<String, String>? {
        if (!live()) return fail(ChatControlFailure.UNAVAILABLE)
        val response = try {
            LocalSessionProtocol.exchange(session.transport, path, LocalSessionProtocol.form(values), session.requestHeaders())
        } catch (_: Exception) {
            null
        }
        val received = runCatching(clock).getOrNull()
        val f = response?.takeIf { it.cacheControl == "no-store" && it.setCookies.isEmpty() }?.fields
            ?: return fail(ChatControlFailure.UNAVAILABLE)
        if (response.status == 403 && f == denial) return fail(ChatControlFailure.DENIED)
        if (response.status == 503 && f == denial + ("outcome" to "NOT_CONFIGURED")) return fail(ChatControlFailure.NOT_CONFIGURED)
        val server = chatInteger(f["serverTimeMillis"])
        if (response.status != 200 || f["v"] != "1" || f["scope"] != "LOCAL_TEST" || server == null || received == null || !live()) {
            return fail(ChatControlFailure.UNAVAILABLE)
        }
        if (server < (anchor?.server ?: 0L)) return fail(ChatControlFailure.UNAVAILABLE)
        anchor = Anchor(server, received)
        return f
    }

    private companion object {
        val denial = mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "DENIED")
        val chatUserId = Regex("[A-Za-z0-9_-]{1,32}")
        val site = Regex("[A-Za-z0-9_.-]{1,64}")
        val ownerKeys = setOf(
            "v", "scope", "outcome", "principalId", "authVersion", "sessionNonce", "sessionExpiresAtMillis", "sdkAppId",
            "selfChatUserId", "consoleSite", "dataCenter", "serverTimeMillis",
        )
        val ticketKeys = ownerKeys + setOf("issuedAtMillis", "expiresAtMillis", "userSig")
        val pairKeys = setOf(
            "v", "scope", "outcome", "principalId", "authVersion", "sessionNonce", "peerId", "pairToken", "peerChatUserId",
            "serverTimeMillis",
        )
    }
}
