/*
 * Immutable value holding one invitation's ids, title, sender, state and expiry millis.
 */
package local.meeting.nativecheck

data class MeetingInvitationRow(
    val invitationId: String,
    val meetingId: String,
    val title: String,
    val senderId: String,
    val state: String,
    val expiresAtMillis: Long,
)
