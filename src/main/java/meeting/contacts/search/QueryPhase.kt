/*
 * States of a QuerySession; only FAILED allows retryQuery to issue a lookup.
 */
package meeting.contacts.search

enum class QueryPhase {
    IDLE,
    EMPTY_SUBMITTED,
    LOADING,
    FOUND,
    NOT_FOUND,
    FAILED,
    CLOSED,
}
