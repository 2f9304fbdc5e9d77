/*
 * Immutable record of one meeting's plan fields; times and revision are Long values.
 */
package local.meeting.nativecheck

data class MeetingPlanRow(
    val meetingId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val status: String,
    val waitingRoom: Boolean,
    val revision: Long,
)
