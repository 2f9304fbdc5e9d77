/*
 * Stand-in for LiveKit's room events (io.livekit:livekit-android). The served versions lack the API
 * the app calls, and every version needs Android native libraries and a LiveKit media server. Only
 * the events and fields the app reads are kept (stubs/sdk/README.md).
 */
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import kotlinx.coroutines.flow.SharedFlow

/** Why a room closed; the app reads it by name. */
enum class DisconnectReason { CLIENT_INITIATED, DUPLICATE_IDENTITY }

sealed class RoomEvent {
    class Connected : RoomEvent()
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class FailedToConnect(val error: Throwable) : RoomEvent()
    class Disconnected(val reason: DisconnectReason) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackPublished(val publication: RemoteTrackPublication) : RoomEvent()
    class TrackUnpublished(val publication: RemoteTrackPublication) : RoomEvent()
    class TrackSubscribed(val publication: RemoteTrackPublication) : RoomEvent()
    class TrackUnsubscribed(val publication: RemoteTrackPublication) : RoomEvent()
    class TrackSubscriptionFailed(val participant: RemoteParticipant, val sid: String) : RoomEvent()
    class TrackMuted(val publication: RemoteTrackPublication) : RoomEvent()
    class TrackUnmuted(val publication: RemoteTrackPublication) : RoomEvent()
}

class EventListenable<T> internal constructor(internal val flow: SharedFlow<T>)

suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
    flow.collect { action(it) }
}
