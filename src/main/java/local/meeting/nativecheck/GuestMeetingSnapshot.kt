/*
 * Immutable screen state for guest joining; the defaults describe an idle, empty screen.
 */
package local.meeting.nativecheck

data class GuestMeetingSnapshot(
    val meetingId: String? = null,
    val waiting: Boolean = false,
    val busy: Boolean = false,
    val notice: String? = null,
)
