package local.meeting.nativecheck

/** Capabilities of a meeting client deployment. */
data class MeetingClientCapabilities(
    val meetingMedia: Boolean,
    val meetingCreation: Boolean,
    val meetingText: Boolean,
    val privateChat: Boolean,
)
