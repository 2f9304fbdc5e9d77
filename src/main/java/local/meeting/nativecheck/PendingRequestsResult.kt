/*
 * A closed set of outcomes: a page, or Denied or Unavailable with no payload, so a when over it
 * needs no else branch.
 */
package local.meeting.nativecheck

sealed class PendingRequestsResult {
    data class Page(val page: PendingRequestsPage) : PendingRequestsResult()
    data object Denied : PendingRequestsResult()
    data object Unavailable : PendingRequestsResult()
}
