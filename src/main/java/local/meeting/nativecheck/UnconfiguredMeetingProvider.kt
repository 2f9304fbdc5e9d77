/*
 * Answers every lookup at once, on the caller's thread, with a NOT_CONFIGURED rejection.
 */
package local.meeting.nativecheck

internal object UnconfiguredMeetingProvider : MeetingProvider {
    override fun lookup(session: LocalRequestSession, input: String, complete: (MeetingLookup) -> Unit) =
        complete(MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED))
}
