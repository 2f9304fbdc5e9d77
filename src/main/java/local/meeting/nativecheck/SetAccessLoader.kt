/*
 * Turns guest access for a meeting on or off through the shared guest-controls loader, which gets
 * the busy, settings and message states.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.MutableState

internal suspend fun setRoomGuestsEnabled(
    client: GuestMeetingClient,
    meetingId: String,
    enabled: Boolean,
    busy: MutableState<Boolean>,
    settings: MutableState<GuestMeetingSettings?>,
    message: MutableState<String>,
) = roomGuestControlsLoad(busy, settings, message, load = { client.setAccess(meetingId, enabled) }, failed = "未能确认更新，请刷新后重试。")
