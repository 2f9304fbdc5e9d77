/*
 * Sends a report payload's category, detail and operation id to client.report on the IO
 * dispatcher.
 */
package local.meeting.nativecheck

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportSubmitter(
    client: GuestMeetingClient,
    meetingId: String,
    target: String,
    payload: RoomReportPayload,
): Boolean = withContext(Dispatchers.IO) {
    // The Boolean from client.report becomes the return value.
    client.report(meetingId, target, payload.category, payload.detail, payload.operationId)
}
