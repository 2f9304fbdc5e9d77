/*
 * Token for one issued request attempt; only same-module code constructs it.
 */
package meeting.contacts

class RequestAttempt internal constructor(
    val requestId: String,
    val action: RequestAction,
)
