/*
 * Carries a principalId beside the operation's ids, kind and invitation title.
 */
package local.meeting.nativecheck

data class MeetingInvitationOperation(
    val principalId: String,
    val operationId: String,
    val kind: String,
    val invitationId: String,
    val meetingId: String,
    val senderId: String,
    val recipientId: String,
    val title: String,
)
