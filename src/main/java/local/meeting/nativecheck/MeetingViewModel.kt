/*
 * Drives a meeting screen from finding a meeting through joining, staying in the room and leaving,
 * and exposes Compose state (snapshot, lifecycleState, remoteShares and others) for the UI to
 * read. A lookup, preceded by a planning admission check when planning is configured, yields a
 * MeetingGrant. When the grant asks for it, a lifecycle roster read must pass before joinCurrent
 * turns the grant into a MeetingMedia instance and an optional lease. Main-looper timers then
 * renew the lease, poll the roster every five seconds and enforce the local expiry. Transport and
 * media callbacks run through dispatch and are compared against counters (generation, mediaId,
 * lookupId, lifecycleRequest, renewalRequest, the share and microphone ids), so a result that
 * outlives its session, room or request is dropped. Leaving goes through requestExit, which stops
 * the microphone, then sharing, then the media, and the media's exited event resets the room and
 * may start a one-time lease-lapse rejoin.
 */
package local.meeting.nativecheck

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every collaborator is injectable. Without a mediaFactory, joining fails inside joinCurrent's
 * catch. A null creationTransport or planningTransport turns off the creation or planning features
 * and their entry points become no-ops. When mediaFactoryForGrant is given, it takes priority over
 * mediaFactory and receives the grant being joined.
 */
internal class MeetingViewModel(
    private val provider: MeetingProvider = UnconfiguredMeetingProvider,
    private val mediaFactory: () -> MeetingMedia = { error("No media factory configured") },
    private val now: () -> Long = System::currentTimeMillis,
    private val dispatch: (() -> Unit) -> Unit = { task ->
        if (Looper.myLooper() == Looper.getMainLooper()) task() else Handler(Looper.getMainLooper()).post(task)
    },
    creationTransport: MeetingCreationTransport? = null,
    private val lifecycleTransport: MeetingLifecycleTransport = HttpMeetingLifecycleTransport(),
    planningTransport: MeetingPlanningTransport? = null,
    private val backgroundMicrophoneAvailable: () -> Boolean = { MeetingMicrophoneService.hasRequiredManifestPermissions() },
    private val mediaFactoryForGrant: ((MeetingGrant) -> MeetingMedia)? = null,
    private val microphonePermissionGranted: () -> Boolean = {
        ContextCompat.checkSelfPermission(Application.requireInstance(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    },
    ) : ViewModel() {
    // The lease of the running media, or null when the grant had no lease or outside a room.
    // cancelRenewal clears it, and renewal or recovery replaces it.
    private var activeLease: MeetingLease? = null
    private var automaticJoin = false
    // The lifecycleRequest number of the background roster read in flight. While it is set,
    // further background reads are skipped, and only a result carrying this exact number clears
    // it.
    private var backgroundLifecycleRequest: Long? = null
    // Set only in onCleared; after that alive() is false and almost every entry point refuses to
    // act.
    private var closed = false
    // True from requestExit until the media reports exited. Media actions and most callbacks do
    // nothing while it is set, so a single stop sequence runs.
    private var exitRequested = false
    // Local deadline in now() milliseconds: the lease expiry, or the grant expiry when there is no
    // lease. It is 0 outside a room, so any check of now() >= expires treats the room as lapsed.
    private var expires = 0L
    private var expiryTask: Runnable? = null
    // Bumped whenever a session is attached, swapped or suspended. Callbacks capture it, and those
    // that check it drop results meant for a previous account.
    private var generation = 0L
    private var grant: MeetingGrant? = null
    // The microphone right carried by the grant or lease. The roster can only narrow it into
    // mayMic, never widen it.
    private var grantedMic = false
    private var grantedShare = false
    private var joinDeadline: Runnable? = null
    // A queued one-shot rejoin after a lease lapse. It survives the exit that
    // requestExit(keepLeaseRecovery = true) starts and is consumed by resumeAfterLeaseCleanup and
    // the entered callback.
    private var leaseLapseRecovery: LeaseLapseRecovery? = null
    // Set once a lapse recovery is queued and cleared only after a successful renewal or by a
    // fresh attach, join or edit, so a room gets at most one automatic rejoin per lease.
    private var leaseLapseRecoveryUsed = false
    // The meeting whose roster is being tracked. Null turns off roster reads, and setting it to
    // null makes in-flight results fail the meetingId check.
    private var lifecycleId: String? = null
    private var lifecyclePollTask: Runnable? = null
    // Each roster read and each invalidation increments it. onMeetingLifecycleResult applies a
    // result only when its request number still equals this value.
    private var lifecycleRequest = 0L
    // The local media room identity taken from the grant at join. remoteIdentityContextValid
    // compares it with the roster when the lease is not provider-bound.
    private var localMediaSdkAppId = 0
    // Bumped by invalidateGrant and by each lookupGranted. Lookup and admission results that carry
    // an older id are dropped.
    private var lookupId = 0L
    private var lookupPreparation: MeetingLookupPreparation? = null
    private var mayMic = false
    private var mayShare = false
    private var media: MeetingMedia? = null
    // Token of the current media instance, incremented at join and again at exit, so events,
    // timers and roster results of an earlier room fail their token check.
    private var mediaId = 0L
    private var meetingText: MeetingTextViewModel? = null
    // Identifies the latest microphone permission request. stopMicrophone and requestExit bump it
    // so a late permission answer is ignored.
    private var microphoneId = 0L
    // A recovered grant held until a later roster confirms the member's rights; see
    // observeLeaseRecovery.
    private var pendingReplacement: MeetingGrant? = null
    // Recovery calls made during the current uncertain period, limited by
    // MAX_LEASE_RECOVERY_ATTEMPTS and reset by cancelRenewal or a successful replacement.
    private var recoveryAttempts = 0
    // The flag handed to provider.recover for the call in flight. It is set false when the result
    // is consumed or the renewal is cancelled.
    private var recoveryDispatchFence: AtomicBoolean? = null
    // The lifecycleRequest value when recovery began. Only rosters from strictly later requests
    // may drive observeLeaseRecovery.
    private var recoveryRosterAfter = 0L
    private var remoteChoice: RemoteChoice? = null
    // Observation epoch for remote-share events. retireRemoteShares bumps it so the event object
    // registered earlier stops applying anything.
    private var remoteEpoch = 0L
    private var remoteObserving = false
    private var remoteView: View? = null
    // True while a renewal or recovery call is in flight, so renewCurrent and observeLeaseRecovery
    // never overlap.
    private var renewalPending = false
    private var renewalRequest = 0L
    private var renewalRetryCount = 0
    private var renewalTask: Runnable? = null
    // Set when a network failure leaves the renewal outcome unknown for a lease that is not
    // provider-bound. Scheduled renewals stop, and recovery moves to observeLeaseRecovery.
    private var renewalUncertain = false
    // Meeting id of the open members panel. Roster results refresh room management only while it
    // matches.
    private var roomMembersPanelId: String? = null
    private var shareDeadline: Runnable? = null
    private var shareId = 0L

    // Built only with a planning transport. The trailing lambda handles planning control updates
    // for the current meeting and principal: if the own member is missing, duplicated, inactive or
    // barred from the microphone, the microphone is revoked and stopped; in the room otherwise,
    // mayMic is re-derived from grantedMic and the lifecycle roster.
    val planning = planningTransport?.let {
        MeetingPlanning(it, dispatch, now, ::prepareJoinLookup) { controls ->
            if (controls.meetingId == snapshot.meetingId && controls.principalId == session?.principalId) {
                // singleOrNull yields null both for no match and for two matches, so a duplicated
                // own entry revokes the microphone just as a missing one does.
                val selfMember = controls.members.singleOrNull { it.principalId == session?.principalId }
                if (selfMember == null || selfMember.state != "ACTIVE" || !selfMember.mayUseMicrophone) {
                    mayMic = false
                    snapshot = snapshot.copy(mayUseMicrophone = false)
                    stopMicrophone()
                } else if (snapshot.phase == MeetingPhase.ROOM) {
                    // Only a granted microphone stays usable, and only while the lifecycle roster does not revoke it.
                    mayMic = grantedMic && lifecycleState?.members?.singleOrNull { member -> member.principalId == session?.principalId }?.mayUseMicrophone != false
                    snapshot = snapshot.copy(mayUseMicrophone = mayMic)
                }
            }
        }
    }
    // "PENDING" from requestExit until exited sets "CONFIRMED", and reset to null at join.
    // resumeAfterLeaseCleanup rejoins only after "CONFIRMED".
    var localMediaCleanup by mutableStateOf<String?>(null)
        private set
    // The last roster accepted or rejected by onMeetingLifecycleResult, or by the checks in
    // changeMeetingLifecycle; clearLifecycle nulls it.
    var lifecycleState by mutableStateOf<MeetingLifecycleState?>(null)
        private set
    // True while a foreground roster read or an end/remove request is in flight. It blocks join,
    // invitations and further changes so their results cannot interleave.
    var lifecycleBusy by mutableStateOf(false)
        private set
    var lifecycleMessage by mutableStateOf("")
        private set
    // Set when admission reports WAITING, cleared by definitive admission answers and on session
    // changes; resumeWaitingRoom reuses it.
    var waitingRoomLocator by mutableStateOf<String?>(null)
        private set
    val planningSnapshot: MeetingPlanningSnapshot
        get() = planning?.snapshot ?: MeetingPlanningSnapshot()

    // Refused while media runs or cleanup is blocked. Hides the creation page, drops any grant,
    // returns to HOME and asks planning to load the plan list.
    fun openPlans() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        creator?.hide(); invalidateGrant(); snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        planning?.loadPlans()
    }

    // Each step re-checks alive() and media itself, so the chain stops quietly if the join page
    // cannot open.
    fun selectPlan(id: String) { if (!alive() || media != null) return; openJoin(); edit(id); lookup() }

    // The text model receives a predicate and a roster supplier that are read lazily, so it sees
    // the live room and foreground state rather than values copied at bind time.
    fun bindMeetingText(text: MeetingTextViewModel) {
        meetingText = text
        text.bindContext({ foreground && alive() && snapshot.phase == MeetingPhase.ROOM }, { lifecycleState })
    }

    // Null without a creation transport, which makes every creator call below a no-op.
    private val creator = creationTransport?.let { MeetingCreation(it, dispatch) }

    private var localMediaRoomId = 0
    private var localMediaUserId = ""
    // Media user id to the principal first seen with it in an accepted roster, kept for the whole
    // room. remoteSharingMember requires the roster to still pair the id with that principal, so
    // an id that moves to another principal is never trusted; cleared at join and exit.
    private val remoteIdentityBindings = mutableMapOf<String, String>()
    private var remoteWatchEpoch = 0L
    var remoteShares by mutableStateOf(RemoteShareSnapshot())
        private set
    var roomBlockedParticipantIds by mutableStateOf(emptySet<String>())
        private set
    // Principal to the media user id last muted for it. refreshRoomBlocks re-mutes when a blocked
    // member shows up under a different media id.
    private val mutedRoomMedia = mutableMapOf<String, String>()
    // Media ids announced by the media as sharing, in arrival order and capped at 128. Offers
    // shown to the UI are this set filtered by authorization.
    private val announcedRemoteOffers = LinkedHashSet<String>()
    private var remoteRecoveryTask: Runnable? = null
    // False between connectionLost and connectionRecovered. remoteReady and reconcileRemoteShares
    // refuse to act while it is false.
    private var remoteConnected = true

    var snapshot by mutableStateOf(MeetingSnapshot(simulated = provider.simulated))
        private set
    var visible by mutableStateOf(false)
        private set
    private val screenShare = ScreenShareSession()
    private var session: LocalRequestSession? = null

    // Re-enters the join with the remembered waiting-room locator. lookupAndJoin sets
    // automaticJoin, so an ADMITTED answer continues straight into the join.
    internal fun resumeWaitingRoom() {
        val locator = waitingRoomLocator ?: return
        show()
        openJoin()
        edit(locator)
        lookupAndJoin()
    }
    private var foreground = true
    // Allows everything until bindAccountSafety replaces it. It is checked for non-guest sessions
    // on every roster result and before a lapse recovery is queued.
    private var accountSafetyAllowsMeeting: (MeetingLifecycleState) -> Boolean = { true }
    private var invitationCreatedSeen: String? = null
    private var invitationSelection: Pair<String, String>? = null

    // Returns an id/title pair for the invitation UI: whichever came last of a newly created
    // meeting (taken once per new locator) or the meeting of the latest successful lookup.
    // checkNotNull throws if a CREATED snapshot lacks a title.
    fun invitationMeeting(): Pair<String, String>? {
        if (!alive()) return null
        val created = creationSnapshot
        if (created.phase == MeetingCreationPhase.CREATED && created.locator != null && created.locator != invitationCreatedSeen) {
            invitationCreatedSeen = created.locator
            invitationSelection = created.locator to checkNotNull(created.title)
        }
        return invitationSelection
    }

    fun prepareInvitation(locator: String) = prepareInvitation(locator, joinAfter = false)

    fun prepareInvitationAndJoin(locator: String) = prepareInvitation(locator, joinAfter = true)

    // Needs a session, a valid id and no roster request in flight. With media running or cleanup
    // blocked, it only starts the exit and asks the user to retry, rather than switching meetings
    // under a live room.
    private fun prepareInvitation(locator: String, joinAfter: Boolean) {
        val active = session ?: return
        if (!alive() || !LocalMeetingInvitationsClient.validId(locator) || lifecycleBusy) return
        if (media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) {
            requestExit()
            lifecycleMessage = "请等待原会议退出结果，再重新核验邀请。"
            return
        }
        // With planning configured the lifecycle precheck is skipped and the join screen, shown
        // here as the other path shows it, does its own lookup.
        if (planning != null) { show(); openJoin(); edit(locator); if (joinAfter) lookupAndJoin() else lookup(); return }
        // Everything tied to the previous meeting is dropped before the precheck, so a late result
        // for it cannot attach to this invitation.
        meetingText?.leave(); clearLifecycle(); invalidateGrant(); snapshot = snapshot.copy(phase = MeetingPhase.HOME, microphone = MicrophoneState.OFF)
        visible = true
        // The generation and request number captured here let onState reject answers that arrive
        // after a session swap or a newer request.
        val before = generation
        val requestId = ++lifecycleRequest
        lifecycleBusy = true
        // Runs on the main thread through dispatch. On a stale answer it returns without touching
        // lifecycleBusy, because the newer request owns that flag.
        val onState: (MeetingLifecycleState?) -> Unit = { state ->
            dispatch {
                if (requestId != lifecycleRequest || before != generation || active !== session || !alive()) return@dispatch
                lifecycleBusy = false
                val selfLifecycle = state?.members?.singleOrNull { it.principalId == active.principalId }
                // The precheck passes only for an ACTIVE meeting with this id whose own member is
                // ACTIVE with the meeting's role. Because && binds tighter than ||, the expiry
                // test applies only when businessExpiry is not "NONE": a media-configured meeting
                // with expiresAtMillis 0 fails, while one without media and expiry 0 passes.
                if (state == null || state.phase != "ACTIVE" || state.meetingId != locator
                    || selfLifecycle?.state != "ACTIVE" || selfLifecycle.role != state.role
                    || state.businessExpiry != "NONE"
                    && ((state.mediaConfigured && state.expiresAtMillis <= 0L)
                        || (state.expiresAtMillis > 0L && now() >= state.expiresAtMillis))
                ) {
                    lifecycleMessage = "邀请已接受；当前会议资格无法确认，请稍后重新核验。"
                    return@dispatch
                }
                openJoin(); edit(locator); if (joinAfter) lookupAndJoin() else lookup()
            }
        }
        // A throwing transport is routed into the same callback as a null state, so lifecycleBusy
        // is cleared and the user sees the unconfirmed-eligibility message.
        try {
            lifecycleTransport.state(active, locator, onState)
        } catch (_: Exception) { onState(null) }
    }


    // Everything a lapse rejoin needs: the owner and generation tie it to one session, the
    // previous lease is matched by recoveryMatches, and the microphone and blocked-participant
    // state are restored after re-entry.
    private data class LeaseLapseRecovery(
        val owner: LocalRequestSession,
        val generation: Long,
        val previous: MeetingLease,
        val restoreMicrophone: Boolean,
        val blockedParticipants: Set<String>,
    )
    // The user's remote-share choice, pinned to both principal and media id, so it never resumes
    // for a different person who reuses the media id.
    private data class RemoteChoice(val principalId: String, val mediaUserId: String)

    // Decides whether a roster permits staying in the room. Its revision must not go back behind
    // the revision the shares recorded or the lease revision: with lease revision 5, a roster at
    // revision 4 fails and onMeetingLifecycleResult exits. Expiry counts only when businessExpiry
    // is not "NONE".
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

    // True only when the roster and the local media describe the same identity: the own member is
    // ACTIVE under the local media user id, and no two members share a media id.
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
        // A blank local id, which exited sets and a room without a join never fills, always yields
        // false here.
        if (localMediaUserId.isNotBlank() && member.state == "ACTIVE" && member.mediaUserId == localMediaUserId) {
            // Media user ids must be unique among members.
            val mediaUserIds = state.members.mapNotNull { it.mediaUserId }
            // Members without a media id are dropped by mapNotNull and never count as duplicates:
            // ids [a, b, a] give sizes 3 and 2 and fail, while [a, null, b] passes.
            if (mediaUserIds.size == mediaUserIds.toSet().size) return true
        }
        return false
    }

    // Returns the single other ACTIVE member allowed to share under this media id and still bound
    // to the principal first seen with it; null if the identity context is invalid or there is no
    // such member or more than one.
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

    // Watching also needs the roster revision to equal the one reconcileRemoteShares recorded, so
    // a newer roster that has not yet been reconciled blocks new watches.
    private fun remoteReady(): Boolean =
        usableMedia() &&
            remoteConnected &&
            lifecycleId != null &&
            remoteLifeValid(lifecycleState) &&
            remoteIdentityContextValid() &&
            lifecycleState?.revision == remoteShares.revision

    // Simulated rooms, or a call with no media, get an inert View, so the UI can always host a
    // remote view.
    internal fun createRemoteShareView(context: Context): View {
        if (snapshot.simulated) return View(context)
        return media?.createRemoteShareView(context) ?: View(context)
    }

    fun bindRemoteShareView(view: View) {
        // A repeated bind of the same view, or a bind outside the room or during exit, is ignored.
        if (remoteView === view || snapshot.phase != MeetingPhase.ROOM || exitRequested) return
        if (remoteShares.selected != null) stopWatchingRemoteShare()
        // Rechecked because stopWatchingRemoteShare may call requestExit when the stop throws.
        if (snapshot.phase == MeetingPhase.ROOM && !exitRequested) {
            remoteView = view
            // The choice is resumed only if one is still held; stopWatchingRemoteShare has cleared
            // it by this point, so a new view starts empty.
            resumeChosenRemoteShare()
        }
    }

    // Unbinding also drops the choice through stopWatchingRemoteShare, so rebinding later does not
    // resume the old share.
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
        // Stopping first guarantees one selected share at a time. The checks are repeated because
        // the stop can end in requestExit or change readiness.
        stopWatchingRemoteShare()
        if (remoteReady() && remoteView === view) {
            remoteChoice = RemoteChoice(member.principalId, userId)
            resumeChosenRemoteShare()
        }
    }

    // Starts rendering the remembered choice once every condition holds again. Failed conditions
    // keep the choice, so a later available() announcement can retry it.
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
        // A share that starts receiving no longer needs the reconnect grace timer.
        cancelRemoteShareRecoveryTimeout()
        // Bumping the watch epoch makes size and first-frame events still queued from an earlier
        // watch miss their comparison.
        remoteWatchEpoch += 1
        remoteShares = remoteShares.copy(
            selected = mediaUserId,
            status = "RECEIVING",
            frameWidth = 0,
            frameHeight = 0
        )
        // The UI state is set before the call. A failing start reverts it, and if the media is
        // still the same instance the whole room is left, since render state can no longer be
        // trusted.
        try {
            renderer.startRemoteShare(mediaUserId, view)
        } catch (error: Exception) {
            stopWatchingRemoteShare()
            if (media === renderer) requestExit()
        }
    }

    private fun cancelRemoteShareRecoveryTimeout() {
        remoteRecoveryTask?.let(expiryHandler::removeCallbacks)
        remoteRecoveryTask = null
    }

    // Gives a reconnecting share a grace period before it is dropped.
    private fun waitForRemoteShareRecovery() {
        // Arms one timer at a time and only in RECONNECTING. If the share is still reconnecting
        // after REMOTE_SHARE_RECOVERY_TIMEOUT_MS (12 s), the choice is dropped and the status
        // settles to IDLE or DISCONNECTED.
        if (remoteRecoveryTask != null || remoteShares.status != "RECONNECTING") return
        val task = Runnable {
            remoteRecoveryTask = null
            if (remoteShares.status == "RECONNECTING") stopWatchingRemoteShare()
        }
        remoteRecoveryTask = task
        expiryHandler.postDelayed(task, REMOTE_SHARE_RECOVERY_TIMEOUT_MS)
    }

    // Always drops the choice and the grace timer. With nothing selected, it only settles a
    // leftover RECONNECTING status to IDLE when connected, or DISCONNECTED when not.
    fun stopWatchingRemoteShare() {
        remoteChoice = null
        cancelRemoteShareRecoveryTimeout()
        val selected = remoteShares.selected
        if (selected == null) {
            if (remoteShares.status == "RECONNECTING") {
                remoteShares = remoteShares.copy(status = if (remoteConnected) "IDLE" else "DISCONNECTED")
            }
            return
        }
        // The renderer is captured and the UI cleared before the stop call, so the screen never
        // shows a stale share even if the stop throws.
        val renderer = media
        remoteWatchEpoch += 1
        remoteShares = remoteShares.copy(
            selected = null,
            status = "IDLE",
            frameWidth = 0,
            frameHeight = 0
        )
        try {
            renderer?.stopRemoteShare(selected)
        } catch (error: Exception) {
            // A failed stop on the current media leaves the status at STOP_UNKNOWN and exits the
            // room. A failure after the media was replaced is ignored.
            if (renderer != null && media === renderer) {
                remoteShares = remoteShares.copy(status = "STOP_UNKNOWN")
                if (!exitRequested) requestExit()
            }
        }
    }

    // Ends all remote-share observation: both epochs are bumped so registered events and queued
    // frame events go stale, announcements are cleared, events are detached, and the selected
    // share is stopped.
    private fun retireRemoteShares(status: String = "IDLE", keepChoice: Boolean = false) {
        if (!keepChoice) remoteChoice = null
        cancelRemoteShareRecoveryTimeout()
        remoteEpoch += 1
        remoteWatchEpoch += 1
        remoteObserving = false
        announcedRemoteOffers.clear()
        val selected = remoteShares.selected
        // STOP_UNKNOWN is sticky. A kept choice shows RECONNECTING so a later reconcile can arm
        // the grace timer: connectionLost passes ("DISCONNECTED", true) and yields RECONNECTING
        // with a choice, DISCONNECTED without one.
        val nextStatus = when {
            remoteShares.status == "STOP_UNKNOWN" -> "STOP_UNKNOWN"
            remoteChoice != null -> "RECONNECTING"
            else -> status
        }
        remoteShares = remoteShares.copy(
            offers = emptyList(),
            selected = null,
            status = nextStatus,
            frameWidth = 0,
            frameHeight = 0
        )
        val renderer = media
        // Set when detaching events or stopping the selected share fails.
        var failed = false
        if (renderer != null) {
            try {
                renderer.setRemoteShareEvents(null)
            } catch (error: Exception) {
                failed = true
            }
        }
        try {
            // The share is stopped only if detaching did not swap the media instance.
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

    // Runs after each accepted roster and on entry. It exits on an invalid roster, retires shares
    // on a mismatched identity, binds new media ids, drops an unauthorized choice, records the
    // revision, refreshes offers, and registers share events once per observation epoch.
    private fun reconcileRemoteShares() {
        if (snapshot.phase != MeetingPhase.ROOM || media == null || !foreground || !remoteConnected || exitRequested) {
            return
        }
        if (!remoteLifeValid(lifecycleState)) {
            requestExit()
            return
        }
        if (!remoteIdentityContextValid()) {
            retireRemoteShares("NOT_CONFIGURED")
            return
        }
        val state = checkNotNull(lifecycleState)
        // Bindings are only added, never overwritten here, so an id later claimed by another
        // principal fails remoteSharingMember instead of silently changing owner.
        for (member in state.members) {
            val userId = member.mediaUserId ?: continue
            if (member.state == "ACTIVE" && userId !in remoteIdentityBindings) {
                remoteIdentityBindings[userId] = member.principalId
            }
        }
        val choice = remoteChoice
        if (choice != null && !authorizedRemoteId(choice.mediaUserId)) retireRemoteShares()
        // retireRemoteShares above may have started an exit through a failed stop, so the room
        // state is checked again.
        if (exitRequested || snapshot.phase != MeetingPhase.ROOM || media == null) return
        // Recording the roster revision here is what lets remoteReady pass for this roster.
        remoteShares = remoteShares.copy(
            status = if (remoteShares.status == "DISCONNECTED") "IDLE" else remoteShares.status,
            revision = state.revision
        )
        updateRemoteShareOffers()
        // Events are already registered for this epoch; only offers needed refreshing.
        if (remoteObserving) return
        // The epoch, media token, generation and instance captured here identify this registration
        // inside current().
        val epoch = ++remoteEpoch
        val activeMeetingId = mediaId
        val activeGeneration = generation
        val activeMedia = media ?: return
        remoteObserving = true
        try {
            activeMedia.setRemoteShareEvents(object : MeetingMedia.RemoteShareEvents {
                // An event applies only while the registration is still the newest, the same media
                // instance runs in the same account, and watching is allowed.
                private fun current(): Boolean {
                    return epoch == remoteEpoch
                            && activeMeetingId == mediaId
                            && activeGeneration == generation
                            && activeMedia === media
                            && remoteObserving
                            && remoteReady()
                }
                override fun available(userId: String, available: Boolean) {
                    dispatch {
                        val lease = activeLease
                        // Announced ids must be 1 to 128 characters of letters, digits, '_' or '-'
                        // for provider-bound leases, and 1 to 32 otherwise; the own id is never
                        // offered.
                        if (current() && Regex(if (lease != null && lease.isProviderBound) "[A-Za-z0-9_-]{1,128}" else "[A-Za-z0-9_-]{1,32}").matches(userId) && userId != localMediaUserId) {
                            if (available) {
                                // At most 128 announcements are kept; later ones are dropped until
                                // others leave.
                                if (announcedRemoteOffers.size < 128) announcedRemoteOffers.add(userId)
                            } else {
                                announcedRemoteOffers.remove(userId)
                                if (remoteChoice?.mediaUserId == userId) stopWatchingRemoteShare()
                            }
                            updateRemoteShareOffers()
                            // A chosen share that becomes available again resumes without user
                            // action.
                            if (available && remoteChoice?.mediaUserId == userId) resumeChosenRemoteShare()
                        }
                    }
                }
                override fun userLeft(userId: String) = available(userId, false)
                override fun frameSize(userId: String, width: Int, height: Int) {
                    // The watch epoch is taken when the event arrives, before dispatching.
                    val watchEpoch = remoteWatchEpoch
                    dispatch {
                        // Sizes outside 1..32768 in either dimension are ignored, as are events
                        // for a share that is no longer selected or offered.
                        if (watchEpoch == remoteWatchEpoch
                            && current()
                            && remoteShares.selected == userId
                            && userId in remoteShares.offers
                            && width in 1..32768
                            && height in 1..32768
                        ) {
                            remoteShares = remoteShares.copy(frameWidth = width, frameHeight = height)
                        }
                    }
                }
                override fun firstFrame(userId: String) {
                    val watchEpoch = remoteWatchEpoch
                    dispatch {
                        if (watchEpoch == remoteWatchEpoch && current() && remoteShares.selected == userId && userId in remoteShares.offers) {
                            // The first frame of the selected share moves it from RECEIVING to
                            // PLAYING.
                            remoteShares = remoteShares.copy(status = "PLAYING")
                        }
                    }
                }
            })
        } catch (_: Exception) {
            // Failing to register events leaves share state unknown, so the room is left.
            retireRemoteShares("STOP_UNKNOWN")
            requestExit()
        }
        // Arms the grace timer only when a kept choice left the status RECONNECTING, which is the
        // case after a connection loss.
        waitForRemoteShareRecovery()
    }
    // Offers are the announcements still authorized, in arrival order. The state is assigned only
    // on change to avoid needless recomposition.
    private fun updateRemoteShareOffers() {
        val value = announcedRemoteOffers.filter { id -> authorizedRemoteId(id) }
        if (value != remoteShares.offers) remoteShares = remoteShares.copy(offers = value)
    }

    // Closing applies only to the open panel's meeting. Opening needs the tracked meeting in the
    // room and not exiting, and a repeated open is ignored.
    internal fun setRoomMembersPanelVisible(meetingId: String, visible: Boolean) {
        if (!visible) {
            if (roomMembersPanelId == meetingId) closeRoomMembersPanel()
            return
        }
        if (meetingId != lifecycleId || snapshot.phase != MeetingPhase.ROOM || exitRequested || roomMembersPanelId == meetingId) {
            return
        }
        roomMembersPanelId = meetingId
        // A background roster read is started so its result, through onMeetingLifecycleResult,
        // refreshes room management for the panel.
        if (foreground) requestMeetingLifecycle(background = true)
    }

    private fun closeRoomMembersPanel() {
        // The management the open panel read belongs to the room (joining hid the planning pages):
        // it goes with the panel, or leaving the room would show it as the management page.
        if (roomMembersPanelId != null) planning?.hide()
        roomMembersPanelId = null
        planning?.cancelRoomManagementRefresh()
    }

    internal fun bindAccountSafety(allowed: (MeetingLifecycleState) -> Boolean) {
        accountSafetyAllowsMeeting = allowed
    }

    // Drops everything tied to the tracked meeting without touching the media itself. The
    // lifecycleRequest bump makes any roster read in flight stale, and cancelLifecyclePoll also
    // frees the background request slot.
    private fun clearLifecycle() {
        retireRemoteShares()
        meetingText?.leave()
        lifecycleRequest++
        lifecycleId = null
        lifecycleState = null; lifecycleBusy = false; lifecycleMessage = ""
        cancelLifecyclePoll()
        closeRoomMembersPanel()
        roomBlockedParticipantIds = emptySet()
        mutedRoomMedia.clear()
    }

    // Mutes or unmutes one member's audio locally. Local state changes only after the media
    // confirms with true, and the method returns false for self, unknown or inactive members, a
    // member without a media id, or a failed call.
    internal fun setRoomParticipantBlocked(principal: String, blocked: Boolean): Boolean {
        if (!usableMedia() || !remoteIdentityContextValid() || principal == snapshot.principalId) return false
        val member = lifecycleState?.members?.singleOrNull {
            it.principalId == principal && it.state == "ACTIVE"
        } ?: return false
        val target = member.mediaUserId ?: return false
        val activeMedia = media ?: return false
        // A throw and a false result are treated alike, leaving the block state unchanged.
        if (runCatching { activeMedia.setParticipantAudioMuted(target, blocked) }.getOrNull() != true) return false
        if (blocked) {
            roomBlockedParticipantIds += principal
            mutedRoomMedia[principal] = target
            // Blocking the person being watched also stops their share; updateRemoteShareOffers
            // then hides their offer.
            if (remoteChoice?.principalId == principal) stopWatchingRemoteShare()
        } else {
            roomBlockedParticipantIds -= principal
            mutedRoomMedia -= principal
        }
        updateRemoteShareOffers()
        return true
    }

    // Re-applies mutes for blocked members who appear under a media id not yet muted, for example
    // after they reconnect with a new one. Failed attempts stay unrecorded and are retried on the
    // next roster.
    private fun refreshRoomBlocks() {
        if (roomBlockedParticipantIds.isEmpty() || !remoteIdentityContextValid()) return
        val activeMedia = media ?: return
        for (member in lifecycleState?.members.orEmpty()) {
            val target = member.mediaUserId ?: continue
            if (member.principalId !in roomBlockedParticipantIds
                || member.state != "ACTIVE"
                || mutedRoomMedia[member.principalId] == target
            ) {
                continue
            }
            // Only a confirmed mute is recorded, so the next roster retries a failed one.
            if (runCatching { activeMedia.setParticipantAudioMuted(target, true) }.getOrNull() == true) {
                mutedRoomMedia[member.principalId] = target
            }
        }
    }

    // A foreground read that sets lifecycleBusy. after receives true only when the roster is
    // accepted, and false on a missing session, unavailability or rejection.
    fun refreshMeetingLifecycle(after: ((Boolean) -> Unit)? = null) {
        requestMeetingLifecycle(background = false, after = after)
    }
    // Without a session or tracked meeting, after is called with false at once. Background reads
    // never block the UI flag.
    private fun requestMeetingLifecycle(background: Boolean, after: ((Boolean) -> Unit)? = null) {
        val activeSession = session
        val activeMeetingId = lifecycleId
        if (activeSession == null || activeMeetingId == null || !alive()) { after?.invoke(false); return }
        // Background reads are skipped, without calling after, while a foreground read or another
        // background read is in flight, or outside a running room.
        if (background && (lifecycleBusy || backgroundLifecycleRequest != null || media == null || exitRequested)) {
            return
        }
        val activeGeneration = generation
        val request = ++lifecycleRequest
        val activeMediaId = mediaId
        // Foreground reads hold lifecycleBusy; background reads use their own slot so the UI stays
        // usable.
        if (background) backgroundLifecycleRequest = request else lifecycleBusy = true
        // onMeetingLifecycleResult claims this flag, so a transport that reports twice has one effect.
        val finished = AtomicBoolean(false)
        val wrapped: (MeetingLifecycleResult) -> Unit = { given ->
            onMeetingLifecycleResult(
                finished, request, activeGeneration, activeSession, activeMeetingId,
                background, activeMediaId, after, given,
            )
        }
        // A throwing transport reports Unavailable through the same wrapper, so the busy flags and
        // after are still settled.
        try {
            lifecycleTransport.stateResult(activeSession, activeMeetingId, wrapped)
        } catch (_: Exception) {
            wrapped(MeetingLifecycleResult.Unavailable)
        }
    }

    // Applies a lifecycle result only while it still belongs to the current request, session and meeting.
    internal fun onMeetingLifecycleResult(
        finished: AtomicBoolean,
        request: Long,
        generation: Long,
        owner: LocalRequestSession,
        meetingId: String,
        background: Boolean,
        liveMedia: Long,
        onComplete: ((Boolean) -> Unit)?,
        completion: MeetingLifecycleResult,
    ) {
        // Claimed before dispatching, so a second report from the transport never reaches the main
        // thread.
        if (!finished.compareAndSet(false, true)) return
        dispatch dispatch@{
        // Only the background request that owns the slot may clear it. Its result is dropped if
        // the room changed or is exiting.
        if (background) {
            if (backgroundLifecycleRequest != request) return@dispatch
            backgroundLifecycleRequest = null
            if (liveMedia != mediaId || media == null || exitRequested) return@dispatch
        }
        // A result for an older request, account, session or meeting is dropped; the newer request
        // now owns lifecycleBusy.
        if (request != lifecycleRequest || generation != this.generation ||
            owner !== session || meetingId != lifecycleId || !alive()
        ) {
            return@dispatch
        }
        if (!background) lifecycleBusy = false
        // Recovery starts with recoveryRosterAfter equal to the current request, which may be a
        // background read already in flight. When exactly that read returns, a new one is posted,
        // so that observeLeaseRecovery, which needs a larger number, sees a roster requested after
        // recovery began.
        if (renewalUncertain && request == recoveryRosterAfter) {
            expiryHandler.post {
                if (renewalUncertain && liveMedia == mediaId && request == lifecycleRequest) {
                    requestMeetingLifecycle(true)
                }
            }
        }
        // On unavailability the previous roster is kept. Only an already lapsed lease in a room
        // ends it; otherwise the user is told the state is being rechecked.
        if (completion is MeetingLifecycleResult.Unavailable) {
            if (media != null && now() >= expires) localLeaseLapsed() else {
                snapshot = snapshot.copy(feedback = LIFECYCLE_RETRY_MESSAGE)
                lifecycleMessage = "网络暂不可用，正在重新核验会议状态。"
            }
            onComplete?.invoke(false)
            return@dispatch
        }
        // Any non-Current result becomes a null state, which fails remoteLifeValid and ends the
        // room below.
        val state = (completion as? MeetingLifecycleResult.Current)?.state
        lifecycleState = state
        meetingText?.refreshContext()
        // An invalid roster ends the room. Nulling lifecycleId and bumping the request number stop
        // further roster results from applying, and a meeting selected for invitations is
        // forgotten.
        if (!remoteLifeValid(state)) {
            if (invitationSelection?.first == meetingId) invitationSelection = null
            rememberExit(
                when (state?.phase) {
                    "ENDED" -> "会议已结束。"
                    "EXPIRED" -> "会议已到期。"
                    else -> "会议授权已失效或已被移出，请重新核验入会资格。"
                },
            )
            lifecycleId = null
            lifecycleRequest++
            requestExit()
            if (media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
                snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            }
            lifecycleMessage = when (state?.phase) {
                "ENDED" -> "会议已结束。"
                "EXPIRED" -> "会议已到期。"
                else -> "当前会议成员授权无法确认，已发起停止本机媒体。"
            }
            onComplete?.invoke(false)
            return@dispatch
        }
        // Guest sessions skip the account-safety rule. For others, a room in progress is left, and
        // a pending join fails with NO_ACCESS.
        if (!isGuestMeeting) {
            state?.let { roster ->
                if (!accountSafetyAllowsMeeting(roster)) {
                    val activeMeeting = media != null
                    val feedback = if (activeMeeting) {
                        "会议中有已屏蔽用户，已退出会议。"
                    } else {
                        "会议中有已屏蔽用户，无法加入。"
                    }
                    if (activeMeeting) {
                        rememberExit(feedback)
                        requestExit()
                    } else {
                        invalidateGrant()
                        finishJoinAttempt(MeetingPhase.NO_ACCESS, feedback)
                    }
                    lifecycleMessage = feedback
                    onComplete?.invoke(false)
                    return@dispatch
                }
            }
        }
        // Clears the network-retry notice now that the roster is reachable, but swaps in the
        // renewal notice while a renewal is still unconfirmed or retrying.
        if (snapshot.feedback == LIFECYCLE_RETRY_MESSAGE) {
            snapshot = snapshot.copy(
                feedback = if (renewalUncertain || renewalRetryCount > 0) {
                    RENEWAL_RETRY_MESSAGE
                } else {
                    null
                },
            )
        }
        if (lifecycleMessage == "网络暂不可用，正在重新核验会议状态。") lifecycleMessage = ""
        val own = state?.members?.singleOrNull { it.principalId == owner.principalId }
        // Effective rights are the grant and the roster together. With grantedMic true and the
        // roster saying false, mayMic becomes false and the microphone stops; a missing own entry
        // also gives false.
        if (media != null) {
            mayMic = grantedMic && own?.mayUseMicrophone == true
            mayShare = grantedShare && own?.mayShareScreen == true
            snapshot = snapshot.copy(mayUseMicrophone = mayMic, mayShareScreen = mayShare)
            if (!mayMic) stopMicrophone()
            if (!mayShare) stopSharing()
        }
        if (
            foreground && roomMembersPanelId == meetingId &&
            snapshot.phase == MeetingPhase.ROOM && !isGuestMeeting
        ) {
            planning?.refreshRoomManagement(meetingId)
        }
        // Mutes are reapplied before reconciling shares, so offers from newly blocked members are
        // filtered from the start.
        refreshRoomBlocks()
        reconcileRemoteShares()
        // After the shares took this revision: a media that offers screens by roster announces
        // them here, and announcements against an older revision are dropped.
        if (media != null && remoteIdentityContextValid()) {
            media?.setRemoteRoster(
                state?.members ?: emptyList(),
                roomBlockedParticipantIds,
            )
        }
        // The request number lets recovery tell rosters requested before it began from later ones.
        state?.let { observeLeaseRecovery(owner, it, request) }
        onComplete?.invoke(true)
        }
    }

    fun endMeeting() = changeMeetingLifecycle(principal = null)

    fun removeMeetingMember(principal: String) = changeMeetingLifecycle(principal)

    // Only the host of an ACTIVE meeting, with no roster request pending, may end it or remove a
    // member. The removal target must be another ACTIVE member with role "MEMBER", so hosts can be
    // neither removed nor self-removed.
    private fun changeMeetingLifecycle(principal: String?) {
        val active = session ?: return
        val meetingId = lifecycleId ?: return
        val state = lifecycleState ?: return
        if (!alive() || lifecycleBusy || state.role != "HOST" || state.phase != "ACTIVE")
            return
        if (principal != null) {
            if (principal == active.principalId || state.members.none { member ->
                    member.principalId == principal && member.role == "MEMBER" && member.state == "ACTIVE"
                }) {
                return
            }
        }
        val serial = generation
        // Bumping the request number makes any roster read begun before the change stale, so it
        // cannot overwrite the result of the change.
        lifecycleRequest++
        val request = lifecycleRequest
        if (principal == null) {
            if (invitationSelection?.first == meetingId) invitationSelection = null
            // Ending stops local media right away, without waiting for the server.
            requestExit()
            if (media == null && snapshot.phase != MeetingPhase.CLEANUP_BLOCKED) {
                snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            }
        }
        lifecycleBusy = true
        lifecycleMessage = if (principal == null) "已发起停止本机媒体，正在结束会议…" else "正在更新成员…"
        // Applies only if nothing moved in between. A confirmed end marks the roster ENDED and
        // stops tracking; every other outcome, including a confirmed removal, shows a message and
        // re-reads the roster.
        val finish = { completed: Boolean ->
            dispatch {
                if (
                    serial == generation && active === session &&
                    meetingId == lifecycleId && request == lifecycleRequest && alive()
                ) {
                    lifecycleBusy = false
                    if (principal == null && completed) {
                        lifecycleState = state.copy(phase = "ENDED")
                        lifecycleId = null
                        lifecycleMessage = "会议已结束。"
                    } else {
                        lifecycleMessage = when {
                            completed -> "成员已移除。"
                            principal == null -> "已发起停止本机媒体，服务器结束结果未确认。"
                            else -> "移除结果未确认，请刷新成员状态。"
                        }
                        refreshMeetingLifecycle()
                    }
                }
            }
        }
        // A throwing transport is reported as an unconfirmed change.
        try {
            if (principal == null) lifecycleTransport.end(active, meetingId, finish)
            else lifecycleTransport.remove(active, meetingId, principal, finish)
        } catch (_: Exception) {
            finish(false)
        }
    }

    val creationSnapshot: MeetingCreationSnapshot get() = creator?.snapshot ?: MeetingCreationSnapshot()

    // With planning configured, the planning form replaces the creation workflow; otherwise the
    // creator opens. Either way, the lifecycle, grant and phase are reset first.
    fun openCreate() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        clearLifecycle()
        invalidateGrant()
        snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        val planner = planning
        val workflow = creator
        if (planner != null) {
            workflow?.hide()
            planner.openForm()
        } else {
            workflow?.open()
        }
    }

    internal fun openMeetingForm(kind: MeetingPlanFormKind) {
        openCreate()
        planning?.chooseForm(kind)
    }

    // The created meeting's locator comes back through joinCreatedMeeting, which joins right away.
    fun quickCreate() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        openCreate()
        planning?.quickStart(::joinCreatedMeeting)
    }

    // openJoin and edit reach invalidateGrant, which would cancel a prepared lookup. Holding it in
    // a local while the field is null saves it, and restoring it lets the lookup reuse it.
    internal fun joinCreatedMeeting(locator: String) {
        val heldPreparation = lookupPreparation
        lookupPreparation = null
        openJoin()
        edit(locator)
        lookupPreparation = heldPreparation
        lookupAndJoin()
    }

    fun submitCreate(title: String, peers: List<String>) {
        if (!alive() || media != null) return
        creator?.submit(title, peers)
    }

    fun reconcileCreate() {
        if (!alive() || media != null) return
        creator?.reconcile()
    }

    // Only verifies the created meeting and leaves the user at the pre-join step, without joining.
    fun continueCreatedMeeting() {
        val finished = creationSnapshot
        if (finished.phase != MeetingCreationPhase.CREATED || finished.locator == null) return
        creator?.hide()
        openJoin()
        edit(finished.locator)
        lookup()
    }


    val isGuestMeeting: Boolean get() = session?.guestMeetingId != null

    internal val requiresNumericMeetingNumber: Boolean
        get() = session?.serviceOrigin?.startsWith("https://") == true

    internal fun guestMeetingClient(): GuestMeetingClient? =
        session?.let { GuestMeetingClient(it) }

    // A guest's bearer reads no accounts: its room labels guests and members without them.
    internal fun displayAccountsClient(): DisplayAccountsClient? =
        session?.takeIf { !isGuestMeeting }?.let { DisplayAccountsClient(it) }

    val joiningAutomatically: Boolean get() = automaticJoin

    // The join page's button: verify the number and join once verified.
    fun continueJoin() = lookupAndJoin()

    // The pre-join page's button.
    fun enter() = join()

    // The created summary's "完成" starts a new form.
    fun createNewMeeting() = openCreate()

    // The planning form's create action; an immediate meeting (start 0) joins once it is created.
    internal fun planCreate(draft: MeetingPlanDraft) {
        if (!alive() || media != null) return
        planning?.submit(draft.title, draft.peers, draft.startAt, draft.endAt, draft.waitingRoom, ::joinCreatedMeeting)
    }

    private fun cancelShareDeadline() {
        shareDeadline?.let(expiryHandler::removeCallbacks)
        shareDeadline = null
    }

    // Start deadlines are 60 s and stop deadlines 10 s. The share id, generation and media token
    // captured here let the check ignore a deadline that outlived its share or room.
    private fun armShareDeadline(stopping: Boolean) {
        cancelShareDeadline()
        val operation = shareId
        val accountGeneration = generation
        val mediaGeneration = mediaId
        val runnable = Runnable { armShareDeadlineCheck(operation, accountGeneration, mediaGeneration, stopping) }
        shareDeadline = runnable
        expiryHandler.postDelayed(runnable, if (stopping) 10_000L else 60_000L)
    }

    // Any share change bumps shareId, so a deadline fires its action only if the same share
    // operation is still unresolved in the same room.
    private fun armShareDeadlineCheck(
        localId: Long,
        localGeneration: Long,
        localMediaId: Long,
        stopping: Boolean,
    ) {
        // Stale deadlines leave shareDeadline alone because a newer deadline may now own it.
        if (
            localId != shareId ||
            localGeneration != generation ||
            localMediaId != mediaId ||
            media == null ||
            exitRequested
        ) {
            return
        }
        shareDeadline = null
        // stopping = true marks a stop deadline. If sharing is still stopping, the meeting is left.
        // stopping = false marks a start deadline, where pending consent is cancelled.
        if (stopping && screenShare.state == ShareState.STOPPING) {
            screenShare.stopUnconfirmed()
            snapshot = snapshot.copy(
                share = screenShare.state,
                feedback = "共享停止未确认，正在退出会议；若持续无响应，请关闭并重新打开应用。",
            )
            rememberExit("共享停止未确认，正在退出会议；若持续无响应，请关闭并重新打开应用。")
            requestExit(shareAlreadyAttempted = true)
        } else if (!stopping && screenShare.state == ShareState.CONSENT_PENDING) {
            snapshot = snapshot.copy(
                feedback = "共享启动未确认，已发起取消；请重新点击共享并完成系统授权。",
            )
            stopSharing()
        }
    }

    private fun cancelJoinDeadline() {
        joinDeadline?.let(expiryHandler::removeCallbacks)
        joinDeadline = null
    }

    // Fails an entry that has not reached the room in time. -80002 is recorded as the exit code
    // for this case.
    private fun armJoinDeadline(localMediaId: Long) {
        cancelJoinDeadline()
        val task = Runnable {
            if (
                localMediaId == mediaId &&
                media != null &&
                !exitRequested &&
                snapshot.phase in setOf(MeetingPhase.ENTERING, MeetingPhase.ENTER_UNKNOWN)
            ) {
                abnormalExit(
                    "连接会议超时，请检查网络后重新加入。",
                    -80002,
                )
            }
        }
        joinDeadline = task
        // Fires after at most 20 seconds, and no later than the local expiry.
        val delay = 20_000L.coerceAtMost((expires - now()).coerceAtLeast(1L))
        // The delay is at most 20 s and never past the local expiry, with a 1 ms floor: 5 s left
        // gives 5000 ms, 60 s left gives 20000 ms, and an already passed expiry gives 1 ms.
        expiryHandler.postDelayed(task, delay)
    }

    private fun cancelLookupPreparation() {
        lookupPreparation?.cancel()
        lookupPreparation = null
    }

    // Passed to planning, which calls it to warm up a lookup. Each call replaces the previous
    // preparation, and a failure leaves none.
    internal fun prepareJoinLookup(ownerSession: LocalRequestSession) {
        cancelLookupPreparation()
        if (
            ownerSession === session &&
            alive() &&
            foreground &&
            media == null
        ) {
            lookupPreparation = runCatching {
                provider.prepareLookup(ownerSession)
            }.getOrNull()
        }
    }

    // Invalidates all renewal and recovery work: the request bump makes callbacks stale, the fence
    // tells an in-flight recovery its result is unwanted, a held replacement is released, and the
    // lease is cleared.
    private fun cancelRenewal() {
        renewalRequest += 1
        renewalRetryCount = 0
        renewalUncertain = false
        renewalPending = false
        recoveryAttempts = 0
        pendingReplacement?.discard()
        pendingReplacement = null
        recoveryDispatchFence?.set(false)
        recoveryDispatchFence = null
        renewalTask?.let(expiryHandler::removeCallbacks)
        renewalTask = null
        activeLease = null
    }

    // A lease must match its grant's room and rights and have sane timing. With now at 1000,
    // renewAfter 20000, leaseExpires 25000 and grant expiry 60000 it passes; leaseExpires 40000
    // fails because it lies 39000 ms ahead.
    private fun validLease(
        expectedGrant: MeetingGrant,
        lease: MeetingLease,
    ): Boolean {
        return lease.meetingId == expectedGrant.meetingId &&
            lease.sdkAppId == expectedGrant.sdkAppId &&
            lease.roomId == expectedGrant.roomId &&
            lease.mediaUserId == expectedGrant.mediaUserId &&
            lease.mayUseMicrophone == expectedGrant.mayUseMicrophone &&
            lease.mayShareScreen == expectedGrant.mayShareScreen &&
            lease.leaseVersion > 0 &&
            lease.revision > 0 &&
            lease.leaseExpiresAtMillis > now() &&
            lease.leaseExpiresAtMillis <= expectedGrant.expiresAtMillis &&
            // A lease may run at most 30 seconds ahead of the local clock.
            lease.leaseExpiresAtMillis - now() <= 30_000 &&
            lease.renewAfterMillis > now() &&
            lease.renewAfterMillis < lease.leaseExpiresAtMillis
    }

    // Runs at renewAfterMillis, at least 1 ms out. Nothing is scheduled while the outcome of a
    // renewal is uncertain, since recovery then goes through the roster.
    private fun scheduleRenewal(localMediaId: Long) {
        val lease = activeLease ?: return
        if (media == null || exitRequested || localMediaId != mediaId || renewalUncertain) return
        renewalTask?.let(expiryHandler::removeCallbacks)
        val task = Runnable { renewCurrent(localMediaId) }
        renewalTask = task
        expiryHandler.postDelayed(task, (lease.renewAfterMillis - now()).coerceAtLeast(1))
    }

    // Asks the provider for a successor lease and applies it only if it continues the current one.
    // Network failures are retried, may switch to roster-based recovery, or end the room when the
    // local lease has lapsed.
    private fun renewCurrent(localMediaId: Long) {
        val ownerSession = session ?: return
        val owner = media ?: return
        val lease = activeLease ?: return
        if (
            renewalPending ||
            renewalUncertain ||
            localMediaId != mediaId ||
            snapshot.phase != MeetingPhase.ROOM ||
            exitRequested
        ) {
            return
        }
        // A lost session or a lapsed local lease goes to the lapse path instead of renewing.
        if (!alive()) {
            localLeaseLapsed()
            return
        }
        if (now() >= expires) {
            localLeaseLapsed()
            return
        }
        renewalTask?.let(expiryHandler::removeCallbacks)
        renewalTask = null
        // The pending flag and request number make an overlapping renewal impossible and let a
        // late answer recognize itself as stale.
        renewalPending = true
        val localGeneration = generation
        val request = ++renewalRequest
        val callback: (MeetingLookup) -> Unit = { result ->
            dispatch {
            val granted = (result as? MeetingLookup.Allowed)?.grant
                // The negated check reads as "the answer is still current". A stale answer only
                // has its grant discarded in the else branch.
                if (
                    !(
                        !renewalPending ||
                        request != renewalRequest ||
                        localMediaId != mediaId ||
                        localGeneration != generation ||
                        ownerSession !== session ||
                        owner !== media ||
                        exitRequested ||
                        snapshot.phase != MeetingPhase.ROOM
                    )
                ) {
                    renewalPending = false
                    // Only a network error before local expiry is retried. Other rejections, and a
                    // network error after expiry, fall through to the checks below, where a null
                    // grant ends the room.
                    if (
                        result is MeetingLookup.Rejected &&
                        result.reason == MeetingPhase.NETWORK_ERROR &&
                        alive() &&
                        now() < expires
                    ) {
                    snapshot = snapshot.copy(
                        feedback = RENEWAL_RETRY_MESSAGE,
                    )
                    // Up to three retry-safe retries, each after min(2000 ms, time left): with 800
                    // ms left, the retry runs in 800 ms. After that a lease that is not
                    // provider-bound turns uncertain, while a provider-bound lease is left to its
                    // expiry timer.
                    if (result.retrySafe && renewalRetryCount < 3) {
                        renewalRetryCount += 1
                        renewalTask?.let(expiryHandler::removeCallbacks)
                        val task = Runnable { renewCurrent(localMediaId) }
                        renewalTask = task
                        // Retry at most every 2 seconds, and not past the local expiry.
                        expiryHandler.postDelayed(task, minOf(2_000L, expires - now()))
                    } else if (!lease.isProviderBound) {
                        // The renewal outcome is unknown; fall back to a forced lifecycle request.
                        renewalUncertain = true
                        // Roster answers to requests up to this number predate recovery and are
                        // ignored by observeLeaseRecovery; the read started next gets a larger
                        // number.
                        recoveryRosterAfter = lifecycleRequest
                        requestMeetingLifecycle(true)
                    }
                    return@dispatch
                }
                try {
                    val renewed = granted?.lease
                    // The renewed lease must keep the provider binding of the current lease.
                    val retainedBindingMatches =
                        renewed?.twilio?.roomSid == lease.twilio?.roomSid &&
                            renewed?.twilio?.identity == lease.twilio?.identity &&
                            renewed?.liveKit?.roomName == lease.liveKit?.roomName &&
                            renewed?.liveKit?.identity == lease.liveKit?.identity &&
                            renewed?.liveKit?.serverUrl == lease.liveKit?.serverUrl
                    // The successor must carry the same identity, the next lease version and a
                    // later expiry, and must not widen authority except as allowed below.
                    val leaseHeadersMatch =
                        renewed != null &&
                            retainedBindingMatches &&
                            renewed.leaseId == lease.leaseId &&
                            renewed.locator == lease.locator &&
                            renewed.leaseVersion == lease.leaseVersion + 1 &&
                            renewed.authVersion == lease.authVersion &&
                            renewed.sessionNonce == lease.sessionNonce &&
                            renewed.meetingId == lease.meetingId &&
                            renewed.sdkAppId == lease.sdkAppId &&
                            renewed.roomId == lease.roomId &&
                            renewed.mediaUserId == lease.mediaUserId &&
                            (
                                lease.preservesMicrophoneAuthorization(renewed) ||
                                    (lease.isProviderBound && !renewed.mayUseMicrophone)
                            ) &&
                            (
                                renewed.mayShareScreen == lease.mayShareScreen ||
                                    (
                                        lease.isProviderBound &&
                                            (
                                                !renewed.mayShareScreen ||
                                                    renewed.revision > lease.revision
                                            )
                                    )
                                ) &&
                            renewed.revision >= lease.revision &&
                            renewed.leaseExpiresAtMillis > lease.leaseExpiresAtMillis
                    // The successor must keep identity, nonce, room and provider binding, advance
                    // leaseVersion by one, and expire later. On provider-bound leases, rights may
                    // drop, and sharing may be gained only with a higher revision: revision 4 with
                    // sharing newly granted fails, while revision 5 passes.
                    if (
                        !alive() ||
                        now() >= expires ||
                        granted == null ||
                        renewed == null ||
                        !granted.validFor(ownerSession, now(), provider.simulated) ||
                        !leaseHeadersMatch ||
                        !validLease(granted, renewed)
                    ) {
                        abnormalExit(
                            "会议授权续期未通过，请重新核验入会资格。",
                        )
                        return@dispatch
                    }
                    // A microphone change stops the microphone before the media takes the new
                    // grant. The recheck catches an exit triggered by that stop.
                    val micWouldChange =
                        renewed.mayUseMicrophone != lease.mayUseMicrophone
                    if (micWouldChange) {
                        // Microphone authority changed; stop the microphone before renewing media.
                        mayMic = false
                        snapshot = snapshot.copy(mayUseMicrophone = false)
                        stopMicrophone()
                        if (
                            request != renewalRequest ||
                            ownerSession !== session ||
                            owner !== media ||
                            exitRequested ||
                            !authorizedMedia()
                        ) {
                            return@dispatch
                        }
                    }
                    // Losing share rights stops sharing first. Gained rights are only recorded
                    // after the media accepts the renewal.
                    val shareWouldChange = renewed.mayShareScreen != lease.mayShareScreen
                    if (shareWouldChange && !renewed.mayShareScreen) {
                        mayShare = false
                        snapshot = snapshot.copy(mayShareScreen = false)
                        stopSharing()
                        if (
                            request != renewalRequest ||
                            ownerSession !== session ||
                            owner !== media ||
                            exitRequested ||
                            !authorizedMedia()
                        ) {
                            return@dispatch
                        }
                    }
                    // The media must accept the new grant; a refusal ends the room.
                    if (!owner.renew(granted)) {
                        abnormalExit(
                            "会议授权续期未通过，请重新核验入会资格。",
                        )
                        return@dispatch
                    }
                    // renew may run callbacks that change the room, so the same currency checks
                    // are repeated before committing.
                    if (
                        request != renewalRequest ||
                        ownerSession !== session ||
                        owner !== media ||
                        exitRequested ||
                        !alive() ||
                        now() >= expires
                    ) {
                        return@dispatch
                    }
                    renewalRetryCount = 0
                    renewalUncertain = false
                    if (
                        snapshot.feedback ==
                        RENEWAL_RETRY_MESSAGE
                    ) {
                        snapshot = snapshot.copy(feedback = null)
                    }
                    // Commits the successor. scheduleExpiry also re-arms the poll and the next
                    // renewal, and a fresh lapse recovery becomes possible again.
                    activeLease = renewed
                    expires = renewed.leaseExpiresAtMillis
                    scheduleExpiry(localMediaId)
                    leaseLapseRecoveryUsed = false
                    if (micWouldChange) {
                        // Only the granted rights are updated here. A raised right reaches mayMic
                        // or mayShare through the roster pass started below.
                        grantedMic = renewed.mayUseMicrophone
                    }
                    if (shareWouldChange) {
                        grantedShare = renewed.mayShareScreen
                    }
                    // With the same revision and no change in share rights, nothing more is done,
                    // which also covers a microphone change on a lease that is not provider-bound.
                    // Otherwise share observation restarts and the roster is re-read under the new
                    // revision.
                    if (
                        renewed.revision == lease.revision &&
                        !(micWouldChange && lease.isProviderBound) &&
                        !shareWouldChange
                    ) {
                        return@dispatch
                    }
                    retireRemoteShares()
                    refreshMeetingLifecycle()
                } catch (e: Exception) {
                    // Any throw while applying the renewal ends the room, and the finally block
                    // releases the grant on every path.
                    abnormalExit("会议授权更新失败，请重新加入。")
                } finally {
                    granted?.discard()
                }
            } else {
                granted?.discard()
            }
            }
        }
        // A throwing provider is treated as a network error, so the retry rules above still apply.
        try {
            provider.renew(ownerSession, lease, callback)
        } catch (e: Exception) {
            callback(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
        }
    }

    private fun usableMedia(): Boolean = foreground && authorizedMedia()

    // After a return to the foreground or a reconnect, an overdue renewal starts at once instead
    // of waiting for the timer; renewCurrent itself refuses while a renewal is pending or
    // uncertain.
    private fun wakeRenewal() {
        activeLease?.let { lease ->
            if (now() >= lease.renewAfterMillis) renewCurrent(mediaId)
        }
    }

    // Roster-driven recovery for an uncertain renewal, in two rounds. Without a held replacement
    // it asks provider.recover and, on a fresh replacement, requests another roster. That later
    // roster, observed here again, must back the replacement's rights before it is applied.
    private fun observeLeaseRecovery(owner: LocalRequestSession, state: MeetingLifecycleState, observation: Long) {
        val lease = activeLease ?: return
        val media = media ?: return
        // A roster requested at or before recoveryRosterAfter predates recovery and cannot vouch
        // for a replacement.
        if (!renewalUncertain || observation <= recoveryRosterAfter ||
            !authorizedMedia() || !remoteIdentityContextValid()
        ) return
        val token = mediaId
        pendingReplacement?.let { replacementGrant ->
            pendingReplacement = null
            try {
                val replacement = replacementGrant.lease
                val authorizedMember = state.members.filter { it.principalId == owner.principalId }
                    .singleOrNull()
                // The roster must be at least as new as the replacement and still allow every
                // right the replacement grants, and the media must accept it; otherwise the room
                // ends.
                if (replacement == null || !replacementGrant.validFor(owner, now(), provider.simulated) ||
                    !validLease(replacementGrant, replacement) || state.revision < replacement.revision ||
                    authorizedMember == null || authorizedMember.state != "ACTIVE" ||
                    replacement.mayUseMicrophone && !authorizedMember.mayUseMicrophone ||
                    replacement.mayShareScreen && !authorizedMember.mayShareScreen ||
                    !media.renew(replacementGrant)
                ) {
                    abnormalExit("会议授权恢复未通过，请重新加入。")
                    return
                }
                // The room or owner changed while renewing; leave the newer state alone.
                if (token != mediaId || media !== this.media || owner !== session || !authorizedMedia()) return
                activeLease = replacement
                expires = replacement.leaseExpiresAtMillis
                renewalRetryCount = 0
                renewalUncertain = false
                recoveryAttempts = 0
                grantedMic = replacement.mayUseMicrophone
                grantedShare = replacement.mayShareScreen
                mayMic = grantedMic && authorizedMember.mayUseMicrophone
                mayShare = grantedShare && authorizedMember.mayShareScreen
                snapshot = snapshot.copy(
                    mayUseMicrophone = mayMic,
                    mayShareScreen = mayShare,
                    feedback = snapshot.feedback?.takeUnless { it == RENEWAL_RETRY_MESSAGE }
                )
                if (!mayMic) stopMicrophone()
                if (!mayShare) stopSharing()
                if (token == mediaId && media === this.media && !exitRequested) scheduleExpiry(token)
            } catch (_: Exception) {
                abnormalExit("会议授权恢复失败，请重新加入。")
            } finally {
                replacementGrant.discard()
            }
            return
        }
        // At most MAX_LEASE_RECOVERY_ATTEMPTS (2) recover calls per uncertain period, one at a
        // time, and none while a retry timer is waiting.
        if (renewalPending || renewalTask != null || recoveryAttempts >= MAX_LEASE_RECOVERY_ATTEMPTS) return
        recoveryAttempts++
        renewalPending = true
        val request = ++renewalRequest
        // The provider reads this fence to learn whether its result is still wanted; cancelRenewal
        // or consuming the result turns it off.
        val fence = AtomicBoolean(true)
        recoveryDispatchFence = fence
        val onResult: (MeetingLookup) -> Unit = { result ->
            dispatch recoveryResult@{
                val granted = (result as? MeetingLookup.Allowed)?.grant
                // A result for a superseded request, media or owner releases its grant, unless
                // that grant is the one already held as the pending replacement.
                val current = renewalPending && request == renewalRequest &&
                    token == this.mediaId && owner === session && media === this.media && !exitRequested
                if (!current) {
                    if (granted !== pendingReplacement) granted?.discard()
                    return@recoveryResult
                }
                renewalPending = false
                fence.set(false)
                recoveryDispatchFence = null
                if (!authorizedMedia()) {
                    granted?.discard()
                    return@recoveryResult
                }
                // Only network errors are retried, once more after one second. Every other rejection
                // leaves granted null and exits below.
                if (result is MeetingLookup.Rejected && result.reason == MeetingPhase.NETWORK_ERROR) {
                    // The retry does not call recover directly: after 1 s it requests a roster
                    // whose result re-enters observeLeaseRecovery for the next attempt. With both
                    // attempts used, the lease is left to its expiry timer.
                    if (recoveryAttempts < MAX_LEASE_RECOVERY_ATTEMPTS) {
                        val retry = Runnable {
                            renewalTask = null
                            if (token == mediaId && renewalUncertain && authorizedMedia()) {
                                recoveryRosterAfter = lifecycleRequest
                                requestMeetingLifecycle(true)
                            }
                        }
                        renewalTask = retry
                        expiryHandler.postDelayed(retry, LEASE_RECOVERY_RETRY_DELAY_MS)
                    }
                    return@recoveryResult
                }
                // Any other answer must be a valid grant whose lease is a fresh replacement of the
                // current one; otherwise the room ends.
                if (granted == null || !granted.validFor(owner, now(), provider.simulated) ||
                    granted.lease?.isFreshReplacementOf(lease) != true
                ) {
                    granted?.discard()
                    abnormalExit("会议授权恢复未通过，请重新加入。")
                    return@recoveryResult
                }
                // The replacement is held until a roster requested after this point confirms the
                // member's rights.
                pendingReplacement = granted
                recoveryRosterAfter = lifecycleRequest
                requestMeetingLifecycle(true)
            }
        }
        try {
            provider.recover(owner, lease, fence::get, onResult)
        } catch (_: Exception) {
            onResult(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
        }
    }

    // Queues at most one rejoin per lease, only for leases with a liveKit binding, in the
    // foreground, in the room and not exiting. The roster must still show an ACTIVE meeting and
    // member within business expiry and, for non-guests, pass account safety; fromMediaDeadline
    // lets a media-reported expiry count before the local one.
    private fun queueLeaseLapseRecovery(fromMediaDeadline: Boolean = false): Boolean {
        val owner = session ?: return false
        val lease = activeLease ?: return false
        val lifecycle = lifecycleState ?: return false
        val authorizedMember = lifecycle.members.filter { it.principalId == owner.principalId }
            .singleOrNull()
        if (lease.liveKit == null || leaseLapseRecoveryUsed || leaseLapseRecovery != null ||
            !foreground || !alive() || snapshot.phase != MeetingPhase.ROOM || exitRequested ||
            !fromMediaDeadline && now() < expires ||
            lifecycle.meetingId != lease.meetingId ||
            lifecycle.phase != "ACTIVE" ||
            authorizedMember?.state != "ACTIVE" ||
            lifecycle.businessExpiry != "NONE" && now() >= lifecycle.expiresAtMillis ||
            !isGuestMeeting && !accountSafetyAllowsMeeting(lifecycle)
        ) return false
        // Marked used before the rejoin so a second lapse cannot queue another.
        leaseLapseRecoveryUsed = true
        leaseLapseRecovery = LeaseLapseRecovery(
            owner,
            generation,
            lease,
            snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED && mayMic,
            roomBlockedParticipantIds.toSet()
        )
        return true
    }

    // A queued recovery leaves the room with a recheck notice and keeps the recovery alive through
    // the exit; resumeAfterLeaseCleanup then rejoins. Otherwise the room simply ends.
    private fun localLeaseLapsed(fromMediaDeadline: Boolean = false) {
        if (queueLeaseLapseRecovery(fromMediaDeadline)) {
            snapshot = snapshot.copy(
                feedback = LEASE_RECHECK_MESSAGE
            )
            clearLifecycle()
            requestExit(keepLeaseRecovery = true)
        } else {
            abnormalExit("会议授权已到期，请重新加入。")
        }
    }

    // Called from exited. It rejoins only after confirmed cleanup, at HOME, in the foreground, for
    // the same owner and generation; any other state drops the recovery.
    private fun resumeAfterLeaseCleanup() {
        val recovery = leaseLapseRecovery ?: return
        if (media != null || snapshot.phase != MeetingPhase.HOME ||
            localMediaCleanup != "CONFIRMED" || recovery.owner !== session ||
            recovery.generation != generation || !foreground || !alive()
        ) {
            leaseLapseRecovery = null
            return
        }
        // openJoin and edit clear the recovery and its flag, so both are restored before
        // lookupAndJoin, where lookupGranted and recoveryMatches use them.
        openJoin()
        edit(recovery.previous.locator)
        leaseLapseRecovery = recovery
        leaseLapseRecoveryUsed = true
        snapshot = snapshot.copy(
            feedback = LEASE_RECHECK_MESSAGE
        )
        lookupAndJoin()
    }

    // The rejoin grant must come from the same owner and continue the previous lease: same
    // meeting, locator, media user, auth version, session nonce and liveKit room, with a revision
    // that is not older.
    private fun recoveryMatches(grant: MeetingGrant, recovery: LeaseLapseRecovery): Boolean {
        val next = grant.lease ?: return false
        val previous = recovery.previous
        return recovery.owner === session && recovery.generation == generation &&
            foreground && grant.owner === recovery.owner && grant.liveKitAuthorization != null &&
            next.meetingId == previous.meetingId && next.locator == previous.locator &&
            next.mediaUserId == previous.mediaUserId && next.authVersion == previous.authVersion &&
            next.sessionNonce == previous.sessionNonce &&
            next.revision >= previous.revision &&
            next.liveKit?.roomName == previous.liveKit?.roomName &&
            next.liveKit?.identity == previous.liveKit?.identity &&
            next.liveKit?.serverUrl == previous.liveKit?.serverUrl
    }

    fun canAttach(login: LocalRequestSession): Boolean =
        !closed && media == null &&
            snapshot.phase != MeetingPhase.CLEANUP_BLOCKED &&
            LocalContactsClient(login).isUsable()

    // check throws when attaching is not allowed. The recovery fields are cleared before it, and a
    // successful attach bumps generation so every callback of the previous session goes stale.
    fun attachAuthenticated(login: LocalRequestSession) {
        leaseLapseRecovery = null
        leaseLapseRecoveryUsed = false
        check(canAttach(login))
        waitingRoomLocator = null
        clearLifecycle()
        invalidateGrant()
        invitationSelection = null
        invitationCreatedSeen = null
        generation++
        session = login
        creator?.attach(login)
        planning?.attach(login)
        snapshot = MeetingSnapshot(principalId = login.principalId, simulated = provider.simulated)
        visible = false
    }

    // A guest session is alive exactly while it still has access to its meeting; any other session
    // while its contacts client is usable; no session is never alive.
    private fun alive(): Boolean =
        !closed && session?.let { current ->
            current.guestMeetingId?.let { current.hasMeetingAccess(it) }
                ?: LocalContactsClient(current).isUsable()
        } == true

    /**
      * Guest invitation links are token-scoped sessions, not contact-backed ones.
      * A guest can enter only while no media room is running or in cleanup, and
      * only when no other session owner is attached.
      */
    internal fun enterAsGuest(owner: LocalRequestSession): Boolean {
        val token = owner.guestMeetingId ?: return false
        if (closed || provider.simulated || !owner.hasMeetingAccess(token) ||
            media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED
        ) return false
        val current = session
        if (current != null && current !== owner) return false
        // Switching to this guest owner resets the lifecycle, grant and snapshot under a new
        // generation; re-entering with the same owner keeps the current progress.
        if (current !== owner) {
            clearLifecycle()
            invalidateGrant()
            generation++
            session = owner
            snapshot = MeetingSnapshot(principalId = owner.principalId, simulated = false)
        }
        visible = true
        // Does not restart while verifying or while a roster read is pending. From PREJOIN it
        // joins directly, otherwise it looks up the token first.
        if (snapshot.phase != MeetingPhase.VERIFYING && !lifecycleBusy) {
            if (snapshot.phase != MeetingPhase.PREJOIN) {
                openJoin()
                edit(token)
            }
            lookupAndJoin()
        }
        return true
    }

    internal fun detachGuestMeeting(owner: LocalRequestSession) {
        if (session !== owner || !isGuestMeeting) return
        suspendAuthenticatedSession()
        // While media is still exiting the snapshot is kept, so the exit status stays visible.
        if (media == null) snapshot = MeetingSnapshot(simulated = provider.simulated)
    }

    // Also acts as a trigger: a dead session or lapsed lease with media running starts the lapse
    // handling, so any permission check can end the room.
    private fun authorizedMedia(): Boolean {
        if (!alive() || now() >= expires) {
            if (media != null) localLeaseLapsed()
            return false
        }
        return snapshot.phase == MeetingPhase.ROOM && !exitRequested
    }

    // The lifecycle poll is cancelled with the expiry timer because scheduleExpiry starts both.
    private fun cancelExpiry() {
        expiryTask?.let(expiryHandler::removeCallbacks)
        expiryTask = null
        cancelLifecyclePoll()
    }

    private fun cancelLifecyclePoll() {
        lifecyclePollTask?.let(expiryHandler::removeCallbacks)
        lifecyclePollTask = null
        backgroundLifecycleRequest = null
    }

    // Polls the roster every 5 s while a tracked room runs. The task re-arms itself before
    // reading, so polling continues even when the read is skipped because another is pending.
    private fun scheduleLifecyclePoll(token: Long) {
        if (lifecyclePollTask != null || lifecycleId == null ||
            media == null || exitRequested || token != mediaId
        ) return
        val poll = Runnable {
            lifecyclePollTask = null
            if (token != mediaId || media == null || exitRequested || lifecycleId == null) return@Runnable
            scheduleLifecyclePoll(token)
            requestMeetingLifecycle(true)
        }
        lifecyclePollTask = poll
        expiryHandler.postDelayed(poll, 5_000)
    }

    // Fires at the local expiry, at least 1 ms out, and re-arms if renewal moved the expiry later.
    // It also starts the roster poll and the next renewal.
    private fun scheduleExpiry(token: Long) {
        expiryTask?.let(expiryHandler::removeCallbacks)
        // Re-arm while the lease is still valid; otherwise treat it as lapsed.
        val task = Runnable {
            if (token == mediaId && media != null && !exitRequested) {
                if (!alive() || now() >= expires) localLeaseLapsed()
                else scheduleExpiry(token)
            }
        }
        expiryTask = task
        expiryHandler.postDelayed(task, (expires - now()).coerceAtLeast(1))
        scheduleLifecyclePoll(token)
        scheduleRenewal(token)
    }

    fun show() {
        if (alive()) visible = true
    }

    // Moves to INPUT while keeping the typed text; any recovery, automatic join, tracked
    // lifecycle, grant and open creation or planning page are dropped.
    fun openJoin() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        leaseLapseRecovery = null
        leaseLapseRecoveryUsed = false
        automaticJoin = false
        clearLifecycle()
        creator?.hide()
        planning?.hide()
        invalidateGrant()
        snapshot = snapshot.copy(
            phase = MeetingPhase.INPUT,
            feedback = null,
        )
    }

    // Besides replacing the input, this clears the planning admission so the new value is checked
    // afresh.
    fun edit(value: String) {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        leaseLapseRecovery = null
        leaseLapseRecoveryUsed = false
        automaticJoin = false
        clearLifecycle()
        planning?.invalidateAdmission()
        invalidateGrant()
        snapshot = snapshot.copy(
            phase = MeetingPhase.INPUT,
            input = value,
            feedback = null
        )
    }

    // automaticJoin carries the flow from lookup through the roster check into joinCurrent. At
    // PREJOIN with a roster read pending, no join is started here; the callback of that read joins
    // if automaticJoin is set.
    fun lookupAndJoin() {
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        automaticJoin = true
        if (snapshot.phase == MeetingPhase.PREJOIN) {
            if (!lifecycleBusy) join()
        } else lookup()
    }

    // Rejoins the meeting remembered by rememberExit or the last successful lookup, only from
    // HOME.
    fun retryLastMeeting() {
        val lastMeeting = snapshot.rejoinLocator ?: return
        if (!alive() || media != null || snapshot.phase != MeetingPhase.HOME) return
        openJoin()
        edit(lastMeeting)
        lookupAndJoin()
    }

    // Ends a join attempt in the given phase. Clearing the recovery and automaticJoin means a
    // failed rejoin is not repeated.
    private fun finishJoinAttempt(phase: MeetingPhase, feedback: String? = null) {
        leaseLapseRecovery = null
        automaticJoin = false
        cancelLookupPreparation()
        snapshot = snapshot.copy(
            phase = phase,
            feedback = feedback
        )
    }

    // Normalizes the input, then runs the planning admission check before the actual lookup;
    // without planning, or as a guest, it looks up directly.
    fun lookup() {
        if (!alive() || media != null || snapshot.phase in setOf(MeetingPhase.VERIFYING, MeetingPhase.PREJOIN, MeetingPhase.CLEANUP_BLOCKED)) return
        val normalized = normalizeMeetingIdentifier(snapshot.input)
        if (normalized != snapshot.input) snapshot = snapshot.copy(input = normalized)
        val planner = planning
        if (planner == null || isGuestMeeting) {
            lookupGranted()
            return
        }
        val current = session ?: return
        if (!alive() || media != null || snapshot.phase in setOf(MeetingPhase.VERIFYING, MeetingPhase.PREJOIN, MeetingPhase.CLEANUP_BLOCKED)) return
        if (snapshot.input.isBlank()) {
            finishJoinAttempt(MeetingPhase.EMPTY)
            return
        }
        // Reuses a warmed-up preparation or prepares one now; a failed preparation is null and
        // lookupGranted falls back to provider.lookup.
        val priorPreparation = lookupPreparation
        lookupPreparation = null
        invalidateGrant()
        val preparation = priorPreparation ?: runCatching { provider.prepareLookup(current) }.getOrNull()
        lookupPreparation = preparation
        // Not incremented here: invalidateGrant just bumped lookupId, so the current value
        // identifies this admission.
        val id = lookupId
        val observedGeneration = generation
        val value = snapshot.input
        snapshot = snapshot.copy(
            phase = MeetingPhase.VERIFYING,
            feedback = if (leaseLapseRecovery == null) null else LEASE_RECHECK_MESSAGE
        )
        // ADMITTED returns the phase to INPUT so lookupGranted's phase guard passes. NOT_STARTED
        // and WAITING also return to INPUT; ENDED, REJECTED and NO_ACCESS end the attempt; a null
        // or unknown status counts as NETWORK_ERROR.
        planner.admission(value) { evidence ->
            if (!alive() || current !== session || observedGeneration != generation || id != lookupId || snapshot.phase != MeetingPhase.VERIFYING) return@admission
            if (evidence?.status == "ADMITTED") snapshot = snapshot.copy(phase = MeetingPhase.INPUT)
            else finishJoinAttempt(when (evidence?.status) {
                "NOT_STARTED" -> MeetingPhase.INPUT
                "ENDED" -> MeetingPhase.ENDED
                "REJECTED", "NO_ACCESS" -> MeetingPhase.NO_ACCESS
                "WAITING" -> MeetingPhase.INPUT
                else -> MeetingPhase.NETWORK_ERROR
            })
            // A waiting answer remembers the locator for resumeWaitingRoom; definitive answers for
            // the same locator forget it.
            if (evidence?.status == "WAITING") waitingRoomLocator = value
            else if (evidence?.status in setOf("ADMITTED", "REJECTED", "NO_ACCESS", "ENDED") && waitingRoomLocator == value) waitingRoomLocator = null
            if (evidence?.status == "ADMITTED") lookupGranted()
        }
    }

    // Looks up the typed value and turns an allowed result into a grant at PREJOIN, then joins
    // when automaticJoin is set, after a roster check if the grant asks for one.
    private fun lookupGranted() {
        val current = session ?: return
        if (!alive() || media != null || snapshot.phase in setOf(MeetingPhase.VERIFYING, MeetingPhase.PREJOIN, MeetingPhase.CLEANUP_BLOCKED)) return
        // Keep a pending preparation across invalidateGrant(), which clears it
        val reusedPreparation = lookupPreparation
        lookupPreparation = null
        invalidateGrant()
        lookupPreparation = reusedPreparation
        if (snapshot.input.isBlank()) {
            finishJoinAttempt(MeetingPhase.EMPTY)
            return
        }
        // The previous meeting's lifecycle tracking ends before a new lookup.
        clearLifecycle()
        // The fresh id makes any earlier lookup answer stale.
        val id = ++lookupId
        val observedGeneration = generation
        val value = snapshot.input
        snapshot = snapshot.copy(
            phase = MeetingPhase.VERIFYING,
            feedback = if (leaseLapseRecovery == null) null else LEASE_RECHECK_MESSAGE
        )
        val complete: (MeetingLookup) -> Unit = { result ->
            dispatch {
                // A stale answer only releases its grant, unless that grant is the one currently
                // held.
                if (!alive() || generation != observedGeneration || id != lookupId || session !== current || snapshot.phase != MeetingPhase.VERIFYING) {
                    // Stale result: release a grant nobody will use
                    val grant = (result as? MeetingLookup.Allowed)?.grant
                    if (grant !== this.grant) grant?.discard()
                } else {
                    // The reused preparation is consumed by this answer and cancelled, unless
                    // something replaced it meanwhile.
                    if (lookupPreparation === reusedPreparation) {
                        lookupPreparation = null
                        reusedPreparation?.cancel()
                    }
                    // Rejections with a reason outside the accepted set are shown as
                    // NETWORK_ERROR.
                    when (result) {
                        is MeetingLookup.Allowed -> {
                            val recovery = leaseLapseRecovery
                            // A grant that is invalid for this session, or that fails to continue
                            // the lapsed lease during a recovery, is rejected rather than joined.
                            if (!result.grant.validFor(current, now(), provider.simulated) ||
                                (recovery != null && !recoveryMatches(result.grant, recovery))) {
                                result.grant.discard()
                                finishJoinAttempt(MeetingPhase.GRANT_REJECTED)
                                return@dispatch
                            }
                            grant = result.grant
                            // Marks the current created locator as seen, so invitationMeeting
                            // keeps returning this lookup's meeting instead of the created one.
                            invitationCreatedSeen = creationSnapshot.locator
                            invitationSelection = result.grant.meetingId to result.grant.title
                            snapshot = snapshot.copy(
                                phase = MeetingPhase.PREJOIN,
                                title = result.grant.title,
                                meetingId = result.grant.meetingId,
                                rejoinLocator = result.grant.meetingId,
                                microphone = MicrophoneState.OFF,
                                feedback = null,
                                mayUseMicrophone = result.grant.mayUseMicrophone,
                                mayShareScreen = result.grant.mayShareScreen
                            )
                            // Lifecycle version 1 grants require an accepted roster first; the
                            // join happens only when the roster passes and the join is automatic.
                            if (result.grant.lifecycleVersion == 1) {
                                lifecycleId = result.grant.meetingId
                                refreshMeetingLifecycle { ready -> if (ready && automaticJoin) joinCurrent() }
                            } else if (automaticJoin) {
                                joinCurrent()
                            }
                        }
                        is MeetingLookup.Rejected -> finishJoinAttempt(result.reason.takeIf { it in setOf(MeetingPhase.NOT_FOUND, MeetingPhase.ENDED, MeetingPhase.NO_ACCESS, MeetingPhase.NETWORK_ERROR, MeetingPhase.NOT_CONFIGURED, MeetingPhase.GRANT_REJECTED) } ?: MeetingPhase.NETWORK_ERROR)
                    }
                }
            }
        }
        try {
            if (reusedPreparation != null) reusedPreparation.lookup(value, complete)
            else provider.lookup(current, value, complete)
        } catch (e: Exception) {
            // A throwing lookup call ends the attempt only if it is still the current one.
            if (id == lookupId && snapshot.phase == MeetingPhase.VERIFYING) finishJoinAttempt(MeetingPhase.NETWORK_ERROR)
        }
    }

    fun join() {
        if (lifecycleId != null) {
            // A pending roster read drops this call; otherwise the roster is re-read and the join
            // happens only if it is accepted.
            if (!lifecycleBusy) refreshMeetingLifecycle { ready -> if (ready) joinCurrent() }
            return
        }
        joinCurrent()
    }

    // Joins the meeting with the current grant: sets up the lease, the member permissions,
    // the media engine and its event callbacks.
    private fun joinCurrent() {
        // Joins once per grant: the grant is revalidated along with its lease, the local identity
        // and rights are set up, the media is created and entered, and room events are routed back
        // through dispatch under the new media token.
        if (!alive() || media != null || snapshot.phase != MeetingPhase.PREJOIN || !foreground) return
        val current =
            grant
                ?: return
        val owner = session ?: return
        automaticJoin = false
        if (!current.validFor(owner, now(), provider.simulated)) {
            invalidateGrant()
            finishJoinAttempt(MeetingPhase.GRANT_REJECTED)
            return
        }
        current.lease?.let { lease ->
            if (!validLease(current, lease)) {
                invalidateGrant()
                finishJoinAttempt(MeetingPhase.GRANT_REJECTED)
                return
            }
        }
        // The new token invalidates every event, timer and roster read of an earlier media
        // instance.
        val token = mediaId + 1L
        mediaId = token
        val accountGeneration = generation
        activeLease = current.lease
        // Without a lease, the grant's own expiry bounds the room.
        expires = current.lease?.leaseExpiresAtMillis ?: current.expiresAtMillis
        val expectedMember = lifecycleState
            ?.takeIf { it.meetingId == current.meetingId }
            ?.members
            ?.singleOrNull { it.principalId == session?.principalId }
        val planningMember = planningSnapshot.controls
            ?.takeIf { it.meetingId == current.meetingId }
            ?.members
            ?.singleOrNull { it.principalId == session?.principalId }
        grantedMic = current.mayUseMicrophone
        grantedShare = current.mayShareScreen
        // The microphone needs the grant and, where present, both the lifecycle and the planning
        // entries; a missing entry does not restrict. With the grant true and the lifecycle entry
        // false, mayMic is false.
        mayMic =
            current.mayUseMicrophone &&
            (expectedMember == null || expectedMember.mayUseMicrophone) &&
            (planningMember == null || planningMember.mayUseMicrophone)
        // Share rights are narrowed only by the lifecycle entry, not by planning.
        mayShare = current.mayShareScreen && (expectedMember == null || expectedMember.mayShareScreen)
        exitRequested = false
        localMediaCleanup = null
        remoteConnected = true
        localMediaUserId = current.mediaUserId
        localMediaSdkAppId = current.sdkAppId
        localMediaRoomId = current.roomId
        remoteShares = RemoteShareSnapshot()
        remoteIdentityBindings.clear()
        // A matching lapse rejoin restores blocks, but only for participants still ACTIVE in the
        // roster.
        leaseLapseRecovery?.takeIf { recoveryMatches(current, it) }
            ?.let { recovery ->
                roomBlockedParticipantIds =
                    recovery.blockedParticipants.filterTo(mutableSetOf()) { participantId ->
                        lifecycleState
                            ?.members
                            ?.any { it.principalId == participantId && it.state == "ACTIVE" }
                            ?: false
                    }
            }
        snapshot =
            snapshot.copy(
                phase = MeetingPhase.ENTERING,
                microphone = MicrophoneState.OFF,
                share = ShareState.OFF,
                mayUseMicrophone = mayMic,
                mayShareScreen = mayShare,
                feedback = null,
                firstMediaFailure = null,
            )
        screenShare.retire()
        try {
            // A throw here or in enter is handled by the catch below.
            val entered = mediaFactoryForGrant?.invoke(current) ?: mediaFactory()
            media = entered
            // Expiry and the join deadline are armed before entering, so an entry that never
            // answers still ends.
            scheduleExpiry(token)
            armJoinDeadline(token)
            entered.enter(
                current,
                object : MeetingMedia.Events {
                    // A positive result enters the room, zero moves to ENTER_UNKNOWN with the join
                    // deadline still running, and a negative result goes through
                    // reportEntryFailure.
                    override fun entered(result: Long) =
                        dispatch {
                            if (token != mediaId || media == null) return@dispatch
                            if (
                                generation != accountGeneration ||
                                !alive() ||
                                now() >= expires
                            ) {
                                leave()
                                return@dispatch
                            }
                            // A negative result that reportEntryFailure did not handle falls
                            // through, but sets no phase since neither branch matches it.
                            if (result < 0 && reportEntryFailure(result.toInt())) {
                                return@dispatch
                            }
                            if (exitRequested || snapshot.phase != MeetingPhase.ENTERING) return@dispatch
                            when {
                                result > 0 -> {
                                    cancelJoinDeadline()
                                    snapshot = snapshot.copy(phase = MeetingPhase.ROOM)
                                    scheduleRenewal(token)
                                    if (remoteIdentityContextValid()) {
                                        entered.setRemoteRoster(
                                            lifecycleState?.members ?: emptyList(),
                                            roomBlockedParticipantIds,
                                        )
                                    }
                                    lifecycleId?.let { reconcileRemoteShares() }
                                    // The lapse recovery is consumed on entry. The microphone
                                    // comes back only if it was on before, is still allowed by
                                    // grant and roster, and the permission is held.
                                    val recovery = leaseLapseRecovery
                                    leaseLapseRecovery = null
                                    if (
                                        recovery != null &&
                                        recoveryMatches(current, recovery) &&
                                        mayMic
                                    ) {
                                        val member =
                                            lifecycleState?.members?.singleOrNull {
                                                it.principalId == session?.principalId
                                            }
                                        if (
                                            member?.mayUseMicrophone == true &&
                                            recovery.restoreMicrophone &&
                                            runCatching {
                                                microphonePermissionGranted()
                                            }.getOrDefault(false)
                                        ) {
                                            // The permission step answers true at once because the
                                            // grant was just checked.
                                            microphone { complete -> complete(true) }
                                        }
                                    }
                                }
                                result == 0L ->
                                    snapshot = snapshot.copy(
                                        phase = MeetingPhase.ENTER_UNKNOWN,
                                    )
                            }
                        }

                    // Reasons 1 and 2 are reported as removal and meeting end; any other
                    // unrequested exit after local expiry may queue a lapse rejoin. The room is
                    // then fully reset and the media token bumped, so every remaining callback of
                    // this media goes stale.
                    override fun exited(reason: Int) =
                        dispatch {
                            if (token != mediaId || media == null) return@dispatch
                            if (!exitRequested && reason !in setOf(1, 2) && now() >= expires) {
                                queueLeaseLapseRecovery()
                            }
                            if (!exitRequested) {
                                rememberExit(
                                    when (reason) {
                                        1 -> "已被移出会议，请重新核验入会资格。"
                                        2 -> "会议已结束。"
                                        else -> "会议连接已中断，请重新加入。"
                                    },
                                    reason,
                                )
                            }
                            cancelJoinDeadline()
                            cancelShareDeadline()
                            screenShare.retire()
                            cancelExpiry()
                            closeRoomMembersPanel()
                            cancelRenewal()
                            retireRemoteShares()
                            remoteView = null
                            localMediaUserId = ""
                            remoteShares = RemoteShareSnapshot()
                            remoteIdentityBindings.clear()
                            roomBlockedParticipantIds = emptySet()
                            mutedRoomMedia.clear()
                            localMediaCleanup = "CONFIRMED"
                            media = null
                            mediaId++
                            exitRequested = false
                            shareId++
                            microphoneId++
                            invalidateGrant()
                            expires = 0L
                            mayMic = false
                            mayShare = false
                            grantedMic = false
                            grantedShare = false
                            // The new snapshot keeps only the exit information; its code is the
                            // remembered exit code, or the exit reason when none was remembered.
                            snapshot =
                                MeetingSnapshot(
                                    principalId = session?.principalId,
                                    simulated = provider.simulated,
                                    code = snapshot.exitCode ?: reason,
                                    exitReason = snapshot.exitReason,
                                    exitCode = snapshot.exitCode,
                                    rejoinLocator = snapshot.rejoinLocator,
                                    firstMediaFailure = snapshot.firstMediaFailure,
                                )
                            // Runs after the reset so it sees confirmed cleanup and no media.
                            resumeAfterLeaseCleanup()
                        }

                    // The media's own deadline counts even when the local clock has not reached
                    // expires.
                    override fun localLeaseExpired() =
                        dispatch {
                            if (
                                token != mediaId ||
                                generation != accountGeneration ||
                                media !== entered ||
                                exitRequested
                            ) return@dispatch
                            localLeaseLapsed(true)
                        }

                    override fun error(code: Int) = error(code, null)

                    // During entry, ROOM and UNKNOWN scope errors other than -80002 end the
                    // attempt through reportEntryFailure. All other errors are recorded and
                    // handled by scope.
                    override fun error(
                        code: Int,
                        message: String?,
                    ) = dispatch {
                        if (token != mediaId || media == null) return@dispatch
                        val scope = MeetingFailurePolicy.scope(code)
                        if (
                            code != -80002 &&
                            (scope == MediaFailureScope.ROOM || scope == MediaFailureScope.UNKNOWN) &&
                            reportEntryFailure(code, message)
                        ) {
                            return@dispatch
                        }
                        // The first failure record is kept unless it has this same code with an
                        // empty detail; then it is replaced so the message is not lost.
                        snapshot =
                            snapshot.copy(
                                code = code,
                                firstMediaFailure =
                                    snapshot.firstMediaFailure?.takeIf {
                                        it.code != code || it.detail.isNotEmpty()
                                    } ?: MediaFailureRecord.create(
                                        code,
                                        snapshot.phase.name,
                                        message,
                                    ),
                            )
                        if (!exitRequested) handleMediaError(code)
                    }

                    override fun audioTraffic(
                        sentKbps: Int,
                        receivedKbps: Int,
                    ) = dispatch {
                        // Sending counts only while the microphone was requested, so traffic after
                        // a stop never shows as sending.
                        if (token != mediaId || exitRequested || snapshot.phase != MeetingPhase.ROOM) return@dispatch
                        val sending =
                            sentKbps > 0 &&
                                snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED
                        val receiving = receivedKbps > 0
                        if (
                            sending != snapshot.sendingAudio ||
                            receiving != snapshot.receivingAudio
                        ) {
                            snapshot =
                                snapshot.copy(
                                    sendingAudio = sending,
                                    receivingAudio = receiving,
                                )
                        }
                    }

                    override fun audioLevel(level: Int) = dispatch {
                        if (token != mediaId || exitRequested || snapshot.phase != MeetingPhase.ROOM) return@dispatch
                        if (snapshot.microphone != MicrophoneState.REQUESTED_UNVERIFIED) return@dispatch
                        val normalized = level.coerceIn(0, 100)
                        // Levels are clamped to 0..100 and written only on change.
                        if (normalized == snapshot.localAudioLevel) return@dispatch
                        snapshot = snapshot.copy(localAudioLevel = normalized)
                    }

                    // Provider-bound leases only. The renewal state is reset and a renewal starts
                    // at once, even if one was pending or uncertain.
                    override fun connectionAuthorizationExpired() = dispatch {
                        if (
                            token != mediaId ||
                            generation != accountGeneration ||
                            media !== entered ||
                            exitRequested ||
                            snapshot.phase != MeetingPhase.ROOM
                        ) return@dispatch
                        val lease = activeLease
                        if (lease?.isProviderBound != true) return@dispatch
                        renewalRequest++
                        renewalPending = false
                        renewalUncertain = false
                        renewalRetryCount = 0
                        renewCurrent(token)
                    }

                    override fun connectionLost() = dispatch {
                        if (token != mediaId || media == null || exitRequested) return@dispatch
                        remoteConnected = false
                        screenShare.connection(false)
                        snapshot =
                            snapshot.copy(
                                share = screenShare.state,
                                feedback = LIFECYCLE_RETRY_MESSAGE,
                            )
                        // The choice is kept, so the share shows RECONNECTING and can resume after
                        // recovery.
                        retireRemoteShares("DISCONNECTED", true)
                    }

                    override fun connectionRecovered() = dispatch {
                        if (
                            token != mediaId ||
                            generation != accountGeneration ||
                            media == null ||
                            exitRequested ||
                            !authorizedMedia()
                        ) return@dispatch
                        remoteConnected = true
                        screenShare.connection(true)
                        snapshot =
                            snapshot.copy(
                                share = screenShare.state,
                            )
                        if (snapshot.feedback == LIFECYCLE_RETRY_MESSAGE) {
                            snapshot = snapshot.copy(feedback = null)
                        }
                        // After reconnecting, an overdue renewal runs at once and the roster is
                        // re-read before shares are reconciled.
                        wakeRenewal()
                        if (lifecycleId != null) {
                            refreshMeetingLifecycle { refreshed ->
                                if (refreshed) reconcileRemoteShares()
                            }
                        }
                    }
                },
            )
        } catch (e: Exception) {
            // If enter threw with media already set, cleanup is required and the exit sequence
            // runs; if the factory itself threw, only the timers and the lease state are reset.
            rememberExit("会议设备初始化失败，请退出后重新尝试。")
            if (media != null) {
                snapshot = snapshot.copy(phase = MeetingPhase.CLEANUP_BLOCKED)
                leave()
                return
            }
            cancelJoinDeadline()
            cancelExpiry()
            cancelRenewal()
            expires = 0L
            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            return
        } finally {
            // The grant is released and forgotten on every outcome, so a join never runs twice
            // from one grant.
            current.discard()
            grant = null
        }
    }

    // The first recorded reason wins, and the rejoin target is the typed input, else the meeting
    // id.
    private fun rememberExit(message: String, exitCode: Int? = null) {
        if (snapshot.exitReason == null && session != null) {
            val target = snapshot.input.takeIf { it.isNotBlank() } ?: snapshot.meetingId.takeIf { it.isNotBlank() }
            snapshot = snapshot.copy(
                exitReason = message,
                exitCode = exitCode,
                rejoinLocator = target,
            )
        }
    }

    // Records the reason, then leaves through the normal exit sequence.
    private fun abnormalExit(message: String, code: Int? = null) {
        rememberExit(message, code)
        leave()
    }

    // Returns true when it took ownership of the failure. During an exit it only upgrades a
    // TRTC_ENTRY_FAILED exit to a terminal service message, when the first failure happened while
    // entering. Outside an exit it ends an entry in progress.
    private fun reportEntryFailure(code: Int, detail: String? = null): Boolean {
        val terminalMessage = MeetingFailurePolicy.serviceEntryFailureMessage(code)
        if (exitRequested) {
            val current = snapshot.firstMediaFailure
            if (snapshot.exitCode != MeetingFailurePolicy.TRTC_ENTRY_FAILED || terminalMessage == null
                || current == null
                || current.phase != "ENTERING" && current.phase != "ENTER_UNKNOWN"
            ) return false
            snapshot = snapshot.copy(
                code = code,
                exitReason = terminalMessage,
                exitCode = code,
                firstMediaFailure = MediaFailureRecord.create(code, current.phase, detail),
            )
            return true
        }
        // After the room is reached, entry failures are left to handleMediaError.
        val phase = snapshot.phase
        if (phase != MeetingPhase.ENTERING && phase != MeetingPhase.ENTER_UNKNOWN) return false
        snapshot = snapshot.copy(
            code = code,
            firstMediaFailure = MediaFailureRecord.create(code, phase.name, detail),
        )
        abnormalExit(
            terminalMessage ?: "无法连接会议（错误码 $code），请稍后重新加入。",
            code,
        )
        return true
    }

    // Microphone, screen and playback failures are reported and the affected feature is stopped,
    // keeping the room. An unconfirmed capture stop or a room failure ends it, and an unknown
    // error ends only an entry in progress.
    private fun handleMediaError(code: Int) {
        when (MeetingFailurePolicy.scope(code)) {
            MediaFailureScope.MICROPHONE -> {
                val message = when (code) {
                    -1319 -> "麦克风被其他应用占用，请稍后重新开启。"
                    -1317 -> "麦克风权限不可用，请在系统设置中允许后重新开启。"
                    -80001 -> "麦克风已停止，请重新开启。"
                    else -> "麦克风启动失败，请检查设备后重新开启。"
                }
                snapshot = snapshot.copy(feedback = message)
                // No second stop while one is already in progress.
                if (snapshot.microphone != MicrophoneState.STOPPING) stopMicrophone()
            }
            MediaFailureScope.SCREEN -> {
                snapshot = snapshot.copy(
                    feedback = when (code) {
                        -7001 -> "屏幕共享已被系统停止，可重新发起共享。"
                        -102015 -> "当前无共享权限，请联系主持人。"
                        -102016 -> "其他成员正在共享，请稍后重试。"
                        else -> "屏幕共享未能启动，请重新授权后重试。"
                    },
                )
                stopSharing()
            }
            MediaFailureScope.PLAYBACK ->
                snapshot = snapshot.copy(feedback = "扬声器暂不可用，请检查音量和音频设备。")
            // The microphone stop is not repeated because its state is already unknown.
            MediaFailureScope.UNSAFE_CAPTURE_STOP -> {
                rememberExit("麦克风停止状态无法确认，正在退出会议。", exitCode = code)
                requestExit(microphoneAlreadyAttempted = true)
            }
            MediaFailureScope.ROOM -> {
                abnormalExit(
                    if (code == -80002) "会议后台音频服务已停止，请返回应用后重新加入。"
                    else "会议连接失败（$code），请检查网络或入会资格后重试。",
                    code,
                )
            }
            MediaFailureScope.UNKNOWN -> {
                if (snapshot.phase in setOf(MeetingPhase.ENTERING, MeetingPhase.ENTER_UNKNOWN)) {
                    abnormalExit("连接会议失败（$code），请稍后重试。", code)
                } else {
                    snapshot = snapshot.copy(
                        feedback = "会议功能暂时异常（$code），可重试该操作；若持续异常请重新加入。",
                    )
                }
            }
        }
    }

    // The speaker state changes only when the media confirms with true; a throw or false shows a
    // retry message.
    internal fun toggleSpeaker() {
        if (!usableMedia()) return
        val requested = !snapshot.speakerEnabled
        if (runCatching { media?.setSpeakerEnabled(requested) == true }.getOrDefault(false)) {
            snapshot = snapshot.copy(feedback = null, speakerEnabled = requested)
        } else {
            snapshot = snapshot.copy(feedback = "暂时无法切换音频输出，请重试。")
        }
    }

    // Toggles the microphone. A request asks for permission first and starts capture only on a
    // current, positive answer; while a permission prompt is pending, further taps are ignored.
    fun microphone(requestPermission: ((Boolean) -> Unit) -> Unit) {
        if (!usableMedia()) return
        if (!mayMic) {
            snapshot = snapshot.copy(feedback = "当前无麦克风权限，请联系主持人。")
            return
        }
        if (snapshot.microphone == MicrophoneState.PERMISSION_PENDING) return
        if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) {
            stopMicrophone()
            return
        }
        // Identifies this request so a later tap or stop discards its answer.
        val id = ++microphoneId
        val observedGeneration = generation
        snapshot = snapshot.copy(microphone = MicrophoneState.PERMISSION_PENDING)
        try {
            requestPermission { granted ->
                dispatch {
                    // Ignore answers that belong to a superseded request or an earlier meeting.
                    if (id != microphoneId || observedGeneration != generation || !usableMedia()) return@dispatch
                    if (!granted) {
                        snapshot = snapshot.copy(
                            microphone = MicrophoneState.DENIED,
                            feedback = "未获得麦克风权限，仍可留在会议中。",
                        )
                        return@dispatch
                    }
                    snapshot = snapshot.copy(microphone = MicrophoneState.REQUESTED_UNVERIFIED, feedback = null)
                    try {
                        // A failure to start capture is handled as microphone error -1302.
                        media?.startMicrophone()
                    } catch (_: Exception) {
                        handleMediaError(-1302)
                    }
                }
            }
        } catch (_: Exception) {
            // A throwing permission request leaves PERMISSION_PENDING through stopMicrophone.
            stopMicrophone()
        }
    }

    // Moves to STOPPING, calls the media and settles at OFF. A failed stop marks STOP_UNKNOWN and
    // leaves the room.
    private fun stopMicrophone() {
        // Bumped before any early return, so a pending permission answer is always discarded.
        microphoneId++
        if (exitRequested || snapshot.microphone == MicrophoneState.OFF) return
        val activeMedia = media
        if (activeMedia == null) {
            snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
            return
        }
        snapshot = snapshot.copy(
            microphone = MicrophoneState.STOPPING,
            localAudioLevel = 0,
            sendingAudio = false,
        )
        try {
            activeMedia.stopMicrophone()
            if (media === activeMedia && !exitRequested) {
                snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
            }
        } catch (_: Exception) {
            // An unconfirmed stop cannot be retried safely, so the exit skips its own microphone
            // stop.
            if (media === activeMedia) {
                rememberExit("麦克风停止状态无法确认，正在退出会议。")
                snapshot = snapshot.copy(microphone = MicrophoneState.STOP_UNKNOWN)
                requestExit(microphoneAlreadyAttempted = true)
            }
        }
    }

    // screenShare.begin returns null when no new share may start. The share id and generation
    // captured here filter events from earlier shares or accounts.
    fun startSharing() {
        if (!usableMedia()) return
        if (!mayShare) {
            snapshot = snapshot.copy(feedback = "当前无共享权限，请联系主持人。")
            return
        }
        val intentId = screenShare.begin() ?: return
        val id = ++shareId
        val observedGeneration = generation
        snapshot = snapshot.copy(share = screenShare.state, feedback = null)
        armShareDeadline(false)
        try {
            media?.startSharing { event, code ->
                dispatch {
                    // Ignore events that belong to a superseded share or an earlier meeting.
                    if (id != shareId || observedGeneration != generation || media == null || exitRequested) return@dispatch
                    // A stop is accepted even when media authorization is gone, so the UI always
                    // records it. The message depends on whether consent, a user stop or the
                    // system ended the share.
                    if (event == ShareEvent.STOPPED) {
                        val oldState = screenShare.state
                        if (!screenShare.accept(intentId, event)) return@dispatch
                        cancelShareDeadline()
                        shareId++
                        snapshot = snapshot.copy(
                            share = screenShare.state,
                            code = code,
                            feedback = when (oldState) {
                                ShareState.CONSENT_PENDING ->
                                    "未开始共享，请重新点击共享并完成系统授权。"
                                ShareState.STOPPING -> snapshot.feedback
                                else -> "屏幕共享已停止；如需继续，请重新发起并完成系统授权。"
                            },
                        )
                        return@dispatch
                    }
                    // Other share events need an authorized room.
                    if (!authorizedMedia()) return@dispatch
                    if (screenShare.accept(intentId, event)) {
                        snapshot = snapshot.copy(share = screenShare.state)
                        if (event == ShareEvent.STARTED &&
                            screenShare.state in setOf(ShareState.ACTIVE, ShareState.RECONNECTING)
                        ) cancelShareDeadline()
                    }
                }
            }
        } catch (_: Exception) {
            handleMediaError(-1308)
        }
    }

    fun stopSharing() {
        val activeMedia = media ?: return
        if (exitRequested || !screenShare.stop()) return
        snapshot = snapshot.copy(share = screenShare.state)
        // The stop deadline leaves the room if the stop is not confirmed within 10 s.
        armShareDeadline(true)
        try {
            activeMedia.stopSharing()
        } catch (_: Exception) {
            if (media === activeMedia) {
                rememberExit("屏幕共享停止状态无法确认，正在退出会议。")
                screenShare.stopUnconfirmed()
                snapshot = snapshot.copy(share = screenShare.state)
                requestExit(shareAlreadyAttempted = true)
            }
        }
    }

    // Going to the background drops the lookup preparation, any pending lapse rejoin, the text
    // context, room management refresh and remote shares, and may stop the microphone. Returning
    // checks expiry first, then wakes renewal and re-reads the roster.
    fun foreground(value: Boolean) {
        foreground = value
        if (!value) {
            cancelLookupPreparation()
        }
        // A lapse rejoin only proceeds in the foreground, so it is abandoned here.
        if (!value && leaseLapseRecovery != null) {
            leaseLapseRecovery = null
            automaticJoin = false
            invalidateGrant()
            if (media == null) snapshot = snapshot.copy(phase = MeetingPhase.INPUT, feedback = null)
        }
        if (!value) {
            meetingText?.leave()
            planning?.cancelRoomManagementRefresh()
        }
        if (!value) {
            retireRemoteShares()
            // The microphone keeps running in the background only when canKeepBackgroundMicrophone
            // allows it.
            if (!canKeepBackgroundMicrophone()) stopMicrophone()
        } else {
            // A room whose lease lapsed while in the background is ended or recovered before
            // anything else.
            if (media != null && (!alive() || now() >= expires)) {
                localLeaseLapsed()
                return
            }
            if (value && media != null && lifecycleId != null) {
                wakeRenewal()
                requestMeetingLifecycle(true)
                return
            }
            // A guest's automatic join paused at PREJOIN continues on return.
            if (isGuestMeeting && automaticJoin && snapshot.phase == MeetingPhase.PREJOIN && !lifecycleBusy) join()
        }
    }

    fun pauseMicrophone() {
        if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED && !canKeepBackgroundMicrophone()) {
            stopMicrophone()
        }
    }

    fun leave() {
        clearLifecycle()
        requestExit()
    }

    // authorizedMedia may itself start lapse handling, and a throwing availability check counts as
    // false.
    private fun canKeepBackgroundMicrophone(): Boolean =
        snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED &&
            mayMic &&
            authorizedMedia() &&
            try {
                backgroundMicrophoneAvailable()
            } catch (_: Exception) {
                false
            }

    // Always cancels timers, renewal and the grant, even with no media. The stop sequence runs
    // once per media: microphone, then sharing, then exit, with the flags skipping steps the
    // caller already attempted.
    private fun requestExit(
        microphoneAlreadyAttempted: Boolean = false,
        shareAlreadyAttempted: Boolean = false,
        keepLeaseRecovery: Boolean = false,
    ) {
        if (!keepLeaseRecovery) leaseLapseRecovery = null
        meetingText?.leave()
        invalidateGrant()
        cancelJoinDeadline()
        cancelShareDeadline()
        cancelExpiry()
        closeRoomMembersPanel()
        cancelRenewal()
        microphoneId++
        shareId++
        screenShare.retire()
        // Without media only the cancellation above applies.
        val sdk = media ?: return
        // A second request during an exit does nothing more.
        if (exitRequested) return
        exitRequested = true
        localMediaCleanup = "PENDING"
        snapshot = snapshot.copy(
            phase = MeetingPhase.EXITING,
        )
        retireRemoteShares()
        remoteView = null
        // Each stop step may replace the media instance, so it is checked again after every call.
        if (media !== sdk) return
        // Each step records an unknown outcome instead of throwing, so the later steps still run.
        if (!microphoneAlreadyAttempted) {
            snapshot = snapshot.copy(microphone = MicrophoneState.STOPPING)
            try {
                sdk.stopMicrophone()
                if (media === sdk) snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
            } catch (_: Exception) {
                if (media === sdk) {
                    snapshot = snapshot.copy(microphone = MicrophoneState.STOP_UNKNOWN)
                }
            }
        }
        if (media !== sdk) return
        if (!shareAlreadyAttempted) {
            snapshot = snapshot.copy(share = ShareState.STOPPING)
            try {
                sdk.stopSharing()
            } catch (_: Exception) {
                if (media === sdk) snapshot = snapshot.copy(share = ShareState.STOP_UNKNOWN)
            }
        }
        if (media !== sdk) return
        // A failed exit leaves CLEANUP_BLOCKED, which refuses new joins, lookups and creation
        // until the media reports exited.
        try {
            sdk.exit()
        } catch (_: Exception) {
            if (media === sdk) snapshot = snapshot.copy(phase = MeetingPhase.CLEANUP_BLOCKED)
        }
    }

    // Unwinds one layer at a time: the planning form or plan list, then the creation page, then a
    // running room, then the join flow back to HOME, and finally hides the screen.
    fun back() {
        cancelLookupPreparation()
        leaseLapseRecovery = null
        automaticJoin = false
        clearLifecycle()
        // Closing a planning page keeps the meeting screen open at HOME.
        if (planningSnapshot.formVisible || planningSnapshot.plansLoading) {
            planning?.hide()
            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
            return
        }
        planning?.hide()
        if (creationSnapshot.visible) {
            creator?.hide()
            snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        } else if (media != null) {
            leave()
        } else if (snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) {
            visible = false
        } else {
            invalidateGrant()
            if (snapshot.phase == MeetingPhase.HOME) {
                visible = false
            } else {
                snapshot = snapshot.copy(
                    phase = MeetingPhase.HOME,
                    title = "",
                )
            }
        }
    }

    // Detaches every session-bound part and leaves any room. The generation bump makes all pending
    // callbacks stale; the snapshot keeps its exit information but loses the meeting and
    // principal.
    fun suspendAuthenticatedSession() {
        leaseLapseRecovery = null
        leaseLapseRecoveryUsed = false
        automaticJoin = false
        waitingRoomLocator = null
        clearLifecycle()
        invitationSelection = null
        creator?.detach()
        planning?.detach()
        generation++
        session = null
        visible = false
        invalidateGrant()
        leave()
        snapshot = snapshot.copy(
            meetingId = "",
            title = "",
            principalId = null,
        )
    }

    // Cancels the lookup preparation, makes pending lookups stale and releases the held grant.
    private fun invalidateGrant() {
        cancelLookupPreparation()
        lookupId++
        grant?.discard()
        grant = null
    }

    // closed is set only after teardown, so the exit sequence still runs against the live state.
    override fun onCleared() {
        suspendAuthenticatedSession()
        closed = true
    }

    // Every timer in this class is posted on this main-looper handler.
    private val expiryHandler = Handler(Looper.getMainLooper())

    // MAX_LEASE_RECOVERY_ATTEMPTS limits recover calls per uncertain renewal; the messages are
    // compared by value to clear only the notice they set.
    private companion object {
        const val REMOTE_SHARE_RECOVERY_TIMEOUT_MS = 12_000L
        const val LEASE_RECHECK_MESSAGE = "正在重新核验会议状态与入会资格…"
        const val LEASE_RECOVERY_RETRY_DELAY_MS = 1000L
        const val LIFECYCLE_RETRY_MESSAGE = "网络暂不可用，正在恢复会议连接。"
        const val MAX_LEASE_RECOVERY_ATTEMPTS = 2
        const val RENEWAL_RETRY_MESSAGE = "会议授权续期暂未确认；若未恢复，到期后需重新加入。"
    }
}
