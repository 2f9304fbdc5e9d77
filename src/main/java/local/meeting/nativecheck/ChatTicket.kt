/*
 * Holds one chat send record, and construction throws IllegalArgumentException unless the ids, the
 * hash and the time window pass the chat validators.
 */
package local.meeting.nativecheck

data class ChatTicket(
    val principalId: String,
    val peerId: String,
    val operationId: String,
    val textHash: String,
    val sentAtMs: Long,
    val expiresAtMs: Long,
) {
    init {
        // The principal and the peer must differ, so a ticket addressed to its own principal
        // cannot be built.
        require(
            principalId.chatId() &&
                peerId.chatId() &&
                principalId != peerId &&
                operationId.chatId() &&
                textHash.chatHash() &&
                chatLifetime(sentAtMs, expiresAtMs),
        )
    }
}
