/*
 * Holds a peer id with two flags, both false unless set.
 */
package local.meeting.nativecheck

data class ConversationSummary(
    val peerId: String,
    val uncertain: Boolean = false,
    val hasNew: Boolean = false,
)
