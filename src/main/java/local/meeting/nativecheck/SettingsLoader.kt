/*
 * Reloads a meeting's guest settings by passing client.settings to the shared guest-controls
 * loader with the busy, settings and message states.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.MutableState

internal suspend fun refreshRoomGuests(
    client: GuestMeetingClient,
    meetingId: String,
    busy: MutableState<Boolean>,
    settings: MutableState<GuestMeetingSettings?>,
    message: MutableState<String>,
) = roomGuestControlsLoad(busy, settings, message, load = { client.settings(meetingId) }, failed = "未能取得访客设置，请稍候重试。")
