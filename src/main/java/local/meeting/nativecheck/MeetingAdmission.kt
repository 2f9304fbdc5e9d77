package local.meeting.nativecheck

/** Admission status and title for one meeting. */
data class MeetingAdmission(
    val meetingId: String,
    val status: String,
    val title: String,
)
