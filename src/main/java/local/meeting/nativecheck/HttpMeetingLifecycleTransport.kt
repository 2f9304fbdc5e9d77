/*
 * Adapts blocking MeetingLifecycleClient calls to callbacks: each override builds a new client
 * from the session and passes run the call plus a fallback (null for state, Unavailable for
 * stateResult, false for end and remove). run hands the work to execute, which defaults to
 * HttpMeetingProvider.enqueue. Failures in the call or in scheduling reach the callback as the
 * fallback rather than as exceptions.
 */
package local.meeting.nativecheck

/**
 * execute receives the whole work block, so passing { it() } runs the client call and completion
 * on the calling thread.
 */
internal class HttpMeetingLifecycleTransport(
    private val execute: (() -> Unit) -> Unit = { HttpMeetingProvider.enqueue(it) },
) : MeetingLifecycleTransport {
    override fun state(
        session: LocalRequestSession,
        id: String,
        complete: (MeetingLifecycleState?) -> Unit,
    ) = run(null, { MeetingLifecycleClient(session).state(id) }, complete)

    override fun stateResult(
        session: LocalRequestSession,
        id: String,
        complete: (MeetingLifecycleResult) -> Unit,
    ) = run(
        MeetingLifecycleResult.Unavailable,
        { MeetingLifecycleClient(session).stateResult(id) },
        complete,
    )

    override fun end(
        session: LocalRequestSession,
        id: String,
        complete: (Boolean) -> Unit,
    ) = run(false, { MeetingLifecycleClient(session).end(id) }, complete)

    override fun remove(
        session: LocalRequestSession,
        id: String,
        principal: String,
        complete: (Boolean) -> Unit,
    ) = run(false, { MeetingLifecycleClient(session).remove(id, principal) }, complete)

    // Completes with the fallback when the work fails or cannot be scheduled; completion errors are swallowed.
    private fun <T> run(fallback: T, operation: () -> T, complete: (T) -> Unit) {
        try {
            execute {
                val result = try {
                    operation()
                } catch (_: Exception) {
                    fallback
                }
                // A throwing callback is caught here, so it never escapes into the executor's
                // worker.
                try {
                    complete(result)
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
            // Reached when execute itself throws, for example a rejected enqueue; completion then
            // runs on the caller's thread.
            try {
                complete(fallback)
            } catch (_: Exception) {
            }
        }
    }
}
