/*
 * A point-in-time record of one contact attempt; querying is false when omitted.
 */
package local.meeting.nativecheck

data class ContactAttemptSnapshot(
    val senderId: String,
    val recipientId: String,
    val operationId: String,
    val phase: ContactAttemptPhase,
    val querying: Boolean = false,
)
