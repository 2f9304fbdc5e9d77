/*
 * Adapts renderer callbacks for one remote member's video track into first-frame and frame-size
 * events. Each event is passed to deliverVideoEvent together with the owning media, the connected
 * session, the view and the track.
 */
package local.meeting.nativecheck

import com.twilio.video.RemoteVideoTrack
import tvi.webrtc.RendererCommon

internal class TwilioMeetingMediaVideoEvents(
    private val member: String,
    private val owner: TwilioMeetingMedia,
    private val connected: TwilioMeetingMedia.ConnectedSession,
    private val view: TwilioMeetingMedia.ScreenView,
    private val track: RemoteVideoTrack,
) : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() = deliverVideoEvent(owner, connected, view, track) {
        it.firstFrame(member)
    }

    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
        // A quarter-turn rotation swaps the visible width and height.
        if (width <= 0 || height <= 0) return
        // For example, 1920 by 1080 with rotation 90 is reported as 1080 by 1920, while rotation 0
        // or 180 keeps the order.
        if (rotation % 180 == 0) {
            deliverVideoEvent(owner, connected, view, track) { it.frameSize(member, width, height) }
        } else {
            deliverVideoEvent(owner, connected, view, track) { it.frameSize(member, height, width) }
        }
    }
}
