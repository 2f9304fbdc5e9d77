package local.meeting.nativecheck

/**
 * Data class equality compares all five fields, querying included.
 */
internal data class ContactAttemptSnapshot(
    val senderId: String,
    val recipientId: String,
    val operationId: String,
    val phase: ContactAttemptPhase,
    val querying: Boolean = false,
)
