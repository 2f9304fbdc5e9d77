package local.meeting.nativecheck

/**
 * The planning calls MeetingPlanning makes. Every call completes exactly once, on any thread, with
 * null (or MeetingPlanResult.Unavailable) when the answer could not be confirmed.
 */
interface MeetingPlanningTransport {
    fun create(s: LocalRequestSession, op: MeetingPlanOperation, done: (MeetingPlanResult) -> Unit)
    fun receipt(s: LocalRequestSession, op: MeetingPlanOperation, done: (MeetingPlanResult) -> Unit)
    fun plans(s: LocalRequestSession, after: String, done: (MeetingPlanPage?) -> Unit)
    fun management(s: LocalRequestSession, id: String, done: (MeetingManagement?) -> Unit)
    fun manage(
        s: LocalRequestSession,
        state: MeetingManagement,
        action: String,
        target: String,
        done: (MeetingManagement?) -> Unit,
    )
    fun admission(s: LocalRequestSession, id: String, done: (MeetingAdmission?) -> Unit)
    fun controls(s: LocalRequestSession, id: String, done: (MeetingControls?) -> Unit)
    fun control(
        s: LocalRequestSession,
        state: MeetingControls,
        action: String,
        target: String,
        done: (MeetingControls?) -> Unit,
    )
}
