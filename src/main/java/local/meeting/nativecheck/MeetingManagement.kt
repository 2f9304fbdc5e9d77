/*
 * Bundles one principal's management view of a meeting, including host, status, waiting-room flag
 * and managed members.
 */
package local.meeting.nativecheck

data class MeetingManagement(
    val principalId: String,
    val meetingId: String,
    val title: String,
    val revision: Long,
    val startTime: Long,
    val endTime: Long,
    val waitingRoom: Boolean,
    val status: String,
    val hostId: String,
    val members: List<MeetingManagedMember>
)
