/*
 * Stand-in for LiveKit's tracks and publications (io.livekit:livekit-android). The served versions
 * lack the API the app calls, and every version needs Android native libraries and a LiveKit media
 * server. Only what the app calls is kept; no audio or video moves (stubs/sdk/README.md).
 */
package io.livekit.android.room.track

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

class LocalVideoTrackOptions(val isScreencast: Boolean, val captureParams: VideoCaptureParameter)

enum class ScreenSharePresets(val capture: VideoCaptureParameter, val encoding: VideoEncoding) {
    H720_FPS15(VideoCaptureParameter(1280, 720, 15), VideoEncoding(2_000_000, 15)),
}

open class Track internal constructor(val name: String) {
    enum class Source { MICROPHONE, SCREEN_SHARE }
}

/**
 * No pixels move: each renderer added is handed one frame carrying the size the publisher
 * captures at, which is what a first decoded frame tells a renderer.
 */
class VideoTrack internal constructor(name: String, private val capture: VideoCaptureParameter) : Track(name) {
    fun addRenderer(renderer: VideoSink) = renderer.onFrame(VideoFrame(capture.width, capture.height))

    fun removeRenderer(renderer: VideoSink) {}
}

/** A track as its publisher holds it; muted is the publisher's choice. */
open class TrackPublication internal constructor(
    val sid: String,
    val source: Track.Source,
    internal val published: Track,
) {
    internal var mutedState = false
    open val muted: Boolean get() = mutedState
    open val track: Track? get() = published
}

/**
 * Another participant's publication as one subscriber sees it: the track is there only while
 * subscribed, and subscribing to a publication that was withdrawn fails.
 */
class RemoteTrackPublication internal constructor(
    private val participant: RemoteParticipant,
    private val origin: TrackPublication,
) : TrackPublication(origin.sid, origin.source, origin.published) {
    private var subscribedState = false
    val subscribed: Boolean get() = subscribedState
    val subscriptionAllowed: Boolean get() = true
    override val muted: Boolean get() = origin.mutedState
    override val track: Track? get() = if (subscribedState) origin.published else null

    fun setSubscribed(subscribed: Boolean) {
        if (subscribed == subscribedState) return
        if (subscribed && participant.trackPublications[sid] !== this) {
            participant.emit(RoomEvent.TrackSubscriptionFailed(participant, sid))
            return
        }
        subscribedState = subscribed
        participant.emit(
            if (subscribed) RoomEvent.TrackSubscribed(this) else RoomEvent.TrackUnsubscribed(this),
        )
    }

    internal fun withdrawn() = setSubscribed(false)

    internal fun isFrom(publication: TrackPublication) = origin === publication
}
