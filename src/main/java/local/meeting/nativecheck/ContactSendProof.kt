/*
 * A record of one contact send and its outcome, where requestId may be null.
 */
package local.meeting.nativecheck

data class ContactSendProof(
    val senderId: String,
    val recipientId: String,
    val operationId: String,
    val requestId: String?,
    val outcome: ContactSendOutcome,
)
