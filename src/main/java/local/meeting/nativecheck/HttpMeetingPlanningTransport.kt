/*
 * Wraps blocking MeetingPlanningClient calls in callbacks in the same way: each override builds a
 * client from s, and run executes the call through execute, which defaults to
 * HttpMeetingProvider.enqueue. A failing call yields the fallback: Unavailable for create and
 * receipt, and null for the page, management, admission and control queries. Unlike the lifecycle
 * transport, done is not guarded, so its exceptions propagate to whoever ran the block.
 */
package local.meeting.nativecheck

internal class HttpMeetingPlanningTransport(
    private val execute: (() -> Unit) -> Unit = { HttpMeetingProvider.enqueue(it) },
) : MeetingPlanningTransport {
    // create and receipt share the same operation object and the same Unavailable fallback.
    override fun create(
        s: LocalRequestSession,
        op: MeetingPlanOperation,
        done: (MeetingPlanResult) -> Unit,
    ) = run(MeetingPlanResult.Unavailable, { MeetingPlanningClient(s).create(op) }, done)

    override fun receipt(
        s: LocalRequestSession,
        op: MeetingPlanOperation,
        done: (MeetingPlanResult) -> Unit,
    ) = run(MeetingPlanResult.Unavailable, { MeetingPlanningClient(s).receipt(op) }, done)

    override fun plans(
        s: LocalRequestSession,
        after: String,
        done: (MeetingPlanPage?) -> Unit,
    ) = run(null, { MeetingPlanningClient(s).plans(after) }, done)

    override fun management(
        s: LocalRequestSession,
        id: String,
        done: (MeetingManagement?) -> Unit,
    ) = run(null, { MeetingPlanningClient(s).management(id) }, done)

    // manage sends the current state with action and target; done receives the resulting state, or
    // null on failure.
    override fun manage(
        s: LocalRequestSession,
        state: MeetingManagement,
        action: String,
        target: String,
        done: (MeetingManagement?) -> Unit,
    ) = run(null, { MeetingPlanningClient(s).manage(state, action, target) }, done)

    override fun admission(
        s: LocalRequestSession,
        id: String,
        done: (MeetingAdmission?) -> Unit,
    ) = run(null, { MeetingPlanningClient(s).admission(id) }, done)

    override fun controls(
        s: LocalRequestSession,
        id: String,
        done: (MeetingControls?) -> Unit,
    ) = run(null, { MeetingPlanningClient(s).controls(id) }, done)

    override fun control(
        s: LocalRequestSession,
        state: MeetingControls,
        action: String,
        target: String,
        done: (MeetingControls?) -> Unit,
    ) = run(null, { MeetingPlanningClient(s).control(state, action, target) }, done)

    // Completes with the fallback when the work fails or cannot be scheduled.
    private fun <T> run(fallback: T, operation: () -> T, done: (T) -> Unit) {
        try {
            execute {
                val result = try {
                    operation()
                } catch (_: Exception) {
                    fallback
                }
                // If execute runs this block inline and done throws, the outer catch calls done a
                // second time with the fallback.
                done(result)
            }
        } catch (_: Exception) {
            // Reached when scheduling fails; done then runs on the caller's thread.
            done(fallback)
        }
    }
}
