/*
 * Bundles a list of plan rows with a non-null cursor string.
 */
package local.meeting.nativecheck

data class MeetingPlanPage(val rows: List<MeetingPlanRow>, val nextCursor: String)
