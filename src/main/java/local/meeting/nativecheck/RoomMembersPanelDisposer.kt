package local.meeting.nativecheck

import androidx.compose.runtime.DisposableEffectResult

/**
 * Holds the visibility and snapshot from when the effect ran, so dispose uses those, not later
 * values.
 */
private class RoomMembersPanelDisposer(
    private val membersVisible: Boolean,
    private val model: MeetingViewModel,
    private val snapshot: MeetingSnapshot,
) : DisposableEffectResult {
    // 成员面板可见时，释放时将其隐藏。
    override fun dispose() {
        if (membersVisible) model.setRoomMembersPanelVisible(snapshot.meetingId, false)
    }
}
