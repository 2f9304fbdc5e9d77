/*
 * Starts or checks a meeting creation for a session; implementations report the outcome through
 * complete, of which only the first call is handled.
 */
package local.meeting.nativecheck

interface MeetingCreationTransport {
    fun create(
        session: LocalRequestSession,
        operation: LocalMeetingCreationOperation,
        complete: (LocalMeetingCreationResult) -> Unit,
    )

    fun reconcile(
        session: LocalRequestSession,
        operation: LocalMeetingCreationOperation,
        complete: (LocalMeetingCreationResult) -> Unit,
    )
}
