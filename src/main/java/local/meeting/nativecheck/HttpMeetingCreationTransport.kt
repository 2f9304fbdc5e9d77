/*
 * Sends meeting creation requests through LocalMeetingCreationClient: create calls the client's
 * create and reconcile calls its reconcile, both through one private request helper. Any exception
 * from the client becomes Unavailable, and an exception thrown by the callback is swallowed.
 */
package local.meeting.nativecheck

internal class HttpMeetingCreationTransport : MeetingCreationTransport {
    private fun request(
        session: LocalRequestSession,
        op: LocalMeetingCreationOperation,
        post: Boolean,
        complete: (LocalMeetingCreationResult) -> Unit,
    ) {
        // There is no pooling or cancellation: every call gets its own new thread, and complete
        // runs on that thread, not on the main thread.
        Thread {
            val result = try {
                LocalMeetingCreationClient(session).let { client ->
                    if (post) client.create(op) else client.reconcile(op)
                }
            } catch (_: Exception) {
                LocalMeetingCreationResult.Unavailable
            }
            try {
                complete(result)
            } catch (_: Exception) {
            }
        }.start()
    }
    override fun create(
        session: LocalRequestSession,
        operation: LocalMeetingCreationOperation,
        complete: (LocalMeetingCreationResult) -> Unit,
    ) = request(session, operation, true, complete)

    override fun reconcile(
        session: LocalRequestSession,
        operation: LocalMeetingCreationOperation,
        complete: (LocalMeetingCreationResult) -> Unit,
    ) = request(session, operation, false, complete)
}
