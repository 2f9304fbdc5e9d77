/*
 * Closed set of contact-send outcomes: a carried proof, unavailable, or denied.
 */
package local.meeting.nativecheck

sealed class ContactSendResult {
    data class Proof(val proof: ContactSendProof) : ContactSendResult()
    data object Unavailable : ContactSendResult()
    data object Denied : ContactSendResult()
}
