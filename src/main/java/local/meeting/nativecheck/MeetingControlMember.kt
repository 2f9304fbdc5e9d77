package local.meeting.nativecheck

/** One member entry in the meeting controls. */
data class MeetingControlMember(
    val principalId: String,
    val state: String,
    val microphoneAllowed: Boolean,
    val mayUseMicrophone: Boolean,
    val handRaised: Boolean,
)
