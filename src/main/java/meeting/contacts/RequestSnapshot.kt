/*
 * Immutable request view; action is null only while PENDING or CLOSED.
 */
package meeting.contacts

data class RequestSnapshot(
    val requestId: String,
    val phase: RequestPhase,
    val action: RequestAction?,
)
