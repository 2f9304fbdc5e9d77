/*
 * Four outcomes of a meeting check; only Allowed carries data, a single ticket.
 */
package local.meeting.nativecheck

sealed interface LiveKitMeetingResult {
    class Allowed(val ticket: LiveKitMeetingTicket) : LiveKitMeetingResult

    data object Denied : LiveKitMeetingResult

    data object Unsupported : LiveKitMeetingResult

    data object Unavailable : LiveKitMeetingResult
}
