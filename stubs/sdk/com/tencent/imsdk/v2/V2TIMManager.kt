// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), which no registry serves: only the
// classes and members this app calls, with the signatures it calls them with. It does real
// one-to-one text messaging through the local service's IM endpoints at the deployment's first
// chatNetworkOrigins entry (meeting-deployment.json, wss:// read as https://), so two signed-in
// users see each other's messages and history outlives each initSDK/login/logout/unInitSDK cycle.
// login is accepted only with a userSig the chat control plane issued (/v1/chat-control/ticket).
// Nothing is stored on the device. Calls run on one SDK thread and call back on it.
//
// Wire format (POST, application/x-www-form-urlencoded UTF-8 both ways; every reply has
// Cache-Control: no-store and the fields v=1, scope=LOCAL_TEST, outcome=...; 403 with exactly
// v, scope, outcome=DENIED refuses; imSession is the value /v1/im/login returned):
//   /v1/im/connect  sdkAppId -> 200 IM_CONNECTED {v, scope, outcome, sdkAppId}; DENIED unless it is
//     the service's chat app id.
//   /v1/im/login  sdkAppId, userId, userSig -> 200 IM_LOGGED_IN {v, scope, outcome, userId, imSession,
//     sequence}. The userSig must be a ticket the control plane issued for exactly this sdkAppId and
//     userId and not yet expired, else DENIED. sequence is the highest message sequence on the
//     service (polling starts after it). A new login ends the user's older IM session.
//   /v1/im/logout  imSession -> 200 IM_LOGGED_OUT {v, scope, outcome}, also for an unknown session.
//   /v1/im/send  imSession, msgId, receiver, text, cloudCustomData -> 200 IM_SENT {v, scope, outcome,
//     msgId, sequence}. msgId [A-Za-z0-9_-]{1,128}, receiver [A-Za-z0-9_-]{1,32} other than the user,
//     text non-empty. Idempotent per (user, msgId): a repeat answers the stored sequence. sequence
//     counts from 1 over all messages on the service.
//   /v1/im/history  imSession, peer, count (1..100), before ("" or a sequence) -> 200 IM_MESSAGES
//     {v, scope, outcome, count, and for i < count msgId<i>, sequence<i>, sender<i>, receiver<i>,
//     text<i>, cloudCustomData<i>}: the user's conversation with peer, both directions, below before,
//     newest first, without messages the user deleted.
//   /v1/im/find  imSession, count, msgId0.. -> the same IM_MESSAGES reply for those ids that are in a
//     conversation of the user and not deleted by the user.
//   /v1/im/delete  imSession, msgId -> 200 IM_DELETED {v, scope, outcome}: hides the message from the
//     user's later history and find (not the other party's); 404 NOT_FOUND when it is not theirs.
//   /v1/im/poll  imSession, after -> the IM_MESSAGES reply with the messages sent to the user above
//     sequence after, oldest first, at most 100.
// An unknown or ended imSession answers DENIED everywhere but logout.
package com.tencent.imsdk.v2

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import local.meeting.nativecheck.MeetingDeploymentBootstrap

abstract class V2TIMManager {
    fun initSDK(context: Context, sdkAppID: Int, config: V2TIMSDKConfig?, listener: V2TIMSDKListener?): Boolean {
        val origin = runCatching {
            MeetingDeploymentBootstrap.resolve(context).profile?.chatNetworkOrigins?.firstOrNull()?.replaceFirst("wss://", "https://")
        }.getOrNull()
        if (origin == null || sdkAppID <= 0) return false
        ImService.init(origin, sdkAppID, listener)
        return true
    }

    fun login(userID: String, userSig: String, callback: V2TIMCallback?) = ImService.login(userID, userSig, callback)

    fun logout(callback: V2TIMCallback?) = ImService.logout(callback)

    fun removeIMSDKListener(listener: V2TIMSDKListener?) {
        ImService.sdkListeners.remove(listener)
    }

    fun unInitSDK() = ImService.unInit()

    companion object {
        private val instance = object : V2TIMManager() {}

        @JvmStatic fun getInstance(): V2TIMManager = instance

        @JvmStatic fun getMessageManager(): V2TIMMessageManager = V2TIMMessageManager.instance
    }
}

/** The one SDK state of the process: its service origin, the signed-in user and the poller. */
internal object ImService {
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "im-sdk").apply { isDaemon = true } }
    val sdkListeners = CopyOnWriteArraySet<V2TIMSDKListener>()
    val messageListeners = CopyOnWriteArraySet<V2TIMAdvancedMsgListener>()
    @Volatile private var origin: String? = null
    @Volatile private var sdkAppId = 0
    @Volatile var userId: String? = null
        private set
    @Volatile private var session: String? = null
    private var after = 0L
    private var poller: ScheduledFuture<*>? = null

    class Reply(val status: Int, val fields: Map<String, String>)

    /** State changes and calls run in order on the SDK thread. */
    fun enqueue(task: () -> Unit) {
        worker.execute { runCatching(task) }
    }

    fun init(origin: String, appId: Int, listener: V2TIMSDKListener?) {
        listener?.let(sdkListeners::add)
        enqueue {
            this.origin = origin
            sdkAppId = appId
            sdkListeners.forEach { it.onConnecting() }
            val reply = post("/v1/im/connect", mapOf("sdkAppId" to appId.toString()))
            if (reply?.status == 200 && reply.fields["outcome"] == "IM_CONNECTED") sdkListeners.forEach { it.onConnectSuccess() }
            else sdkListeners.forEach { it.onConnectFailed(reply?.status ?: NETWORK_ERROR, "connect refused") }
        }
    }

    fun login(user: String, sig: String, callback: V2TIMCallback?) = enqueue {
        val reply = if (origin == null) null else post("/v1/im/login", mapOf("sdkAppId" to sdkAppId.toString(), "userId" to user, "userSig" to sig))
        val fields = reply?.takeIf { it.status == 200 && it.fields["outcome"] == "IM_LOGGED_IN" && it.fields["userId"] == user }?.fields
        val started = fields?.get("imSession")
        if (started == null) {
            callback?.onError(reply?.status ?: NETWORK_ERROR, "login refused")
        } else {
            stopPolling()
            userId = user
            session = started
            after = fields?.get("sequence")?.toLongOrNull() ?: 0L
            poller = worker.scheduleWithFixedDelay({ runCatching { poll() } }, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS)
            callback?.onSuccess()
        }
    }

    fun logout(callback: V2TIMCallback?) = enqueue {
        end()
        callback?.onSuccess()
    }

    fun unInit() {
        sdkListeners.clear()
        messageListeners.clear()
        enqueue {
            end()
            origin = null
        }
    }

    private fun end() {
        stopPolling()
        val ended = session
        session = null
        userId = null
        if (ended != null) post("/v1/im/logout", mapOf("imSession" to ended))
    }

    private fun stopPolling() {
        poller?.cancel(false)
        poller = null
    }

    // Delivers messages sent to the signed-in user; a refused session means another login took it.
    private fun poll() {
        val current = session ?: return
        if (messageListeners.isEmpty()) return
        val reply = post("/v1/im/poll", mapOf("imSession" to current, "after" to after.toString()))
        if (session != current) return
        if (reply?.status == 403) {
            stopPolling()
            session = null
            sdkListeners.forEach { it.onKickedOffline() }
            return
        }
        messages(reply).forEach { message ->
            after = maxOf(after, message.sequence)
            messageListeners.forEach { it.onRecvNewMessage(message) }
        }
    }

    /** A call made for the signed-in user: null reply when nobody is signed in. */
    fun call(path: String, values: Map<String, String>): Reply? = session?.let { post(path, values + ("imSession" to it)) }

    /** The rows of an IM_MESSAGES reply as the signed-in user sees them. */
    fun messages(reply: Reply?): List<V2TIMMessage> {
        val f = reply?.fields?.takeIf { reply.status == 200 && it["outcome"] == "IM_MESSAGES" } ?: return emptyList()
        val self = userId
        return (0 until (f["count"]?.toIntOrNull() ?: 0)).map { i ->
            V2TIMMessage().apply {
                msgID = f["msgId$i"]
                sender = f["sender$i"]
                isSelf = sender == self
                userID = if (isSelf) f["receiver$i"] else sender
                elemType = 1
                status = 2
                textElem = V2TIMTextElem(f["text$i"])
                cloudCustomData = f["cloudCustomData$i"]
                sequence = f["sequence$i"]?.toLongOrNull() ?: 0L
            }
        }
    }

    fun newMessageId(): String = "m" + UUID.randomUUID().toString().replace("-", "")

    private fun post(path: String, values: Map<String, String>): Reply? = try {
        val body = values.entries.joinToString("&") { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
            .toByteArray(Charsets.UTF_8)
        (URI(checkNotNull(origin) + path).toURL().openConnection() as HttpURLConnection).run {
            try {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 1_500
                readTimeout = 2_500
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                setRequestProperty("Accept", "application/x-www-form-urlencoded")
                setFixedLengthStreamingMode(body.size)
                outputStream.use { it.write(body) }
                val status = responseCode
                val text = ((if (status >= 400) errorStream else inputStream)?.use { it.readBytes() } ?: ByteArray(0)).toString(Charsets.UTF_8)
                val fields = text.split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                Reply(status, fields).takeIf { fields["v"] == "1" && fields["scope"] == "LOCAL_TEST" }
            } finally {
                disconnect()
            }
        }
    } catch (_: Exception) {
        null
    }

    private const val POLL_MS = 500L
    const val NETWORK_ERROR = 6_017
}
