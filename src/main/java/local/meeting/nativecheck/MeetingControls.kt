package local.meeting.nativecheck

/** Member-control state of a meeting at a given revision. */
data class MeetingControls(
    val principalId: String,
    val meetingId: String,
    val revision: Long,
    val hostId: String,
    val locked: Boolean,
    val members: List<MeetingControlMember>,
)
