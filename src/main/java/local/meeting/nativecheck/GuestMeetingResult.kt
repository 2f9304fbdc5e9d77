/*
 * Outcome of a guest request: an admission carrying its session and status, or one of three
 * failures.
 */
package local.meeting.nativecheck

sealed interface GuestMeetingResult {
    data class Admission(
        val session: LocalRequestSession,
        val status: GuestMeetingStatus,
    ) : GuestMeetingResult
    data object Denied : GuestMeetingResult
    data object RateLimited : GuestMeetingResult
    data object Unavailable : GuestMeetingResult
}
