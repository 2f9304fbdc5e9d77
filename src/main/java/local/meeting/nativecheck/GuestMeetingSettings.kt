/*
 * Holds an enabled flag together with a list of guest participants.
 */
package local.meeting.nativecheck

data class GuestMeetingSettings(
    val enabled: Boolean,
    val guests: List<GuestMeetingParticipant>,
)
