/*
 * Stand-in for the WebRTC types bundled with Twilio Video (com.twilio:video-android, package
 * tvi.webrtc). The served SDK needs Android native libraries (MissingLibraryException under
 * Robolectric) and Twilio's media servers. Only the members the app calls are kept; a frame carries
 * its size and no pixels, and the renderer draws nothing (stubs/sdk/README.md).
 */
package tvi.webrtc

import android.content.Context
import android.view.SurfaceView

class VideoFrame(val width: Int, val height: Int, val rotation: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface EglBase {
    interface Context
}

object RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

/** Reports the first frame and every change of frame size to the events given at init. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var events: RendererCommon.RendererEvents? = null
    private var last: VideoFrame? = null

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        events = rendererEvents
        last = null
    }

    override fun onFrame(frame: VideoFrame) {
        val previous = last
        last = frame
        if (previous?.width != frame.width || previous.height != frame.height ||
            previous.rotation != frame.rotation
        ) {
            events?.onFrameResolutionChanged(frame.width, frame.height, frame.rotation)
        }
        if (previous == null) events?.onFirstFrameRendered()
    }

    fun release() {
        events = null
    }
}
