/*
 * The result of preparing a chat: a ready ticket with its time observation, a denial, or
 * unavailability.
 */
package local.meeting.nativecheck

sealed class ChatPrepareResult {
    data class Ready(val ticket: ChatTicket, val time: ChatTimeObservation) : ChatPrepareResult()
    data object Denied : ChatPrepareResult()
    data object Unavailable : ChatPrepareResult()
}
