package local.meeting.nativecheck

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class MeetingViewModel : ViewModel() {
    companion object {
        private const val REMOTE_SHARE_RECOVERY_TIMEOUT_MS = 12_000L
    }

    var remoteShares: RemoteShareSnapshot by mutableStateOf(RemoteShareSnapshot())
        private set
    var roomBlockedParticipantIds: Set<String> by mutableStateOf(emptySet())
        private set
    private var media: MeetingMedia? = null
    private var remoteConnected: Boolean = false
    private var remoteView: View? = null
    private var remoteChoice: RemoteChoice? = null
    private var remoteEpoch: Long = 0
    private var remoteObserving: Boolean = false
    private var exitRequested: Boolean = false
    private var lifecycleId: String? = null
    private var session: LocalRequestSession? = null
    private var localMediaSdkAppId: Int = 0
    private var localMediaRoomId: Int = 0
    private var localMediaUserId: String = ""
    private val remoteIdentityBindings: MutableMap<String, String> = mutableMapOf()
    private val announcedRemoteOffers: LinkedHashSet<String> = LinkedHashSet()
    private val now: () -> Long = { System.currentTimeMillis() }
    private val expiryHandler: Handler = Handler(Looper.getMainLooper())
    private var remoteRecoveryTask: Runnable? = null
    private var remoteWatchEpoch: Long = 0
    private var activeLease: MeetingLease? = null

    /**
     * The lifecycle must be active, configured, unexpired and at least as new as both the shown
     * shares and the lease, with this principal listed once as an active member of the same role.
     */
    private fun remoteLifeValid(value: MeetingLifecycleState?): Boolean {
        val member = value?.members?.singleOrNull { it.principalId == session?.principalId }
        return value != null &&
            value.meetingId == lifecycleId &&
            (media == null || value.meetingId == snapshot.meetingId) &&
            value.phase == "ACTIVE" &&
            value.mediaConfigured &&
            value.revision > 0L &&
            value.revision >= remoteShares.revision &&
            value.revision >= (activeLease?.revision ?: 0L) &&
            member?.state == "ACTIVE" &&
            member.role == value.role &&
            (value.businessExpiry == "NONE" || now() < value.expiresAtMillis)
    }

    private fun remoteIdentityContextValid(): Boolean {
        val state = lifecycleState ?: return false
        val member = state.members.singleOrNull { it.principalId == session?.principalId } ?: return false
        val lease = activeLease
        // Without a provider-bound lease the local media room must match the lifecycle's.
        if (lease == null || !lease.isProviderBound) {
            if (state.mediaSdkAppId != localMediaSdkAppId) return false
            if (state.mediaRoomId != localMediaRoomId || localMediaSdkAppId <= 0 || localMediaRoomId <= 0) {
                return false
            }
        }
        if (localMediaUserId.isNotBlank() && member.state == "ACTIVE" && member.mediaUserId == localMediaUserId) {
            // Media user ids must be unique among members.
            val mediaUserIds = state.members.mapNotNull { it.mediaUserId }
            // mapNotNull skips members without a media id, so only assigned ids must be distinct.
            if (mediaUserIds.size == mediaUserIds.toSet().size) return true
        }
        return false
    }

    private fun remoteSharingMember(userId: String): MeetingLifecycleMember? {
        if (!remoteIdentityContextValid()) return null
        return lifecycleState?.members?.singleOrNull {
            it.mediaUserId == userId &&
                it.principalId != session?.principalId &&
                it.state == "ACTIVE" &&
                it.mayShareScreen &&
                remoteIdentityBindings[userId] == it.principalId
        }
    }

    private fun authorizedRemoteId(userId: String): Boolean {
        val principalId = remoteSharingMember(userId)?.principalId
        return principalId != null && !roomBlockedParticipantIds.contains(principalId)
    }

    private fun remoteReady(): Boolean =
        usableMedia() &&
            remoteConnected &&
            lifecycleId != null &&
            remoteLifeValid(lifecycleState) &&
            remoteIdentityContextValid() &&
            lifecycleState?.revision == remoteShares.revision

    internal fun createRemoteShareView(context: Context): View {
        if (snapshot.simulated) return View(context)
        return media?.createRemoteShareView(context) ?: View(context)
    }

    fun bindRemoteShareView(view: View) {
        if (remoteView === view || snapshot.phase != MeetingPhase.ROOM || exitRequested) return
        // The old share is stopped before switching views. That stop can request exit, so phase
        // and exit are checked again below.
        if (remoteShares.selected != null) stopWatchingRemoteShare()
        if (snapshot.phase == MeetingPhase.ROOM && !exitRequested) {
            remoteView = view
            resumeChosenRemoteShare()
        }
    }

    fun unbindRemoteShareView(view: View) {
        if (remoteView === view) {
            remoteView = null
            if (remoteShares.selected != null) stopWatchingRemoteShare()
        }
    }

    fun watchRemoteShare(userId: String) {
        if (
            !remoteReady() ||
            !remoteObserving ||
            userId !in remoteShares.offers ||
            remoteShares.selected == userId
        ) return
        val member = remoteSharingMember(userId) ?: return
        if (member.principalId in roomBlockedParticipantIds) return
        val view = remoteView ?: return
        // Stopping may fail and request exit, or the view may be unbound, so readiness and the
        // view are checked again before recording the choice.
        stopWatchingRemoteShare()
        if (remoteReady() && remoteView === view) {
            remoteChoice = RemoteChoice(member.principalId, userId)
            resumeChosenRemoteShare()
        }
    }

    private fun resumeChosenRemoteShare() {
        val choice = remoteChoice ?: return
        val mediaUserId = choice.mediaUserId
        if (
            !remoteReady() ||
            !remoteObserving ||
            remoteShares.selected != null ||
            mediaUserId !in remoteShares.offers
        ) {
            return
        }
        if (
            remoteSharingMember(mediaUserId)?.principalId != choice.principalId ||
            choice.principalId in roomBlockedParticipantIds
        ) {
            return
        }
        val view = remoteView ?: return
        val renderer = media ?: return
        // A pending recovery timeout must not stop the share that is about to start.
        cancelRemoteShareRecoveryTimeout()
        // Bumping the epoch sets this watch apart from any earlier one.
        remoteWatchEpoch += 1
        // State is marked RECEIVING before starting, so a throwing start is undone by
        // stopWatchingRemoteShare.
        remoteShares = remoteShares.copy(
            selected = mediaUserId,
            status = "RECEIVING",
            videoWidth = 0,
            videoHeight = 0
        )
        try {
            renderer.startRemoteShare(mediaUserId, view)
        } catch (error: Exception) {
            stopWatchingRemoteShare()
            // Exit is requested only if the failing renderer is still the current media.
            if (media === renderer) requestExit()
        }
    }

    private fun cancelRemoteShareRecoveryTimeout() {
        remoteRecoveryTask?.let(expiryHandler::removeCallbacks)
        remoteRecoveryTask = null
    }

    // Gives a reconnecting share a grace period before it is dropped.
    private fun waitForRemoteShareRecovery() {
        // At most one timeout is pending, and only while RECONNECTING.
        if (remoteRecoveryTask != null || remoteShares.status != "RECONNECTING") return
        val task = Runnable {
            // The field is cleared first so that stopWatchingRemoteShare does not try to remove a
            // task that has already run.
            remoteRecoveryTask = null
            // The status may have changed during the 12_000 ms wait, so it is checked again here.
            if (remoteShares.status == "RECONNECTING") stopWatchingRemoteShare()
        }
        remoteRecoveryTask = task
        expiryHandler.postDelayed(task, REMOTE_SHARE_RECOVERY_TIMEOUT_MS)
    }

    fun stopWatchingRemoteShare() {
        remoteChoice = null
        cancelRemoteShareRecoveryTimeout()
        val selected = remoteShares.selected
        if (selected == null) {
            // Nothing is selected, so a pending reconnect falls back to IDLE or DISCONNECTED
            // depending on the connection.
            if (remoteShares.status == "RECONNECTING") {
                remoteShares = remoteShares.copy(status = if (remoteConnected) "IDLE" else "DISCONNECTED")
            }
            return
        }
        // Captured before the state changes, so a failure can be tied to the media that was
        // current then.
        val renderer = media
        remoteWatchEpoch += 1
        remoteShares = remoteShares.copy(
            selected = null,
            status = "IDLE",
            videoWidth = 0,
            videoHeight = 0
        )
        try {
            renderer?.stopRemoteShare(selected)
        } catch (error: Exception) {
            if (renderer != null && media === renderer) {
                remoteShares = remoteShares.copy(status = "STOP_UNKNOWN")
                if (!exitRequested) requestExit()
            }
        }
    }

    private fun retireRemoteShares(status: String = "IDLE", keepChoice: Boolean = false) {
        if (!keepChoice) remoteChoice = null
        cancelRemoteShareRecoveryTimeout()
        remoteEpoch += 1
        remoteWatchEpoch += 1
        remoteObserving = false
        announcedRemoteOffers.clear()
        val selected = remoteShares.selected
        // STOP_UNKNOWN stays until cleared elsewhere. A kept choice shows as RECONNECTING so
        // resumeChosenRemoteShare can restart it later.
        val nextStatus = when {
            remoteShares.status == "STOP_UNKNOWN" -> "STOP_UNKNOWN"
            remoteChoice != null -> "RECONNECTING"
            else -> status
        }
        remoteShares = remoteShares.copy(
            offers = emptyList(),
            selected = null,
            status = nextStatus,
            videoWidth = 0,
            videoHeight = 0
        )
        val renderer = media
        // Set when detaching events or stopping the selected share fails.
        var failed = false
        // Detaching events and stopping the share are each attempted even if the other throws.
        if (renderer != null) {
            try {
                renderer.setRemoteShareEvents(null)
            } catch (error: Exception) {
                failed = true
            }
        }
        try {
            // Detaching events may have swapped the media, and the stop is sent only to the
            // renderer that is still current.
            if (selected != null && media === renderer && renderer != null) {
                renderer.stopRemoteShare(selected)
            }
        } catch (error: Exception) {
            failed = true
        }
        if (failed && renderer != null && media === renderer) {
            remoteShares = remoteShares.copy(status = "STOP_UNKNOWN")
            if (!exitRequested) requestExit()
        }
    }

}
