/*
 * Lists the error kinds for pending requests; it carries no data or behaviour.
 */
package local.meeting.nativecheck

enum class PendingRequestsError { UNAVAILABLE, SELECTION_FAILED, OWNER_LOCKED }
