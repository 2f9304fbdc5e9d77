/*
 * Pairs invitation rows with the next page's cursor, which may be null.
 */
package local.meeting.nativecheck

data class MeetingInvitationPage(
    val rows: List<MeetingInvitationRow>,
    val nextCursor: String?,
)
