/*
 * Result categories for a contact send, carried by ContactSendProof.
 */
package local.meeting.nativecheck

enum class ContactSendOutcome {
    SENT,
    DENIED,
    UNOBSERVED,
    INVALID,
}
