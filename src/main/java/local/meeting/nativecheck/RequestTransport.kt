/*
 * Sends one request attempt and reports its RequestResult through the complete callback.
 */
package local.meeting.nativecheck

import meeting.contacts.RequestAttempt

public fun interface RequestTransport {
    public fun send(attempt: RequestAttempt, complete: (RequestResult) -> Unit)
}
