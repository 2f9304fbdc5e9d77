/*
 * Classifies the result that a chat proof reports.
 */
package local.meeting.nativecheck

enum class ChatProofOutcome { SENT, UNOBSERVED, EXPIRED }
