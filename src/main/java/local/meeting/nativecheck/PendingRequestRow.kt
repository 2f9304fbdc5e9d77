/*
 * Pairs a pending request id with the id of its sender.
 */
package local.meeting.nativecheck

data class PendingRequestRow(val requestId: String, val senderId: String)
