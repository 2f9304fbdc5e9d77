/*
 * Pairs an outcome string with an optional message id that defaults to null.
 */
package local.meeting.nativecheck

data class MeetingTextProof(
    val outcome: String,
    val messageId: String? = null,
)
