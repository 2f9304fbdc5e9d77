// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: private chat, as the app's clients check it (their KDoc holds the wire format):
// the local chat (LocalPrivateChatClient, /v1/private-chat/*), product-chat metadata
// (ProviderMetadataClient, /v1/chat-provider/*), the chat control plane (ChatControlClient,
// /v1/chat-control/*) and the IM stand-in's message service (stubs/sdk V2TIMManager, /v1/im/*).
// The IM app id is the setting local.service.chatSdkAppId (default: the shipped deployment's);
// local.service.imSendReplyDelayMillis (default 0, read at each send) holds an IM send's reply back
// after storing it: past the IM client's 2.5 s read timeout, the reply is lost to the sender.
package local.meeting.service

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Seven days, the lifetime of every chat message. */
const val CHAT_RETENTION_MS = 604_800_000L

/** The chat part of the state; like ServiceState it is only touched under the state's lock. */
class ChatState(val sdkAppId: Int) {
    class Owner(val nonce: String, val expiresAt: Long)
    class Ticket(val userId: String, val expiresAt: Long)
    /** A prepared send; its message once stored. The operation outlives the message's expiry. */
    class Op(val principal: String, val peer: String, val textHash: String, val sentAt: Long, val expiresAt: Long) {
        var message: Message? = null
    }
    class Message(val id: String, val sequence: Long, val sender: String, val text: String, val sentAt: Long, val expiresAt: Long)
    class ImMessage(val id: String, val sequence: Long, val sender: String, val receiver: String, val text: String, val custom: String) {
        val hiddenFor = HashSet<String>()
    }

    private val random = SecureRandom()
    private val pairKey = ByteArray(32).also(random::nextBytes)
    private var last = 0L
    /** Session token -> its control-plane owner. */
    val owners = HashMap<String, Owner>()
    /** userSig -> the IM login it allows. */
    val tickets = HashMap<String, Ticket>()
    /** "local/<id>" or "provider/<id>" -> operation. */
    val ops = HashMap<String, Op>()
    /** "<a>|<b>" (a < b) -> the local conversation in sequence order. */
    val conversations = HashMap<String, MutableList<Message>>()
    /** "<sender>/<msgId>" -> IM message, in sequence order. */
    val im = LinkedHashMap<String, ImMessage>()
    var imSequence = 0L
    val imSessions = HashMap<String, String>()
    val imLive = HashMap<String, String>()

    /** The service clock for chat: wall time that never steps back. */
    fun now(): Long = maxOf(last, System.currentTimeMillis()).also { last = it }

    fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    /** A principal's IM user id: a stable 32-character function of the app and the principal. */
    fun chatUserOf(principal: String): String =
        "u" + MessageDigest.getInstance("SHA-256").digest("$sdkAppId:$principal".toByteArray()).joinToString("") { "%02x".format(it) }.take(31)

    /** The same token for the same login session and peer. */
    fun pairToken(nonce: String, principal: String, peer: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(pairKey, "HmacSHA256")) }.doFinal("$nonce|$principal|$peer".toByteArray()),
        )

    fun conversation(a: String, b: String): MutableList<Message> = conversations.getOrPut(listOf(a, b).sorted().joinToString("|")) { ArrayList() }
}

fun chatRoutes(state: ServiceState): List<Route> {
    val chat = ChatState(Integer.getInteger("local.service.chatSdkAppId", 1_400_000_002))
    return controlRoutes(state, chat) + privateChatRoutes(state, chat) + imRoutes(state, chat)
}

private val HASH = Regex("[0-9a-f]{64}")
private val CHAT_USER = Regex("[A-Za-z0-9_-]{1,32}")

/** A peer the caller may chat with: a contact that neither side has blocked. */
private fun chatPeer(state: ServiceState, me: String, peer: String): Boolean =
    ID.matches(peer) && peer != me && peer in state.contactsOf(me) && !state.blocked(me, peer)

// ---- control plane (ChatControlClient) ----

private fun controlRoutes(state: ServiceState, chat: ChatState): List<Route> {
    /** The caller's owner fields; one owner per login session, renewed with a new nonce once expired. */
    fun owner(call: Call, now: Long): Pair<String, List<Pair<String, String>>> {
        val me = call.principal()
        call.form()
        if (chat.sdkAppId <= 0) refuse(503, "NOT_CONFIGURED")
        chat.owners.keys.retainAll(state.sessions.keys)
        val token = call.token!!
        val owner = chat.owners[token]?.takeIf { it.expiresAt > now } ?: ChatState.Owner(chat.token(), now + 12 * 3_600_000L)
        chat.owners[token] = owner
        return me to listOf(
            "principalId" to me, "authVersion" to "1", "sessionNonce" to owner.nonce,
            "sessionExpiresAtMillis" to "${owner.expiresAt}", "sdkAppId" to "${chat.sdkAppId}",
            "selfChatUserId" to chat.chatUserOf(me), "consoleSite" to "local-test", "dataCenter" to "localhost",
            "serverTimeMillis" to "$now",
        )
    }
    return listOf(
        post("/v1/chat-control/owner") { call -> ok(listOf("outcome" to "CHAT_OWNER") + owner(call, chat.now()).second) },
        // A userSig lives 60 s at most and never past the owner; the IM login accepts it until then.
        post("/v1/chat-control/ticket") { call ->
            val now = chat.now()
            val (me, fields) = owner(call, now)
            val expires = minOf(now + 60_000L, chat.owners.getValue(call.token!!).expiresAt)
            chat.tickets.values.removeIf { it.expiresAt <= now }
            val sig = chat.token()
            chat.tickets[sig] = ChatState.Ticket(chat.chatUserOf(me), expires)
            ok(listOf("outcome" to "CHAT_TICKET") + fields + listOf("issuedAtMillis" to "$now", "expiresAtMillis" to "$expires", "userSig" to sig))
        },
        post("/v1/chat-control/pair") { call ->
            val me = call.principal()
            val (peer) = call.form("peerId")
            if (chat.sdkAppId <= 0) refuse(503, "NOT_CONFIGURED")
            val owner = call.token?.let { chat.owners[it] }?.takeIf { it.expiresAt > chat.now() } ?: denied()
            if (!chatPeer(state, me, peer)) refuse(404, "NOT_FOUND")
            ok(
                "outcome" to "CHAT_PAIR", "principalId" to me, "authVersion" to "1", "sessionNonce" to owner.nonce,
                "peerId" to peer, "pairToken" to chat.pairToken(owner.nonce, me, peer), "peerChatUserId" to chat.chatUserOf(peer),
                "serverTimeMillis" to "${chat.now()}",
            )
        },
    )
}

// ---- local chat (LocalPrivateChatClient) and product-chat metadata (ProviderMetadataClient) ----

private fun privateChatRoutes(state: ServiceState, chat: ChatState): List<Route> {
    fun prepare(call: Call, kind: String): Reply {
        val me = call.principal()
        val (peer, hash) = call.form("peerId", "textHash")
        if (!HASH.matches(hash)) invalid()
        if (!chatPeer(state, me, peer)) denied()
        val now = chat.now()
        val id = chat.token()
        chat.ops["$kind/$id"] = ChatState.Op(me, peer, hash, now, now + CHAT_RETENTION_MS)
        return ok(
            "outcome" to "READY", "principalId" to me, "peerId" to peer, "textHash" to hash, "operationId" to id,
            "sentAtMs" to "$now", "expiresAtMs" to "${now + CHAT_RETENTION_MS}", "serverTimeMs" to "$now",
        )
    }

    /** Send (with text) or receipt (without): the operation's proof, storing the message once. */
    fun proof(call: Call, me: String, peer: String, id: String, text: String?): Reply {
        val op = chat.ops["local/$id"]?.takeIf { it.principal == me && it.peer == peer } ?: invalid()
        if (text != null && (text.isBlank() || '\u0000' in text || sha256(text) != op.textHash)) invalid()
        val now = chat.now()
        if (op.message == null && text != null && now < op.expiresAt) {
            val conversation = chat.conversation(me, peer)
            op.message = ChatState.Message(chat.token(), conversation.size + 1L, me, text, op.sentAt, op.expiresAt).also(conversation::add)
        }
        val sent = op.message
        val outcome = when {
            sent != null -> "SENT"
            now >= op.expiresAt -> "EXPIRED"
            else -> "UNOBSERVED"
        }
        return ok(
            "outcome" to outcome, "principalId" to me, "peerId" to peer, "operationId" to id, "textHash" to op.textHash,
            "messageId" to (sent?.id ?: ""), "sequence" to (sent?.sequence?.toString() ?: ""), "serverTimeMs" to "$now",
        )
    }

    return listOf(
        post("/v1/private-chat/prepare") { call -> prepare(call, "local") },
        post("/v1/private-chat/send") { call ->
            val me = call.principal()
            val (id, peer, text) = call.form("operationId", "peerId", "text")
            proof(call, me, peer, id, text)
        },
        get("/v1/private-chat/receipt") { call ->
            val me = call.principal()
            val (peer, id) = call.queryOf("peerId", "operationId")
            proof(call, me, peer, id, null)
        },
        // The newest live messages (below `after`) that fit the 4 KiB reply, at most 20, oldest first.
        get("/v1/private-chat/messages") { call ->
            val me = call.principal()
            val peer = call.query["peerId"] ?: invalid()
            val after = call.query["after"]?.let { it.toLongOrNull()?.takeIf { n -> n >= 1 } ?: invalid() }
            if (call.query.keys != setOf("peerId") + listOfNotNull(after?.let { "after" })) invalid()
            if (!chatPeer(state, me, peer)) denied()
            val now = chat.now()
            val live = chat.conversation(me, peer).filter { it.expiresAt > now && (after == null || it.sequence < after) }
            fun reply(rows: List<ChatState.Message>): Reply = ok(
                listOf(
                    "outcome" to "MESSAGES", "principalId" to me, "peerId" to peer, "count" to "${rows.size}",
                    "nextCursor" to if (rows.size < live.size) "${rows.first().sequence}" else "", "serverTimeMs" to "$now",
                ) + rows.flatMapIndexed { i, m ->
                    indexed(i, "messageId" to m.id, "sequence" to "${m.sequence}", "senderId" to m.sender, "text" to m.text,
                        "sentAtMs" to "${m.sentAt}", "expiresAtMs" to "${m.expiresAt}")
                },
            )
            var taken = 0
            while (taken < minOf(20, live.size) && encodeForm(reply(live.takeLast(taken + 1)).fields).length <= 4096) taken++
            reply(live.takeLast(taken))
        },
        post("/v1/chat-provider/prepare") { call -> prepare(call, "provider") },
        // Either party may verify an operation, also after it expired; the client judges liveness.
        post("/v1/chat-provider/verify") { call ->
            val me = call.principal()
            val (id, hash) = call.form("operationId", "textHash")
            val op = chat.ops["provider/$id"]?.takeIf { (me == it.principal || me == it.peer) && it.textHash == hash }
                ?: refuse(404, "NOT_FOUND")
            ok(
                "outcome" to "VERIFIED", "principalId" to op.principal, "peerId" to op.peer, "operationId" to id, "textHash" to hash,
                "sentAtMs" to "${op.sentAt}", "expiresAtMs" to "${op.expiresAt}", "serverTimeMs" to "${chat.now()}",
            )
        },
    )
}

private fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

// ---- the IM stand-in's message service (stubs/sdk/com/tencent/imsdk/v2) ----

private fun imRoutes(state: ServiceState, chat: ChatState): List<Route> {
    fun user(call: Call): String = chat.imSessions[call.body["imSession"]] ?: denied()

    fun rows(list: List<ChatState.ImMessage>): Reply = ok(
        listOf("outcome" to "IM_MESSAGES", "count" to "${list.size}") + list.flatMapIndexed { i, m ->
            indexed(i, "msgId" to m.id, "sequence" to "${m.sequence}", "sender" to m.sender, "receiver" to m.receiver,
                "text" to m.text, "cloudCustomData" to m.custom)
        },
    )

    fun visible(user: String) = chat.im.values.filter { (it.sender == user || it.receiver == user) && user !in it.hiddenFor }

    return listOf(
        post("/v1/im/connect") { call ->
            val (app) = call.form("sdkAppId")
            if (chat.sdkAppId <= 0 || app != "${chat.sdkAppId}") denied()
            ok("outcome" to "IM_CONNECTED", "sdkAppId" to app)
        },
        // Only a userSig the control plane issued for this user, before it expires.
        post("/v1/im/login") { call ->
            val (app, userId, sig) = call.form("sdkAppId", "userId", "userSig")
            val ticket = chat.tickets[sig]?.takeIf { app == "${chat.sdkAppId}" && it.userId == userId && chat.now() < it.expiresAt } ?: denied()
            chat.imLive[ticket.userId]?.let(chat.imSessions::remove)
            val session = chat.token()
            chat.imSessions[session] = userId
            chat.imLive[userId] = session
            ok("outcome" to "IM_LOGGED_IN", "userId" to userId, "imSession" to session, "sequence" to "${chat.imSequence}")
        },
        post("/v1/im/logout") { call ->
            val (session) = call.form("imSession")
            chat.imSessions.remove(session)?.let { chat.imLive.remove(it, session) }
            ok("outcome" to "IM_LOGGED_OUT")
        },
        post("/v1/im/send") { call ->
            val me = user(call)
            val (_, id, receiver, text, custom) = call.form("imSession", "msgId", "receiver", "text", "cloudCustomData")
            if (!ID.matches(id) || !CHAT_USER.matches(receiver) || receiver == me || text.isEmpty()) invalid()
            val stored = chat.im.getOrPut("$me/$id") { ChatState.ImMessage(id, ++chat.imSequence, me, receiver, text, custom) }
            if (stored.receiver != receiver || stored.text != text || stored.custom != custom) refuse(409, "CONFLICT")
            // Waiting on the state's monitor lets the other endpoints run meanwhile.
            Integer.getInteger("local.service.imSendReplyDelayMillis", 0).takeIf { it > 0 }?.let { (state as Object).wait(it.toLong()) }
            ok("outcome" to "IM_SENT", "msgId" to id, "sequence" to "${stored.sequence}")
        },
        post("/v1/im/history") { call ->
            val me = user(call)
            val (_, peer, count, before) = call.form("imSession", "peer", "count", "before")
            val limit = count.toIntOrNull()?.takeIf { it in 1..100 } ?: invalid()
            val below = if (before.isEmpty()) Long.MAX_VALUE else before.toLongOrNull() ?: invalid()
            rows(visible(me).filter { (it.sender == peer || it.receiver == peer) && it.sequence < below }.asReversed().take(limit))
        },
        post("/v1/im/find") { call ->
            val me = user(call)
            val count = call.body["count"]?.toIntOrNull()?.takeIf { it in 1..100 } ?: invalid()
            val ids = call.form("imSession", "count", *Array(count) { "msgId$it" }).drop(2).toSet()
            rows(visible(me).filter { it.id in ids })
        },
        post("/v1/im/delete") { call ->
            val me = user(call)
            val (_, id) = call.form("imSession", "msgId")
            val mine = visible(me).filter { it.id == id }.ifEmpty { refuse(404, "NOT_FOUND") }
            mine.forEach { it.hiddenFor += me }
            ok("outcome" to "IM_DELETED")
        },
        post("/v1/im/poll") { call ->
            val me = user(call)
            val (_, after) = call.form("imSession", "after")
            val above = after.toLongOrNull() ?: invalid()
            rows(visible(me).filter { it.receiver == me && it.sequence > above }.take(100))
        },
    )
}
