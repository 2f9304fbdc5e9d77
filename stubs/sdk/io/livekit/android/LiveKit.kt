/*
 * Stand-in for LiveKit's entry point (io.livekit:livekit-android). The versions served here (2.7.1,
 * 2.8.1) lack the API the app calls (RoomOptions.screenShareTrack*, setScreenShareEnabled with a
 * projection intent), and every version needs Android native libraries and a LiveKit media server.
 * Only what the app calls is kept (stubs/sdk/README.md).
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions

class RoomOptions(
    val adaptiveStream: Boolean,
    val dynacast: Boolean,
    val screenShareTrackCaptureDefaults: LocalVideoTrackOptions,
    val screenShareTrackPublishDefaults: VideoTrackPublishDefaults,
)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions): Room = Room(options)
}
