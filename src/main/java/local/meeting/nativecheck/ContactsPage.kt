package local.meeting.nativecheck

/**
 * One page of contact IDs.
 *
 * [principalId] is the principal the page belongs to; [nextCursor] may be null.
 */
data class ContactsPage(
    val principalId: String,
    val contactIds: List<String>,
    val nextCursor: String?,
)
