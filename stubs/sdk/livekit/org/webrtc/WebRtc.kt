/*
 * Stand-in for the WebRTC types bundled with LiveKit (io.livekit:livekit-android, package
 * livekit.org.webrtc). The served versions lack the API the app calls, and every version needs
 * Android native libraries and a LiveKit media server. Only the members the app calls are kept; a
 * frame carries its size and no pixels (stubs/sdk/README.md).
 */
package livekit.org.webrtc

class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class RTCStats(val type: String, val members: Map<String, Any>)

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
