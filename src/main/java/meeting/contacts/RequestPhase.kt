/*
 * States of a FriendRequestOperation; CLOSED accepts no further transitions.
 */
package meeting.contacts

enum class RequestPhase {
    PENDING,
    PROCESSING,
    FAILED,
    OUTCOME_UNKNOWN,
    COMPLETED,
    CLOSED,
}
