package local.meeting.nativecheck

import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloudListener

/**
 * Narrow seam over TRTC remote rendering: listener registration, and starting, stopping and
 * detaching the view of one user's stream.
 */
internal interface RemoteShareSdkPort {
    fun addListener(listener: TRTCCloudListener)
    fun removeListener(listener: TRTCCloudListener)
    fun start(userId: String, stream: Int, view: TXCloudVideoView)
    fun stop(userId: String, stream: Int)
    fun detach(userId: String, stream: Int)
}
