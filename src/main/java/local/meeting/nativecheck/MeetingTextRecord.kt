/*
 * Immutable value holding a message id, sender id and text, all strings.
 */
package local.meeting.nativecheck

data class MeetingTextRecord(
    val messageId: String,
    val senderId: String,
    val text: String,
)
