/*
 * Carries either a grant or a rejecting phase whose retrySafe flag defaults to false.
 */
package local.meeting.nativecheck

sealed class MeetingLookup {
    class Allowed(val grant: MeetingGrant) : MeetingLookup()
    class Rejected(val reason: MeetingPhase, val retrySafe: Boolean = false) : MeetingLookup()
}
