/*
 * The result of a send: a proof, a denial, or unavailability.
 */
package local.meeting.nativecheck

sealed class ChatSendResult {
    data class Proof(val proof: ChatProof) : ChatSendResult()
    data object Denied : ChatSendResult()
    data object Unavailable : ChatSendResult()
}
