/*
 * Stand-in for Twilio Video's participants and publications (com.twilio:video-android 7.x). The
 * served SDK needs Android native libraries and Twilio's media servers. Only what the app calls is
 * kept; publishing is seen by the other rooms of the same name connected in this process, which
 * subscribe to every track, and no audio or video moves (stubs/sdk/README.md).
 */
package com.twilio.video

/**
 * Publishing never fails in this stub: nothing here calls onAudioTrackPublicationFailed or
 * onVideoTrackPublicationFailed, whereas Twilio Video reports a rejected publication through them.
 * Each publish or unpublish instead makes the room refresh the matching RemoteParticipant in the
 * other same-name rooms of this process.
 */
class LocalVideoTrackPublication internal constructor(val localVideoTrack: LocalVideoTrack)

class LocalParticipant internal constructor(private val room: Room, val identity: String, val sid: String) {
    interface Listener {
        fun onAudioTrackPublicationFailed(localParticipant: LocalParticipant, localAudioTrack: LocalAudioTrack, twilioException: TwilioException)
        fun onVideoTrackPublished(localParticipant: LocalParticipant, localVideoTrackPublication: LocalVideoTrackPublication)
        fun onVideoTrackPublicationFailed(localParticipant: LocalParticipant, localVideoTrack: LocalVideoTrack, twilioException: TwilioException)
    }

    private var listener: Listener? = null
    internal val audioTracks = mutableListOf<LocalAudioTrack>()
    internal val videoTracks = mutableListOf<LocalVideoTrack>()

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * An audio publish here gives no success callback, unlike Twilio Video, which calls
     * onAudioTrackPublished. This stub's Listener does not declare that method.
     */
    fun publishTrack(localAudioTrack: LocalAudioTrack): Boolean {
        if (localAudioTrack.released || localAudioTrack in audioTracks) return false
        synchronized(this) { audioTracks += localAudioTrack }
        room.tracksChanged()
        return true
    }

    fun publishTrack(localVideoTrack: LocalVideoTrack): Boolean {
        if (localVideoTrack.released || localVideoTrack in videoTracks) return false
        synchronized(this) { videoTracks += localVideoTrack }
        localVideoTrack.publisher = room
        room.tracksChanged()
        room.handler.post { listener?.onVideoTrackPublished(this, LocalVideoTrackPublication(localVideoTrack)) }
        return true
    }

    fun unpublishTrack(localAudioTrack: LocalAudioTrack): Boolean =
        synchronized(this) { audioTracks.remove(localAudioTrack) }.also { if (it) room.tracksChanged() }

    fun unpublishTrack(localVideoTrack: LocalVideoTrack): Boolean =
        synchronized(this) { videoTracks.remove(localVideoTrack) }.also { if (it) room.tracksChanged() }

    internal fun unpublishAll() = synchronized(this) {
        audioTracks.clear()
        videoTracks.clear()
    }
}

class RemoteAudioTrackPublication internal constructor(val trackName: String, val remoteAudioTrack: RemoteAudioTrack?)

class RemoteVideoTrackPublication internal constructor(
    private val origin: LocalVideoTrack,
    val remoteVideoTrack: RemoteVideoTrack?,
) {
    val trackName: String get() = origin.name
    val isTrackEnabled: Boolean get() = origin.isEnabled
}

/**
 * Another room's local participant as this room sees it. sync() brings its tracks up to date and
 * tells the listener, on this room's looper, what was subscribed, unsubscribed, enabled or disabled.
 */
class RemoteParticipant internal constructor(private val subscriber: Room, private val origin: LocalParticipant) {
    interface Listener {
        fun onAudioTrackSubscribed(remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication, remoteAudioTrack: RemoteAudioTrack)
        fun onAudioTrackUnsubscribed(remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication, remoteAudioTrack: RemoteAudioTrack)
        fun onVideoTrackSubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack)
        fun onVideoTrackUnsubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack)
        fun onVideoTrackEnabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication)
        fun onVideoTrackDisabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication)
    }

    private var listener: Listener? = null
    private val audio = linkedMapOf<LocalAudioTrack, RemoteAudioTrackPublication>()
    private val video = linkedMapOf<LocalVideoTrack, RemoteVideoTrackPublication>()
    private val enabled = mutableMapOf<LocalVideoTrack, Boolean>()

    val identity: String get() = origin.identity
    val sid: String get() = origin.sid
    val remoteAudioTracks: List<RemoteAudioTrackPublication> get() = synchronized(this) { audio.values.toList() }
    val remoteVideoTracks: List<RemoteVideoTrackPublication> get() = synchronized(this) { video.values.toList() }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    internal fun sync() {
        val (audioNow, videoNow) = synchronized(origin) { origin.audioTracks.toList() to origin.videoTracks.toList() }
        val events = mutableListOf<(Listener) -> Unit>()
        synchronized(this) {
            for (track in audio.keys - audioNow.toSet()) {
                val publication = audio.remove(track)!!
                events += { it.onAudioTrackUnsubscribed(this, publication, publication.remoteAudioTrack!!) }
            }
            for (track in audioNow.filter { it !in audio }) {
                val publication = RemoteAudioTrackPublication(track.name, RemoteAudioTrack())
                audio[track] = publication
                events += { it.onAudioTrackSubscribed(this, publication, publication.remoteAudioTrack!!) }
            }
            for (track in video.keys - videoNow.toSet()) {
                val publication = video.remove(track)!!
                enabled.remove(track)
                events += { it.onVideoTrackUnsubscribed(this, publication, publication.remoteVideoTrack!!) }
            }
            for (track in videoNow) {
                val known = video[track]
                if (known == null) {
                    val publication = RemoteVideoTrackPublication(track, RemoteVideoTrack(track))
                    video[track] = publication
                    enabled[track] = track.isEnabled
                    events += { it.onVideoTrackSubscribed(this, publication, publication.remoteVideoTrack!!) }
                } else if (enabled.put(track, track.isEnabled) != track.isEnabled) {
                    events += { if (track.isEnabled) it.onVideoTrackEnabled(this, known) else it.onVideoTrackDisabled(this, known) }
                }
            }
        }
        if (events.isNotEmpty()) subscriber.handler.post { listener?.let { target -> events.forEach { it(target) } } }
    }
}
