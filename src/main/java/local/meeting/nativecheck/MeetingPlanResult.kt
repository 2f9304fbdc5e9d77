/*
 * Closed set of result cases, so a when over it must cover every case; only Planned carries a
 * meeting id.
 */
package local.meeting.nativecheck

sealed class MeetingPlanResult {
    data class Planned(val operation: MeetingPlanOperation, val meetingId: String) : MeetingPlanResult()
    data class NotPlanned(val operation: MeetingPlanOperation) : MeetingPlanResult()
    data class Invalid(val operation: MeetingPlanOperation) : MeetingPlanResult()
    /**
     * The two cases with no payload are singleton data objects.
     */
    data object Unavailable : MeetingPlanResult()
    data object Unobserved : MeetingPlanResult()
}
