package local.meeting.nativecheck

/** Distinguishes a current meeting state from forbidden and unavailable results. */
sealed class MeetingLifecycleResult {
    data class Current(val state: MeetingLifecycleState) : MeetingLifecycleResult()
    /**
     * stateResult returns Forbidden when the transport reports no state.
     */
    data object Forbidden : MeetingLifecycleResult()
    data object Unavailable : MeetingLifecycleResult()
}
