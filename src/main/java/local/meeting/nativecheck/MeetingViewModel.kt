package local.meeting.nativecheck

import android.Manifest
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

internal class MeetingViewModel(
    private val provider: MeetingProvider = UnconfiguredMeetingProvider,
    private val mediaFactory: () -> MeetingMedia = { error("No media factory configured") },
    private val now: () -> Long = System::currentTimeMillis,
    private val dispatch: (() -> Unit) -> Unit = { task ->
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) task() else Handler(android.os.Looper.getMainLooper()).post(task)
    },
    creationTransport: MeetingCreationTransport? = null,
    private val lifecycleTransport: MeetingLifecycleTransport = HttpMeetingLifecycleTransport(),
    planningTransport: MeetingPlanningTransport? = null,
    private val backgroundMicrophoneAvailable: () -> Boolean = { MeetingBackgroundMicrophoneService.hasRequiredManifestPermissions() },
    private val mediaFactoryForGrant: ((MeetingGrant) -> MeetingMedia)? = null,
    private val microphonePermissionGranted: () -> Boolean = {
        ContextCompat.checkSelfPermission(Application.requireInstance(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    },
    ) : ViewModel() {
    private var activeLease: MeetingLease? = null
    private var automaticJoin = false
    private var backgroundLifecycleRequest: Long? = null
    private var closed = false
    private var exitRequested = false
    private var expires = 0L
    private var expiryTask: Runnable? = null
    private var generation = 0L
    private var grant: MeetingGrant? = null
    private var grantedMic = false
    private var grantedShare = false
    private var joinDeadline: Runnable? = null
    private var leaseLapseRecovery: LeaseLapseRecovery? = null
    private var leaseLapseRecoveryUsed = false
    private var lifecycleId: String? = null
    private var lifecyclePollTask: Runnable? = null
    private var lifecycleRequest = 0L
    private var localMediaSdkAppId = 0
    private var lookupId = 0L
    private var lookupPreparation: MeetingLookupPreparation? = null
    private var mayMic = false
    private var mayShare = false
    private var media: MeetingMedia? = null
    private var mediaId = 0L
    private var meetingText: MeetingTextViewModel? = null
    private var microphoneId = 0L
    private var pendingReplacement: MeetingGrant? = null
    private var recoveryAttempts = 0
    private var recoveryDispatchFence: AtomicBoolean? = null
    private var recoveryRosterAfter = 0L
    private var remoteChoice: RemoteChoice? = null
    private var remoteEpoch = 0L
    private var remoteObserving = false
    private var remoteView: View? = null
    private var renewalPending = false
    private var renewalRequest = 0L
    private var renewalRetryCount = 0
    private var renewalTask: Runnable? = null
    private var renewalUncertain = false
    private var roomMembersPanelId: String? = null
    private var shareDeadline: Runnable? = null
    private var shareId = 0L

    // Null when no planning transport is given; planningSnapshot then returns an empty snapshot.
    val planning = planningTransport?.let {
        MeetingPlanning(it, dispatch, now, ::currentSession) { controls ->
            if (controls.meetingId == snapshot.meetingId && controls.principalId == session?.principalId) {
                // singleOrNull treats a missing or duplicated self entry as revoked, so the
                // microphone is stopped.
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
    var localMediaCleanup by mutableStateOf<String?>(null)
        private set
    var lifecycleState by mutableStateOf<MeetingLifecycleState?>(null)
        private set
    var lifecycleBusy by mutableStateOf(false)
        private set
    var lifecycleMessage by mutableStateOf<String?>("")
        private set
    var waitingRoomLocator by mutableStateOf<String?>(null)
        private set
    val planningSnapshot: MeetingPlanningSnapshot
        get() = planning?.snapshot ?: MeetingPlanningSnapshot()

    fun openPlans() {
        // Plans cannot replace the screen while media is attached or cleanup is pending.
        if (!alive() || media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) return
        creator?.hide(); invalidateGrant(); snapshot = snapshot.copy(phase = MeetingPhase.HOME)
        planning?.loadPlans()
    }

    fun selectPlan(id: String) { if (!alive() || media != null) return; openJoin(); edit(id); lookup() }

    fun bindMeetingText(text: MeetingTextViewModel) {
        meetingText = text
        // Text is usable only while foregrounded, alive and in the room; both lambdas are read at
        // call time.
        text.bindContext({ foreground && alive() && snapshot.phase == MeetingPhase.ROOM }, { lifecycleState })
    }

    // Null without a creation transport, so creator calls are skipped.
    private val creator = creationTransport?.let { MeetingCreation(it, dispatch) }

    private var localMediaRoomId = 0
    private var localMediaUserId = ""
    private val remoteIdentityBindings = mutableMapOf<String, String>()
    private var remoteWatchEpoch = 0L
    var remoteShares by mutableStateOf(RemoteShareSnapshot())
        private set
    var roomBlockedParticipantIds by mutableStateOf(emptySet<String>())
        private set
    private val mutedRoomMedia = mutableMapOf<String, String>()
    private val announcedRemoteOffers = LinkedHashSet<String>()
    private var remoteRecoveryTask: Runnable? = null
    private var remoteConnected = true

    var snapshot by mutableStateOf(MeetingSnapshot(simulated = provider.simulated))
        private set
    var visible by mutableStateOf(false)
        private set
    private val screenShare = ScreenShareSession()
    private var session: LocalRequestSession? = null

    internal fun resumeWaitingRoom() {
        // No-op when there is no remembered waiting-room locator.
        val locator = waitingRoomLocator ?: return
        show()
        openJoin()
        edit(locator)
        lookupAndJoin()
    }
    private var foreground = true
    private var accountSafetyAllowsMeeting: (MeetingLifecycleState) -> Boolean = { true }
    private var invitationCreatedSeen: String? = null
    private var invitationSelection: Pair<String, String>? = null

    fun invitationMeeting(): Pair<String, String>? {
        if (!alive()) return null
        val created = creationSnapshot
        // Selection changes only when a new created locator appears; repeated calls return the
        // same pair. checkNotNull throws if a CREATED result has no title.
        if (created.phase == MeetingCreationPhase.CREATED && created.locator != null && created.locator != invitationCreatedSeen) {
            invitationCreatedSeen = created.locator
            invitationSelection = created.locator to checkNotNull(created.title)
        }
        return invitationSelection
    }

    fun prepareInvitation(locator: String) = prepareInvitation(locator, joinAfter = false)

    fun prepareInvitationAndJoin(locator: String) = prepareInvitation(locator, joinAfter = true)

    private fun prepareInvitation(locator: String, joinAfter: Boolean) {
        val active = session ?: return
        if (!alive() || !LocalMeetingInvitationsClient.validId(locator) || lifecycleBusy) return
        // An invitation is not verified while media is live or cleanup is blocked; exit is
        // requested and the user must retry after it resolves.
        if (media != null || snapshot.phase == MeetingPhase.CLEANUP_BLOCKED) {
            requestExit()
            lifecycleMessage = "请等待原会议退出结果，再重新核验邀请。"
            return
        }
        // With planning configured the lifecycle precheck is skipped and the join screen does its
        // own lookup.
        if (planning != null) { openJoin(); edit(locator); if (joinAfter) lookupAndJoin() else lookup(); return }
        // Previous text, lifecycle and grant are cleared before the check so a rejected invitation
        // leaves no stale room state.
        meetingText?.leave(); clearLifecycle(); invalidateGrant(); snapshot = snapshot.copy(phase = MeetingPhase.HOME, microphone = MicrophoneState.OFF)
        visible = true
        val before = generation
        // Bumping the counter makes any earlier in-flight lifecycle answer stale.
        val requestId = ++lifecycleRequest
        lifecycleBusy = true
        val onState: (MeetingLifecycleState?) -> Unit = { state ->
            dispatch {
                // Drops the answer if a newer lifecycle request started, the generation moved, the
                // session was replaced (identity, not equality), or the model is no longer alive.
                if (requestId != lifecycleRequest || before != generation || active !== session || !alive()) return@dispatch
                lifecycleBusy = false
                val selfLifecycle = state?.members?.singleOrNull { it.principalId == active.principalId }
                // Rejects unless the meeting is ACTIVE, matches the locator, and has exactly one
                // ACTIVE self member whose role equals the state's role. && binds tighter than ||,
                // so the expiry test applies only when businessExpiry is not "NONE": then
                // mediaConfigured with expiresAtMillis 0 rejects, as does now() at or past a
                // positive expiry.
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
        // A throwing transport is routed through onState(null), so lifecycleBusy is still cleared
        // and the retry message shown on the dispatch path.
        try {
            lifecycleTransport.state(active, locator, onState)
        } catch (_: Exception) { onState(null) }
    }

    private val expiryHandler = Handler(Looper.getMainLooper())

    private companion object {
        const val LEASE_RECHECK_MESSAGE = "正在重新核验会议状态与入会资格…"
        const val LEASE_RECOVERY_RETRY_DELAY_MS = 1000L
        const val LIFECYCLE_RETRY_MESSAGE = "网络暂不可用，正在恢复会议连接。"
        const val MAX_LEASE_RECOVERY_ATTEMPTS = 2
        const val RENEWAL_RETRY_MESSAGE = "会议授权续期暂未确认；若未恢复，到期后需重新加入。"
    }
}
