/*
 * Holds a guest id and its status name as text, as readSettings builds it.
 */
package local.meeting.nativecheck

data class GuestMeetingParticipant(val id: String, val status: String)
