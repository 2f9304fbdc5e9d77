/*
 * Runs local screen capture through the SDK port with one listener at a time and turns capture
 * callbacks into ShareEvent values for the caller's function. start installs the listener and
 * begins capture with fixed encoder settings. stop sends one stop request and marks a stop as
 * pending. The listener's stopped callback then detaches the listener and reports STOPPED with the
 * SDK reason. roomExited drops the listener without any stop event.
 */
package local.meeting.nativecheck

import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

internal class TrtcScreenCapture(
    private val sdk: ScreenCaptureSdkPort,
) {
    private var listener: TRTCCloudListener? = null
    private var stopping = false

    fun start(events: (ShareEvent, Int?) -> Unit) {
        // Only one capture may run, so calling start again before the stopped callback or
        // roomExited throws.
        check(listener == null)
        stopping = false
        val next = object : TRTCCloudListener() {
            // Ordinary callbacks are dropped once this listener is replaced or a stop
            // is pending; the stop callback of the current listener is always delivered.
            private fun emit(event: ShareEvent) {
                if (listener === this && !stopping) events(event, null)
            }

            override fun onScreenCaptureStarted() = emit(ShareEvent.STARTED)
            override fun onScreenCapturePaused() = emit(ShareEvent.PAUSED)
            override fun onScreenCaptureResumed() = emit(ShareEvent.RESUMED)
            override fun onScreenCaptureStopped(reason: Int) {
                if (listener !== this) return
                listener = null
                stopping = false
                // STOPPED is reported even if removing the listener throws.
                try { sdk.removeListener(this) } finally { events(ShareEvent.STOPPED, reason) }
            }
        }
        listener = next
        sdk.addListener(next)
        val params = TRTCCloudDef.TRTCVideoEncParam().apply {
            videoResolution = 112
            videoFps = 10
            videoBitrate = 1100
            minVideoBitrate = 350
            enableAdjustRes = true
        }
        sdk.start(params)
    }

    fun stop() {
        // Repeated calls send only one stop request to the SDK.
        if (listener != null && !stopping) { stopping = true; sdk.stop() }
    }

    fun roomExited() {
        val previous = listener
        listener = null
        stopping = false
        if (previous != null) sdk.removeListener(previous)
    }
}
