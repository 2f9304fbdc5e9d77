package local.meeting.nativecheck

/** Chat text paired with the ticket whose text hash it must match. */
internal data class ChatOperation(
    val ticket: ChatTicket,
    val exactText: String
) {
    init {
        // The text must be valid and hash to the ticket's textHash, so an operation never carries
        // other text than its ticket.
        require(validChatText(exactText) && exactChatTextHash(exactText) == ticket.textHash)
    }
}
