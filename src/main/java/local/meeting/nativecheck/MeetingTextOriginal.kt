/*
 * Value-compared record pairing an operation id with a phase held as plain text, a meeting and a
 * visit.
 */
package local.meeting.nativecheck

data class MeetingTextOriginal(
    val operationId: String,
    val phase: String,
    val meetingId: String,
    val visitId: String,
)
