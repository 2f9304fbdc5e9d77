package local.meeting.nativecheck

/**
 * Guest settings: whether guest joining is on, plus the listed guest participants.
 */
internal data class GuestMeetingSettings(
    val enabled: Boolean,
    val guests: List<GuestMeetingParticipant>,
)
