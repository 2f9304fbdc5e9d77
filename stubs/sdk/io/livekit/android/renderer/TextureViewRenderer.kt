/*
 * Stand-in for LiveKit's texture renderer (io.livekit:livekit-android). The served versions lack
 * the API the app calls, and every version needs Android native libraries and a LiveKit media
 * server. A plain TextureView that accepts frames and draws nothing (stubs/sdk/README.md).
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    override fun onFrame(frame: VideoFrame) {}

    fun release() {}
}
