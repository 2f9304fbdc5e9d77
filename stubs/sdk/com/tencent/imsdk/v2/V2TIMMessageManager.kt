// Stand-in for the Tencent IM SDK (not served by any registry): one-to-one text messages kept on
// the local service (wire format in V2TIMManager.kt), so history, find and delete survive the SDK
// being torn down. Results call back on the SDK thread.
package com.tencent.imsdk.v2

class V2TIMMessageManager private constructor() {
    fun addAdvancedMsgListener(listener: V2TIMAdvancedMsgListener) {
        ImService.messageListeners.add(listener)
    }

    fun removeAdvancedMsgListener(listener: V2TIMAdvancedMsgListener) {
        ImService.messageListeners.remove(listener)
    }

    fun createTextMessage(text: String): V2TIMMessage = V2TIMMessage().apply {
        msgID = ImService.newMessageId()
        sender = ImService.userId
        isSelf = true
        elemType = 1
        textElem = V2TIMTextElem(text)
    }

    /** Returns the message id at once; the callback gets the same message object once stored. */
    fun sendMessage(
        message: V2TIMMessage,
        receiver: String?,
        groupID: String?,
        priority: Int,
        onlineUserOnly: Boolean,
        offlinePushInfo: V2TIMOfflinePushInfo?,
        callback: V2TIMSendCallback<V2TIMMessage>?,
    ): String {
        val id = message.msgID.orEmpty()
        ImService.enqueue {
            val self = ImService.userId
            // Only one-to-one text to another user is supported.
            val reply = if (groupID != null || receiver.isNullOrEmpty() || receiver == self || message.elemType != 1) null else ImService.call(
                "/v1/im/send",
                mapOf("msgId" to id, "receiver" to receiver, "text" to message.textElem?.text.orEmpty(), "cloudCustomData" to message.cloudCustomData.orEmpty()),
            )
            val sequence = reply?.takeIf { it.status == 200 && it.fields["outcome"] == "IM_SENT" && it.fields["msgId"] == id }
                ?.fields?.get("sequence")?.toLongOrNull()
            if (sequence == null) {
                message.status = 3
                callback?.onError(reply?.status ?: ImService.NETWORK_ERROR, "send failed")
            } else {
                message.sender = self
                message.userID = receiver
                message.isSelf = true
                message.sequence = sequence
                message.status = 2
                callback?.onSuccess(message)
            }
        }
        return id
    }

    /** Newest first, at most count, older than lastMsg when one is given. */
    fun getC2CHistoryMessageList(userID: String, count: Int, lastMsg: V2TIMMessage?, callback: V2TIMValueCallback<List<V2TIMMessage>>) =
        ImService.enqueue {
            val before = lastMsg?.sequence?.takeIf { it > 0 }?.toString().orEmpty()
            answer(ImService.call("/v1/im/history", mapOf("peer" to userID, "count" to count.coerceIn(1, 100).toString(), "before" to before)), callback)
        }

    fun findMessages(messageIDList: List<String>, callback: V2TIMValueCallback<List<V2TIMMessage>>) = ImService.enqueue {
        val ids = messageIDList.withIndex().associate { (i, id) -> "msgId$i" to id }
        answer(ImService.call("/v1/im/find", ids + ("count" to messageIDList.size.toString())), callback)
    }

    fun deleteMessageFromLocalStorage(msg: V2TIMMessage, callback: V2TIMCallback) = ImService.enqueue {
        val reply = ImService.call("/v1/im/delete", mapOf("msgId" to msg.msgID.orEmpty()))
        if (reply?.status == 200 && reply.fields["outcome"] == "IM_DELETED") {
            msg.status = 4
            callback.onSuccess()
        } else {
            callback.onError(reply?.status ?: ImService.NETWORK_ERROR, "delete failed")
        }
    }

    private fun answer(reply: ImService.Reply?, callback: V2TIMValueCallback<List<V2TIMMessage>>) {
        if (reply?.status == 200 && reply.fields["outcome"] == "IM_MESSAGES") callback.onSuccess(ImService.messages(reply))
        else callback.onError(reply?.status ?: ImService.NETWORK_ERROR, "request failed")
    }

    internal companion object {
        val instance = V2TIMMessageManager()
    }
}
