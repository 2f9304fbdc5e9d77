/*
 * The states a contact attempt can report inside ContactAttemptSnapshot.
 */
package local.meeting.nativecheck

enum class ContactAttemptPhase {
    PROCESSING,
    UNKNOWN,
    SENT,
    DENIED,
}
