/*
 * Sends an accept or reject decision for one guest id through the shared guest-controls loader.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.MutableState

/**
 * The decide call goes in as a lambda, so roomGuestControlsLoad decides when it runs.
 */
internal suspend fun decideGuest(
    client: GuestMeetingClient,
    meetingId: String,
    id: String,
    accept: Boolean,
    busy: MutableState<Boolean>,
    settings: MutableState<GuestMeetingSettings?>,
    message: MutableState<String>,
) = roomGuestControlsLoad(busy, settings, message, load = { client.decide(meetingId, id, accept) }, failed = "未能确认访客操作，请刷新后重试。")
