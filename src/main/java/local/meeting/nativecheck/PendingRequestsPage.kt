/*
 * Holds one page of pending request rows for a recipient, with an optional cursor for the next
 * page.
 */
package local.meeting.nativecheck

data class PendingRequestsPage(
    val recipientId: String,
    val rows: List<PendingRequestRow>,
    val nextCursor: String?,
)
