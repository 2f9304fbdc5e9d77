/*
 * Bundles identifiers, a revision number and a text hash into one value-compared record.
 */
package local.meeting.nativecheck

data class MeetingTextOperation(
    val principalId: String,
    val meetingId: String,
    val visitId: String,
    val revision: Long,
    val operationId: String,
    val textHash: String,
)
