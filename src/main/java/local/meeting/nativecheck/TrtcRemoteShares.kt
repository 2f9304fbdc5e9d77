/*
 * Tracks which remote peers are present and which of them offer a sub-stream share, reports those
 * changes to one RemoteShareEvents callback, and renders at most one selected share at a time.
 * observeOffers installs one SDK listener that updates the available set, and peerEntered and
 * peerLeft keep the peer set. An offer is reported only when its user is in both sets. start needs
 * that listener, a callback and no current selection, then adds a render listener. stop and retire
 * tear these down, rethrowing the first failure with any later ones attached as suppressed.
 */
package local.meeting.nativecheck

import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

internal class TrtcRemoteShares(
    private val sdk: RemoteShareSdkPort,
    private val localUserId: () -> String?,
    private val live: () -> Boolean,
) {
    private val peers = linkedSetOf<String>()
    private val available = linkedSetOf<String>()
    private var selected: String? = null
    private var events: MeetingMedia.RemoteShareEvents? = null
    private var listener: TRTCCloudListener? = null
    private var renderListener: TRTCCloudListener? = null

    /**
     * An id is accepted only if it is 1 to 32 letters, digits, underscores or hyphens and is not
     * the local user, so a 33-character id or the user's own id is ignored everywhere.
     */
    private fun valid(id: String) = id.matches(Regex("[A-Za-z0-9_-]{1,32}")) && id != localUserId()

    fun peerEntered(id: String) {
        if (!live() || !valid(id)) return
        peers.add(id)
        // A share that was offered before its user was seen as a peer is reported now that both
        // sets hold it.
        if (id in available) events?.available(id, true)
    }

    fun peerLeft(id: String) {
        // Unlike peerEntered, this does not require a live session, so departures are still
        // applied and reported after the session ends.
        if (!valid(id)) return
        peers.remove(id)
        available.remove(id)
        events?.userLeft(id)
    }

    fun setEvents(value: MeetingMedia.RemoteShareEvents?) {
        // The old callback is cleared first so nothing more reaches it, and a null or non-live
        // request leaves no callback at all.
        events = null
        if (value == null || !live()) return
        // The existing offer listener is removed, so observeOffers below installs a fresh one
        // instead of returning early.
        listener?.let { stale -> listener = null; sdk.removeListener(stale) }
        observeOffers()
        events = value
        // Replay shares that are already available from known peers to the new callback,
        // stopping as soon as the callback is replaced or the session ends.
        for (id in available.toList()) {
            if (events !== value || !live()) return
            if (id in peers && id in available) value.available(id, true)
        }
    }

    fun observeOffers() {
        if (listener != null || !live()) return
        val offer = object : TRTCCloudListener() {
            override fun onUserSubStreamAvailable(userId: String, isAvailable: Boolean) {
                // The identity check ignores callbacks from a listener that has since been removed
                // or replaced.
                if (listener !== this || !live() || !valid(userId)) return
                // Availability is recorded even for users not yet known as peers, so peerEntered
                // can report it later.
                if (isAvailable) available.add(userId) else available.remove(userId)
                if (userId in peers) events?.available(userId, isAvailable)
            }
        }
        listener = offer
        sdk.addListener(offer)
    }

    fun start(id: String, view: TXCloudVideoView) {
        // If any condition fails, an IllegalStateException is thrown before any state changes.
        check(live() && listener != null && valid(id) && id in peers && id in available && selected == null)
        // The callback captured here must still be current for frames to be reported, so a later
        // setEvents silences this render.
        val target = checkNotNull(events)
        selected = id
        val render = object : TRTCCloudListener() {
            override fun onUserVideoSizeChanged(userId: String, type: Int, w: Int, h: Int) {
                if (renderListener === this && events === target && live() && type == SUB &&
                    userId == id && userId == selected && userId in peers &&
                    userId in available && w > 0 && h > 0) target.frameSize(userId, w, h)
            }
            override fun onFirstVideoFrame(userId: String, type: Int, w: Int, h: Int) {
                if (renderListener === this && events === target && live() && type == SUB &&
                    userId == id && userId == selected && userId in peers &&
                    userId in available && w > 0 && h > 0) {
                    target.frameSize(userId, w, h)
                    target.firstFrame(userId)
                }
            }
        }
        renderListener = render
        sdk.addListener(render)
        sdk.start(id, SUB, view)
    }

    fun stop(id: String) {
        // Stopping a user who is not selected does nothing.
        if (selected == id) {
            selected = null
            var first: Exception? = null
            val render = renderListener
            renderListener = null
            if (render != null) {
                // Each teardown step runs even if an earlier one fails.
                try { sdk.removeListener(render) } catch (e: Exception) { first = e }
            }
            try { sdk.stop(id, SUB) } catch (e: Exception) { if (first == null) first = e else first.addSuppressed(e) }
            try { sdk.detach(id, SUB) } catch (e: Exception) { if (first == null) first = e else first.addSuppressed(e) }
            first?.let { throw it }
        }
    }

    fun clear() = retire(clearPeer = true)

    /**
     * The peer set is kept, so offers that arrive after a new observeOffers are still reported for
     * peers already known.
     */
    fun disconnect() = retire(clearPeer = false)

    private fun retire(clearPeer: Boolean) {
        var first: Exception? = null
        events = null
        val previous = listener
        listener = null
        // The selection is read before teardown so that the running render is still stopped.
        val current = selected
        if (previous != null) {
            try { sdk.removeListener(previous) } catch (e: Exception) { first = e }
        }
        if (clearPeer) peers.clear()
        available.clear()
        if (current != null) {
            try { stop(current) } catch (e: Exception) { if (first == null) first = e else first.addSuppressed(e) }
        }
        first?.let { throw it }
    }

    companion object { private const val SUB = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB }
}
