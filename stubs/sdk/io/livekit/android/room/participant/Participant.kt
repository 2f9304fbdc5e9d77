/*
 * Stand-in for LiveKit's participants (io.livekit:livekit-android). The served versions lack the
 * API the app calls (setScreenShareEnabled with a projection intent), and every version needs
 * Android native libraries and a LiveKit media server. Only what the app calls is kept; publishing
 * is seen by the other rooms connected in this process, and no audio or video moves
 * (stubs/sdk/README.md).
 */
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import java.util.UUID

class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding)

abstract class Participant internal constructor() {
    data class Identity(val value: String)

    var identity: Identity? = null
        internal set

    /** No audio is measured here. */
    val audioLevel: Float get() = 0f

    abstract val trackPublications: Map<String, TrackPublication>
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    private val published = linkedMapOf<String, TrackPublication>()

    override val trackPublications: Map<String, TrackPublication>
        get() = synchronized(room) { published.toMap() }

    /** Publishes the microphone on first use; turning it off mutes the publication. */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        check(room.joined)
        synchronized(room) {
            val microphone = published.values.firstOrNull { it.source == Track.Source.MICROPHONE }
            if (microphone == null) {
                if (enabled) publish(Track.Source.MICROPHONE, Track("microphone"))
            } else {
                microphone.mutedState = !enabled
            }
        }
        room.publicationsChanged()
    }

    /** Sharing needs the projection consent's result data, as the capture would. */
    suspend fun setScreenShareEnabled(enabled: Boolean, mediaProjectionPermissionResultData: Intent? = null) {
        synchronized(room) {
            val screen = published.values.firstOrNull { it.source == Track.Source.SCREEN_SHARE }
            if (enabled && screen == null) {
                check(room.joined)
                requireNotNull(mediaProjectionPermissionResultData)
                val capture = room.options.screenShareTrackCaptureDefaults.captureParams
                publish(Track.Source.SCREEN_SHARE, VideoTrack("screen", capture))
            } else if (!enabled && screen != null) {
                published.remove(screen.sid)
            }
        }
        room.publicationsChanged()
    }

    private fun publish(source: Track.Source, track: Track) {
        val sid = "TR_" + UUID.randomUUID().toString().replace("-", "").take(12)
        published[sid] = TrackPublication(sid, source, track)
    }

    internal fun unpublishAll() = synchronized(room) { published.clear() }
}

/**
 * Another room's local participant as this room sees it. sync() brings the publications up to
 * date and raises the events a subscriber would get.
 */
class RemoteParticipant internal constructor(
    private val subscriber: Room,
    internal val origin: LocalParticipant,
) : Participant() {
    private val publications = linkedMapOf<String, RemoteTrackPublication>()
    private val mutes = mutableMapOf<String, Boolean>()

    init {
        identity = origin.identity
    }

    override val trackPublications: Map<String, TrackPublication>
        get() = synchronized(subscriber) { publications.toMap() }

    internal fun emit(event: RoomEvent) = subscriber.emit(event)

    internal fun sync() {
        val current = origin.trackPublications
        val gone = synchronized(subscriber) {
            publications.values.filter { remote -> current.values.none { remote.isFrom(it) } }
                .onEach { publications.remove(it.sid) }
        }
        for (publication in gone) {
            publication.withdrawn()
            emit(RoomEvent.TrackUnpublished(publication))
        }
        for ((sid, publication) in current) {
            val known = synchronized(subscriber) { publications[sid] }
            if (known == null) {
                val remote = RemoteTrackPublication(this, publication)
                synchronized(subscriber) { publications[sid] = remote }
                mutes[sid] = remote.muted
                emit(RoomEvent.TrackPublished(remote))
            } else if (mutes.put(sid, known.muted) != known.muted) {
                emit(if (known.muted) RoomEvent.TrackMuted(known) else RoomEvent.TrackUnmuted(known))
            }
        }
    }
}
