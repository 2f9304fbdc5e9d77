/*
 * Immutable bundle of identifiers, a revision, a sequence cursor and two size limits.
 */
package local.meeting.nativecheck

data class MeetingTextVisit(
    val principalId: String,
    val meetingId: String,
    val visitId: String,
    val revision: Long,
    val afterSequence: Long,
    val maxTextBytes: Int,
    val maxBuffer: Int,
)
