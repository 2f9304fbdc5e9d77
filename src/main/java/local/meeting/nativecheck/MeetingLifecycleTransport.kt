/*
 * Declares callback-based meeting calls that fetch state, end a meeting or remove a principal; the
 * default stateResult builds on state and never reports Unavailable.
 */
package local.meeting.nativecheck

interface MeetingLifecycleTransport {
    fun state(session: LocalRequestSession, id: String, complete: (MeetingLifecycleState?) -> Unit)

    /** Maps a missing state to [MeetingLifecycleResult.Forbidden]. */
    fun stateResult(
        session: LocalRequestSession,
        id: String,
        complete: (MeetingLifecycleResult) -> Unit
    ) { state(session, id) { m -> complete(m?.let(MeetingLifecycleResult::Current) ?: MeetingLifecycleResult.Forbidden) } }
    /**
     * The Boolean passed to complete is the only result the caller receives.
     */
    fun end(session: LocalRequestSession, id: String, complete: (Boolean) -> Unit)
    fun remove(session: LocalRequestSession, id: String, principal: String, complete: (Boolean) -> Unit)
}
