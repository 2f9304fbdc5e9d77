/*
 * Submits a room report and stores its Boolean result in sent.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.MutableState

internal suspend fun submitRoomReport(
    client: GuestMeetingClient,
    meetingId: String,
    target: String,
    payload: RoomReportPayload,
    sent: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        sent.value = reportSubmitter(client, meetingId, target, payload)
    } finally {
        busy.value = false
    }
}
