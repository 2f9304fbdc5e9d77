/*
 * Stand-in for Twilio Video (com.twilio:video-android 7.x). The served SDK needs Android native
 * libraries (MissingLibraryException under Robolectric) and Twilio's media servers. Only the
 * classes and members the app calls are kept, with the signatures it calls them with. connect
 * reads the identity and room from the access token the app passes (claims "grants.identity",
 * "grants.video.room", "exp") and answers Room.Listener.onConnected on the calling thread's looper;
 * rooms with the same name connected in this process see each other's participants and tracks
 * (subscribed automatically). No audio or video moves (stubs/sdk/README.md).
 */
package com.twilio.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

class TwilioException(val code: Int, override val message: String) : Exception(message)

class ConnectOptions private constructor(val accessToken: String, val roomName: String?, val region: String?) {
    class Builder(private val accessToken: String) {
        private var roomName: String? = null
        private var region: String? = null

        fun roomName(roomName: String) = apply { this.roomName = roomName }

        fun region(region: String) = apply { this.region = region }

        fun build() = ConnectOptions(accessToken, roomName, region)
    }
}

object Video {
    @JvmStatic
    fun connect(context: Context, connectOptions: ConnectOptions, roomListener: Room.Listener): Room =
        Room(roomListener, Handler(Looper.myLooper() ?: Looper.getMainLooper())).also { it.open(connectOptions) }
}

class Room internal constructor(private val listener: Listener, internal val handler: Handler) {
    interface Listener {
        fun onConnected(room: Room)
        fun onConnectFailure(room: Room, twilioException: TwilioException)
        fun onReconnecting(room: Room, twilioException: TwilioException)
        fun onReconnected(room: Room)
        fun onDisconnected(room: Room, twilioException: TwilioException?)
        fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant)
        fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant)
        fun onRecordingStarted(room: Room)
        fun onRecordingStopped(room: Room)
    }

    private val remotes = linkedMapOf<LocalParticipant, RemoteParticipant>()
    private var joined = false
    private var closed = false

    var name = ""
        private set
    val sid: String get() = name
    var localParticipant: LocalParticipant? = null
        private set
    val remoteParticipants: List<RemoteParticipant>
        get() = synchronized(this) { remotes.values.toList() }

    /**
     * The token must carry an identity and a video grant for the room named in the options (or any
     * room when none is named) and must not have expired.
     */
    internal fun open(options: ConnectOptions) {
        val grants = runCatching {
            val claims = JSONObject(String(Base64.getUrlDecoder().decode(options.accessToken.split('.')[1])))
            check(claims.getLong("exp") * 1000 > System.currentTimeMillis())
            claims.getJSONObject("grants")
        }.getOrNull()
        val room = grants?.optJSONObject("video")?.optString("room").orEmpty()
        val identity = grants?.optString("identity").orEmpty()
        if (room.isEmpty() || identity.isEmpty() || (options.roomName ?: room) != room) {
            handler.post { listener.onConnectFailure(this, TwilioException(INVALID_ACCESS_TOKEN, "Invalid Access Token")) }
            return
        }
        name = room
        localParticipant = LocalParticipant(this, identity, "PA" + UUID.randomUUID().toString().replace("-", ""))
        handler.post {
            if (!closed) {
                Hub.join(this)
                listener.onConnected(this)
            }
        }
    }

    fun disconnect() {
        if (closed) return
        closed = true
        Hub.leave(this)
        handler.post { listener.onDisconnected(this, null) }
    }

    internal fun tracksChanged() = Hub.changed(this)

    /** The rooms connected in this process, by name. */
    private object Hub {
        private val rooms = mutableMapOf<String, MutableList<Room>>()

        fun join(room: Room) {
            val local = room.localParticipant ?: return
            val peers = synchronized(this) { rooms.getOrPut(room.name) { mutableListOf() }.toList() }
            // A second connection with the same identity replaces the first.
            peers.filter { it.localParticipant?.identity == local.identity }.forEach { old ->
                leave(old)
                old.handler.post {
                    old.listener.onDisconnected(old, TwilioException(DUPLICATE_IDENTITY, "Duplicate identity"))
                }
            }
            synchronized(this) {
                room.joined = true
                rooms.getValue(room.name).add(room)
            }
            for (peer in peers.filter { it.joined }) {
                room.see(peer)
                peer.see(room)?.let { remote -> peer.handler.post { peer.listener.onParticipantConnected(peer, remote) } }
            }
        }

        fun leave(room: Room): Boolean {
            val local = room.localParticipant
            val peers = synchronized(this) {
                if (!room.joined) return false
                room.joined = false
                rooms[room.name]?.remove(room)
                rooms[room.name].orEmpty().toList()
            }
            local?.unpublishAll()
            synchronized(room) { room.remotes.clear() }
            for (peer in peers) {
                val gone = synchronized(peer) { peer.remotes.remove(local) } ?: continue
                gone.sync()
                peer.handler.post { peer.listener.onParticipantDisconnected(peer, gone) }
            }
            return true
        }

        fun changed(room: Room) {
            val local = room.localParticipant ?: return
            val peers = synchronized(this) { rooms[room.name].orEmpty().filter { it !== room && it.joined } }
            for (peer in peers) synchronized(peer) { peer.remotes[local] }?.sync()
        }
    }

    private fun see(peer: Room): RemoteParticipant? {
        val origin = peer.localParticipant ?: return null
        val remote = RemoteParticipant(this, origin)
        synchronized(this) { remotes[origin] = remote }
        remote.sync()
        return remote
    }

    private companion object {
        const val INVALID_ACCESS_TOKEN = 20101
        const val DUPLICATE_IDENTITY = 53205
    }
}
