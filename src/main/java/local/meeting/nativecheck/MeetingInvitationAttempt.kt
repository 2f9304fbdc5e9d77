/*
 * Holds the ids, kind, title and phase string of one meeting invitation attempt.
 */
package local.meeting.nativecheck

data class MeetingInvitationAttempt(
    val operationId: String,
    val kind: String,
    val invitationId: String,
    val meetingId: String,
    val senderId: String,
    val recipientId: String,
    val title: String,
    val phase: String,
)
