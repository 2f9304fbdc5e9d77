/*
 * Stand-in for Twilio Video's tracks and screen capturer (com.twilio:video-android 7.x). The served
 * SDK needs Android native libraries and Twilio's media servers. Only what the app calls is kept. A
 * screen capturer reports its first frame once its track starts it, and a remote video track hands
 * each sink one frame carrying the publisher's capture size; no audio or video moves
 * (stubs/sdk/README.md).
 */
package com.twilio.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import tvi.webrtc.VideoFrame
import tvi.webrtc.VideoSink

interface VideoCapturer

class ScreenCapturer(
    private val context: Context,
    screenCaptureResultCode: Int,
    screenCaptureIntent: Intent,
    private val listener: Listener,
) : VideoCapturer {
    interface Listener {
        fun onScreenCaptureError(errorDescription: String)
        fun onFirstFrameAvailable()
    }

    init {
        require(screenCaptureResultCode == Activity.RESULT_OK)
    }

    /** Starts capturing at the display's size. */
    internal fun start(): Pair<Int, Int> {
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post { listener.onFirstFrameAvailable() }
        val metrics = context.resources.displayMetrics
        return metrics.widthPixels to metrics.heightPixels
    }
}

class LocalAudioTrack private constructor(val name: String) {
    internal var released = false

    fun enable(enabled: Boolean) {}

    fun release() {
        released = true
    }

    companion object {
        @JvmStatic
        fun create(context: Context, enabled: Boolean, name: String): LocalAudioTrack? = LocalAudioTrack(name)
    }
}

class LocalVideoTrack private constructor(val name: String, internal val size: Pair<Int, Int>, enabled: Boolean) {
    internal var publisher: Room? = null
    internal var released = false

    var isEnabled = enabled
        private set

    fun enable(enabled: Boolean) {
        if (released || isEnabled == enabled) return
        isEnabled = enabled
        publisher?.tracksChanged()
    }

    fun release() {
        released = true
    }

    companion object {
        @JvmStatic
        fun create(context: Context, enabled: Boolean, videoCapturer: VideoCapturer, name: String): LocalVideoTrack? {
            val size = (videoCapturer as? ScreenCapturer)?.start() ?: return null
            return LocalVideoTrack(name, size, enabled)
        }
    }
}

class RemoteAudioTrack internal constructor() {
    fun enablePlayback(enable: Boolean) {}
}

class RemoteVideoTrack internal constructor(private val origin: LocalVideoTrack) {
    fun addSink(videoSink: VideoSink) = videoSink.onFrame(VideoFrame(origin.size.first, origin.size.second, 0))

    fun removeSink(videoSink: VideoSink) {}
}
