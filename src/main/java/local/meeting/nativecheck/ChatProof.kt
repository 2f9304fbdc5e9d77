/*
 * Proof of a send attempt for a ticket. The message id and sequence may be null.
 */
package local.meeting.nativecheck

data class ChatProof(
    val ticket: ChatTicket,
    val outcome: ChatProofOutcome,
    val messageId: String?,
    val sequence: Long?,
    val time: ChatTimeObservation
)
