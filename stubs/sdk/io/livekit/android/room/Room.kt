/*
 * Stand-in for LiveKit's Room (io.livekit:livekit-android). The served versions (2.7.1, 2.8.1) lack
 * the API the app calls, and every version needs Android native libraries and a LiveKit media
 * server. Only what the app calls is kept. connect reads the room name and identity from the access
 * token the app passes (claims "sub", "video.room", "video.roomJoin", "exp") and joins the rooms of
 * the same server URL and name that are connected in this process, which see each other's
 * participants and publications; no audio or video moves (stubs/sdk/README.md).
 */
package io.livekit.android.room

import android.os.Handler
import android.os.Looper
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject
import java.util.Base64

class Room internal constructor(internal val options: RoomOptions) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    private val main = Handler(Looper.getMainLooper())
    private val remotes = linkedMapOf<Participant.Identity, RemoteParticipant>()
    private var key: String? = null

    val events = EventListenable(flow)
    val localParticipant = LocalParticipant(this)
    var name: String? = null
        private set

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(this) { remotes.toMap() }

    internal val joined: Boolean get() = key != null

    /**
     * Throws when the token is malformed, expired or grants no room join; FailedToConnect is raised
     * first, as a failed signal connection would.
     */
    suspend fun connect(url: String, token: String) {
        check(key == null)
        val (room, identity) = try {
            val claims = JSONObject(
                String(Base64.getUrlDecoder().decode(token.split('.')[1])),
            )
            val grant = claims.getJSONObject("video")
            require(url.startsWith("wss://") || url.startsWith("ws://"))
            require(grant.getBoolean("roomJoin") && claims.getLong("exp") * 1000 > System.currentTimeMillis())
            grant.getString("room") to claims.getString("sub")
        } catch (failure: Exception) {
            emit(RoomEvent.FailedToConnect(failure))
            throw failure
        }
        name = room
        localParticipant.identity = Participant.Identity(identity)
        Hub.join(this, "$url#$room")
        emit(RoomEvent.Connected())
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    /** No audio moves, so no RTP stream is reported. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(RTCStatsReport(emptyMap()))

    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) = callback.onStatsDelivered(RTCStatsReport(emptyMap()))

    fun setMicrophoneMute(muted: Boolean) {}

    fun disconnect() = Hub.leave(this, DisconnectReason.CLIENT_INITIATED)

    fun release() = disconnect()

    internal fun publicationsChanged() = Hub.changed(this)

    /** Events reach the collectors later on the main looper, never inside the call that raised them. */
    internal fun emit(event: RoomEvent) {
        main.post { flow.tryEmit(event) }
    }

    /** The rooms connected in this process, by server URL and room name. */
    private object Hub {
        private val rooms = mutableMapOf<String, MutableList<Room>>()

        fun join(room: Room, key: String) {
            val peers = synchronized(this) { rooms.getOrPut(key) { mutableListOf() }.toList() }
            // A second connection with the same identity replaces the first.
            peers.filter { it.localParticipant.identity == room.localParticipant.identity }
                .forEach { leave(it, DisconnectReason.DUPLICATE_IDENTITY) }
            synchronized(this) {
                room.key = key
                rooms.getValue(key).add(room)
            }
            for (peer in peers.filter { it.key == key }) {
                room.see(peer)
                peer.see(room)?.let { peer.emit(RoomEvent.ParticipantConnected(it)) }
            }
        }

        fun leave(room: Room, reason: DisconnectReason) {
            val key = room.key ?: return
            val peers = synchronized(this) {
                room.key = null
                rooms[key]?.remove(room)
                rooms[key].orEmpty().toList()
            }
            room.localParticipant.unpublishAll()
            synchronized(room) { room.remotes.clear() }
            for (peer in peers) {
                val gone = synchronized(peer) { peer.remotes.remove(room.localParticipant.identity) }
                gone?.let { peer.emit(RoomEvent.ParticipantDisconnected(it)) }
            }
            room.emit(RoomEvent.Disconnected(reason))
        }

        fun changed(room: Room) {
            val key = room.key ?: return
            val peers = synchronized(this) { rooms[key].orEmpty().filter { it !== room } }
            for (peer in peers) {
                synchronized(peer) { peer.remotes[room.localParticipant.identity] }?.sync()
            }
        }
    }

    private fun see(peer: Room): RemoteParticipant? {
        val identity = peer.localParticipant.identity ?: return null
        val remote = RemoteParticipant(this, peer.localParticipant)
        synchronized(this) { remotes[identity] = remote }
        remote.sync()
        return remote
    }
}
