/*
 * Wraps TRTC screen capture behind an internal interface for registering listeners, starting with
 * encoding parameters, and stopping.
 */
package local.meeting.nativecheck

import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

internal interface ScreenCaptureSdkPort {
    fun addListener(listener: TRTCCloudListener)
    fun removeListener(listener: TRTCCloudListener)
    fun start(encoding: TRTCCloudDef.TRTCVideoEncParam)
    fun stop()
}
