/*
 * Outcome of a meeting check: one of three refusals, or Allowed carrying its ticket.
 */
package local.meeting.nativecheck

sealed class TwilioMeetingResult {
    data object Unsupported : TwilioMeetingResult()
    data object Denied : TwilioMeetingResult()
    data object Unavailable : TwilioMeetingResult()
    class Allowed(val ticket: TwilioMeetingTicket) : TwilioMeetingResult()
}
