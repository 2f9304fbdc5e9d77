/*
 * Bundles a list of text records with a Long sequence and two flags.
 */
package local.meeting.nativecheck

data class MeetingTextPage(
    val rows: List<MeetingTextRecord>,
    val afterSequence: Long,
    val more: Boolean,
    val gap: Boolean,
)
