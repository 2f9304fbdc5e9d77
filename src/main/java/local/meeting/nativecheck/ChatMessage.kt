package local.meeting.nativecheck

/** A chat message with its sequence number, send time and expiry. */
data class ChatMessage(
    val messageId: String,
    val sequence: Long,
    val senderId: String,
    val exactText: String,
    val sentAtMs: Long,
    val expiresAtMs: Long
)
