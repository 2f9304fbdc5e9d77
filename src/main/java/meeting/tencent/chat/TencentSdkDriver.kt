/*
 * Adapts a Tencent IM message manager to the ProviderSdkDriver interface, turning each callback
 * result into SdkTextRecord values, or null when the SDK reports an error. SDK messages are
 * wrapped in Handle, so later calls for paging, sending and local deletion get the original
 * V2TIMMessage back. Incoming events go through a TencentIncomingEvents bound to the manager's
 * listener add and remove methods and the ready check, and closeIncoming releases it.
 */
package meeting.tencent.chat

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageManager
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback

/** Translates one provider-shaped interface onto the Tencent IM text-message SDK. */
class TencentSdkDriver(
    private val manager: V2TIMMessageManager,
    ready: () -> Boolean = { false },
) : ProviderSdkDriver {
    // Wraps an SDK message as an opaque handle that history, send and deleteLocal unwrap again.
    internal class Handle(val message: V2TIMMessage) : SdkTextHandle
    // Built at construction; ready defaults to a function that always returns false.
    private val incoming = TencentIncomingEvents(
        manager::addAdvancedMsgListener,
        manager::removeAdvancedMsgListener,
        ready,
    )
    fun closeIncoming() = incoming.close()

    override fun observeIncoming(listener: (String) -> Unit) = incoming.observe(listener)

    // A null anchor makes history fetch a page without paging after any earlier message.
    override fun latest(peerId: String, done: (List<SdkTextRecord>?) -> Unit) = history(peerId, null, done)

    override fun history(
        peerId: String,
        after: SdkTextHandle?,
        done: (List<SdkTextRecord>?) -> Unit,
    ) {
        // Pagination only ever hands back a handle this driver itself produced; anything else is a
        // foreign input, terminated typed rather than thrown.
        if (after != null && after !is Handle) { done(null); return }
        // Asks for at most 20 one-to-one messages with peerId, anchored on the wrapped message
        // when a Handle was given.
        manager.getC2CHistoryMessageList(
            peerId,
            20,
            (after as? Handle)?.message,
            object : V2TIMValueCallback<List<V2TIMMessage>> {
                // Each SDK message becomes a record with a fresh Handle; an SDK error gives null,
                // not an empty list.
                override fun onSuccess(value: List<V2TIMMessage>) = done(value.map(::record))
                override fun onError(code: Int, desc: String?) = done(null)
            },
        )
    }

    // Builds the message locally without sending it; the marker is stored in cloudCustomData,
    // which record reads back as marker.
    override fun createText(exactText: String, signedMarker: String): SdkTextHandle =
        Handle(manager.createTextMessage(exactText).apply { cloudCustomData = signedMarker })

    // Missing SDK strings become empty strings, except groupId, which stays nullable; sent is true
    // only when status equals 2.
    internal fun record(message: V2TIMMessage, handle: SdkTextHandle = Handle(message)) = SdkTextRecord(
        handle,
        id = message.msgID.orEmpty(),
        senderId = message.sender.orEmpty(),
        peerId = message.userID.orEmpty(),
        groupId = message.groupID,
        marker = message.cloudCustomData.orEmpty(),
        exactText = message.textElem?.text.orEmpty(),
        sent = message.status == 2,
    )

    // Returns whatever sendMessage returns straight away, while the record arrives later through
    // done.
    override fun send(handle: SdkTextHandle, peerId: String, done: (SdkTextRecord?) -> Unit): String {
        // Reuse the caller's handle when the SDK hands back the very message object that was sent.
        val message = (handle as Handle).message
        return manager.sendMessage(
            message,
            peerId,
            null,
            2,
            false,
            null,
            object : V2TIMSendCallback<V2TIMMessage> {
                override fun onSuccess(value: V2TIMMessage) = done(record(value, if (value === message) handle else Handle(value)))
                override fun onError(code: Int, desc: String?) = done(null)
                // Progress updates are ignored, so only success or failure reaches done.
                override fun onProgress(progress: Int) = Unit
            },
        )
    }

    // Wraps the single ID in a list and maps results through record, as history does.
    override fun findExact(id: String, done: (List<SdkTextRecord>?) -> Unit) =
        manager.findMessages(
            listOf(id),
            object : V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onSuccess(value: List<V2TIMMessage>) = done(value.map(::record))
                override fun onError(code: Int, desc: String?) = done(null)
            },
        )

    // Reports true on success and null, not false, on error.
    override fun deleteLocal(handle: SdkTextHandle, done: (Boolean?) -> Unit) =
        manager.deleteMessageFromLocalStorage(
            (handle as Handle).message,
            object : V2TIMCallback {
                override fun onSuccess() = done(true)
                override fun onError(code: Int, desc: String?) = done(null)
            },
        )

}
