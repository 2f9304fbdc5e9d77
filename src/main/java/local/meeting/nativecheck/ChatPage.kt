/*
 * One page of messages between a principal and a peer, with an optional cursor for the next page.
 */
package local.meeting.nativecheck

data class ChatPage(
    val principalId: String,
    val peerId: String,
    val messages: List<ChatMessage>,
    val nextCursor: Long?,
    val time: ChatTimeObservation
)
