/*
 * Subscribes callers to incoming SDK messages and reports the sender id of each message that
 * passes a filter. observe wraps each caller in a Watch whose listener is registered through add,
 * and returns a closure that unregisters it through remove. close retires every remaining watch.
 * One lock guards the watch set and the closed and removalFailed flags. Once any add or remove
 * throws, removalFailed stays set and observe refuses all later subscriptions.
 */
package meeting.tencent.chat

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMMessage

class TencentIncomingEvents(
    private val add: (V2TIMAdvancedMsgListener) -> Unit,
    private val remove: (V2TIMAdvancedMsgListener) -> Unit,
    internal val ready: () -> Boolean
) {
    /**
     * live is volatile because SDK callbacks read it outside the lock, while the unsubscribe
     * closure and close clear it under the lock.
     */
    internal class Watch { lateinit var listener: V2TIMAdvancedMsgListener; @Volatile var live = true }
    private val lock = Any()
    private val watches = linkedSetOf<Watch>()
    private var closed = false
    private var removalFailed = false
    fun observe(notify: (String) -> Unit): () -> Unit = synchronized(lock) {
        check(!closed && !removalFailed)
        val watch = Watch()
        watch.listener = object : V2TIMAdvancedMsgListener() {
            override fun onRecvNewMessage(msg: V2TIMMessage) {
                if (!watch.live || !runCatching { ready() }.getOrDefault(false)) return
                // Only one-to-one text messages from another user with a clean id, custom data and a valid sender id
                val sender = runCatching {
                    val id = msg.msgID; val from = msg.sender; val to = msg.userID
                    val ok = !msg.isSelf && msg.groupID.isNullOrEmpty() && msg.elemType == 1 &&
                        msg.status !in listOf(6, 4) && !id.isNullOrBlank() && id.length <= 256 &&
                        id.none { it.code < 32 || it.code == 127 } && !msg.cloudCustomData.isNullOrBlank() &&
                        from == to && to?.matches(Regex("[A-Za-z0-9_-]{1,32}")) == true
                    // Because from must equal to, the id returned is both the sender and the
                    // conversation peer.
                    if (ok) to else null
                }.getOrNull()
                // live and ready are checked again after filtering, so an event is dropped if the
                // watch was cancelled or the session stopped being ready in the meantime.
                if (sender != null && watch.live && runCatching { ready() }.getOrDefault(false)) {
                    // A throwing notify is swallowed, so the error never propagates back into the
                    // SDK callback.
                    runCatching { notify(sender) }
                }
            }
        }
        watches += watch
        try {
            add(watch.listener)
        } catch (error: Exception) {
            // A failed add leaves the watch in watches but dead, so its callbacks do nothing and
            // close still tries to remove it.
            watch.live = false
            removalFailed = true
            throw error
        }
        { synchronized(lock) {
            if (watch.live) {
                watch.live = false
                // If remove throws, the watch stays in watches, so a later close retries removing
                // it.
                try { remove(watch.listener); watches -= watch } catch (error: Exception) { removalFailed = true; throw error }
            }
        } }
    }
    fun close() = synchronized(lock) {
        closed = true; watches.forEach { it.live = false }; var failed: Exception? = null
        watches.toList().forEach { try { remove(it.listener); watches -= it } catch (error: Exception) { failed = error; removalFailed = true } }
        // This also throws when an earlier failure set removalFailed and every removal in this
        // call succeeded, using the generic exception.
        if (removalFailed) throw failed ?: IllegalStateException("Incoming listener removal unconfirmed")
    }
}
