/*
 * Keeps the state of a meeting planning screen and runs its create, list, manage, control and
 * admission requests against a transport. Most actions first check the attached session and the
 * busy flag. They then bump a counter, mark the snapshot busy and call the transport with a reply
 * handler that runs once, through dispatch, and only while the session and counters are unchanged.
 * A creation stays in pending until the server answers definitely, so an unclear outcome is
 * checked again through reconcile rather than sent twice. Replies count only when their principal
 * and meeting match the request, and mutation replies also need a higher revision; attach must
 * come before any action.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every reply body is handed to dispatch to run; now feeds the future-start check,
 * prepareImmediate runs before an immediate meeting is posted, and policy receives each controls
 * state that is accepted.
 */
class MeetingPlanning(
    private val transport: MeetingPlanningTransport,
    private val dispatch: ((() -> Unit) -> Unit),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val prepareImmediate: (LocalRequestSession) -> Unit = {},
    private val policy: (MeetingControls) -> Unit = {},
) {
    // Compared by identity in live, so a reply captured for a replaced session object is dropped
    // even when the principal is the same.
    private var session: LocalRequestSession? = null
    // Creation whose outcome is not yet known; detach does not clear it, so re-attaching the same
    // principal shows UNKNOWN and allows reconcile.
    private var pending: MeetingPlanOperation? = null
    // Only detach increments this, which invalidates every reply wrapped before it.
    private var generation = 0L
    // Token of the newest foreground operation; each new operation, hide and detach increments it,
    // so only the latest reply is applied.
    private var request = 0L
    // Kept apart from request so an admission check can run alongside a busy operation without
    // cancelling it.
    private var admissionRequest = 0L
    // Join action for an immediate meeting, run once with the new meeting id after a confirmed
    // creation.
    private var joinCreated: ((String) -> Unit)? = null
    // Token of the in-flight background room read; cleared to abandon it.
    private var roomRead: Any? = null
    var snapshot by mutableStateOf(MeetingPlanningSnapshot(true))
        private set
    internal var formKind by mutableStateOf(MeetingPlanFormKind.CUSTOM)
        private set

    internal fun chooseForm(kind: MeetingPlanFormKind) {
        if (snapshot.formVisible && !snapshot.busy) formKind = kind
    }

    // A null session or an owner that is no longer the attached object fails here before the
    // usability check is made.
    private fun live(s: LocalRequestSession? = session) = s != null && s === session && LocalContactsClient(s).isUsable()

    // Detaching first invalidates replies for the previous session. A held operation of the same
    // principal gives UNKNOWN, and one of another principal gives FOREIGN, which blocks submit
    // because submit needs INPUT.
    fun attach(s: LocalRequestSession) {
        detach()
        session = s
        val held = pending
        snapshot = MeetingPlanningSnapshot(
            true,
            createPhase = when {
                held == null -> "INPUT"
                held.principalId == s.principalId -> "UNKNOWN"
                else -> "FOREIGN"
            },
        )
    }

    // Bumping all three counters makes every outstanding reply fail its currency check, while
    // pending survives for a later reconcile.
    fun detach() {
        cancelRoomManagementRefresh()
        generation++
        request++
        admissionRequest++
        joinCreated = null
        session = null
        snapshot = MeetingPlanningSnapshot(true)
    }

    // The create phase is derived from pending just as in attach, and the last created result and
    // message are cleared.
    fun openForm() {
        if (!live() || snapshot.busy) return
        formKind = MeetingPlanFormKind.CUSTOM
        snapshot = snapshot.copy(
            formVisible = true,
            plansLoading = false,
            createPhase = pending?.let { if (it.principalId == session?.principalId) "UNKNOWN" else "FOREIGN" } ?: "INPUT",
            created = null,
            message = "",
        )
    }

    // Incrementing request drops the reply of any in-flight operation, so busy is cleared here
    // because that reply will never clear it; hiding during SUBMITTING leaves the phase at
    // UNKNOWN.
    fun hide() {
        cancelRoomManagementRefresh()
        request++
        joinCreated = null
        invalidateAdmission()
        snapshot = snapshot.copy(
            formVisible = false,
            plansLoading = false,
            busy = false,
            createPhase = if (pending != null) "UNKNOWN" else snapshot.createPhase,
            management = null,
            controls = null,
            controlsVerified = false,
            message = "",
        )
    }

    // A new admission token drops any check still in flight.
    fun invalidateAdmission() {
        admissionRequest++
        snapshot = snapshot.copy(admission = null, admissionBusy = false)
    }

    // Wraps a transport reply so it runs at most once, on the dispatcher, and only while the request is still current.
    private fun <T> callback(owner: LocalRequestSession, token: Long, consume: (T) -> Unit): ((T) -> Unit) {
        // The generation is captured when the handler is built, while the token comes from the
        // caller, who has just incremented request.
        val captured = generation
        val completed = AtomicBoolean(false)
        return {
            // The flag makes a second call a no-op, for example a transport reply that arrives
            // after a thrown exception already reported Unavailable.
            if (completed.compareAndSet(false, true)) dispatch {
                if (captured == generation && token == request && live(owner)) {
                    // Busy is cleared before consume runs so that a follow-up inside consume, such
                    // as refreshControls, passes its not-busy guard.
                    snapshot = snapshot.copy(busy = false)
                    consume(it)
                }
            }
        }
    }

    // Start 0 marks an immediate meeting, which is what allows onJoin to be kept; the form must
    // still be visible and in INPUT.
    fun quickStart(onJoin: (String) -> Unit) = submit("即时会议", emptyList(), 0L, 0L, false, onJoin)

    fun submit(title: String, peers: List<String>, start: Long, end: Long, waiting: Boolean, onJoin: ((String) -> Unit)? = null) {
        val owner = session ?: return
        // A held operation or any phase other than INPUT blocks a new creation, so an unresolved
        // attempt cannot be duplicated.
        if (!live() || snapshot.busy || pending != null || !snapshot.formVisible || snapshot.createPhase != "INPUT") return
        // Sorting makes the same contacts in any order yield the same list, and the random id
        // gives each attempt its own identity.
        val operation = MeetingPlanOperation(
            owner.principalId,
            UUID.randomUUID().toString(),
            title,
            peers.sorted(),
            start,
            end,
            waiting,
        )
        // Start 0 skips the clock check; a start of now minus one millisecond is rejected with a
        // message and nothing is sent.
        if (!operation.valid() || start != 0L && start < now()) {
            snapshot = snapshot.copy(message = "请填写有效主题、联系人和未来的开始/结束时间。")
            return
        }
        // Pending is set before sending, so a reply lost to hide or detach leaves the attempt for
        // reconcile.
        pending = operation
        joinCreated = if (start == 0L) onJoin else null
        performCreation(owner, operation, true)
    }

    // Asks for a receipt of the held operation instead of creating it again, and only for the
    // principal that made it.
    fun reconcile() {
        val owner = session ?: return
        val held = pending ?: return
        if (live() && !snapshot.busy && held.principalId == owner.principalId) performCreation(owner, held, false)
    }

    private fun performCreation(s: LocalRequestSession, op: MeetingPlanOperation, post: Boolean) {
        val token = ++request
        snapshot = snapshot.copy(busy = true, createPhase = if (post) "SUBMITTING" else "UNKNOWN", message = "")
        // A failure in preparation is swallowed so the creation request is still sent.
        if (post && op.startTime == 0L && joinCreated != null) runCatching { prepareImmediate(s) }
        val done = callback<MeetingPlanResult>(s, token) { result ->
            val ok = (result as? MeetingPlanResult.Planned)
                ?.takeIf { it.operation == op && MeetingPlanningClient.id(it.meetingId) }
            // A Planned reply counts only if it echoes this exact operation and its meeting id
            // passes MeetingPlanningClient.id.
            if (ok != null) {
                pending = null
                snapshot = snapshot.copy(
                    createPhase = "CREATED",
                    created = ok,
                    message = "会议已保存；加入前仍需核验当前准入状态。",
                )
                // The join action is cleared before it is invoked, so it can run only once.
                val join = joinCreated
                joinCreated = null
                join?.invoke(ok.meetingId)
            } else if (result is MeetingPlanResult.NotPlanned && result.operation == op) {
                pending = null
                joinCreated = null
                snapshot = snapshot.copy(createPhase = "INPUT", message = "本次未创建会议。请检查联系人关系后重新保存。")
            } else if (post && result is MeetingPlanResult.Invalid && result.operation == op) {
                pending = null
                joinCreated = null
                snapshot = snapshot.copy(createPhase = "INPUT", message = "服务器未接受本次参数。请检查时间与本机时钟后重新保存。")
            } else {
                snapshot = snapshot.copy(
                    createPhase = "UNKNOWN",
                    message = "创建结果尚未确认。请核实原操作；未查询到记录不代表未创建。",
                )
            }
        }
        try {
            if (post) transport.create(s, op, done) else transport.receipt(s, op, done)
        } catch (_: Exception) {
            // A synchronous throw goes through the same handler, so busy is cleared and the phase
            // becomes UNKNOWN.
            done(MeetingPlanResult.Unavailable)
        }
    }

    // An empty cursor means there is no further page, so loading more stops there.
    fun loadPlans(more: Boolean = false) {
        val owner = session ?: return
        if (!live() || snapshot.busy || more && snapshot.cursor.isEmpty()) return
        val previous = if (more) snapshot.cursor else ""
        val token = ++request
        // Listing hides the form and drops any management detail and controls shown before.
        snapshot = snapshot.copy(formVisible = false, plansLoading = true, busy = true, management = null, controls = null, controlsVerified = false, message = "")
        val done = callback<MeetingPlanPage?>(owner, token) { page ->
            if (page == null) {
                snapshot = snapshot.copy(message = "预约列表未能核实，请重新刷新。")
            } else {
                val previousRows = if (more) snapshot.rows else emptyList()
                val rows = previousRows + page.rows
                // A repeated meeting id means the list shifted between pages: page one holding a
                // and b and page two holding b and c gives four rows but three ids, so rows stay
                // as they were and the cursor is cleared.
                if (rows.map { it.meetingId }.distinct().size != rows.size) {
                    snapshot = snapshot.copy(cursor = "", message = "列表发生变化，请从头刷新。")
                } else {
                    snapshot = snapshot.copy(rows = rows, cursor = page.nextCursor)
                }
            }
        }
        try {
            transport.plans(owner, previous, done)
        } catch (_: Exception) {
            done(null)
        }
    }

    // Dropping the token makes both pending replies of the background read fail isCurrentRoomRead.
    internal fun cancelRoomManagementRefresh() {
        roomRead = null
    }

    private fun isCurrentRoomRead(owner: Any, token: Long, s: LocalRequestSession) = roomRead === owner && request == token && live(s)
    private fun finishRoomRead(owner: Any) {
        if (roomRead === owner) roomRead = null
    }

    // The background read sets no busy flag and does not bump request; it only reads it, so any
    // foreground operation started meanwhile invalidates it. The token allows one read at a time.
    internal fun refreshRoomManagement(id: String) {
        val owner = session ?: return
        if (!live(owner) || snapshot.busy || roomRead != null || !MeetingPlanningClient.id(id)) return
        val read = Any()
        roomRead = read
        val token = request
        val completed = AtomicBoolean(false)
        val done: (MeetingManagement?) -> Unit = { management ->
            if (completed.compareAndSet(false, true)) dispatch {
                if (!isCurrentRoomRead(read, token, owner)) {
                    // A stale reply releases the token only if it is still this read's token.
                    finishRoomRead(read)
                } else if (management == null || management.principalId != owner.principalId || management.meetingId != id) {
                    snapshot = snapshot.copy(
                        mutationUnconfirmed = true,
                        message = "会议管理状态未能核实。",
                        controlsVerified = false,
                    )
                    finishRoomRead(read)
                } else {
                    // Controls are kept only for the same meeting and principal, so controls of
                    // another meeting are never shown beside this one.
                    val sameMeeting = snapshot.management?.principalId == owner.principalId && snapshot.management?.meetingId == id
                    snapshot = snapshot.copy(
                        management = management,
                        controls = if (sameMeeting) snapshot.controls else null,
                        mutationUnconfirmed = false,
                        message = if (snapshot.mutationUnconfirmed) "" else snapshot.message,
                        controlsVerified = sameMeeting && snapshot.controlsVerified,
                    )
                    // The controls read is chained after management, and the token stays held
                    // until that reply arrives.
                    val controlsCompleted = AtomicBoolean(false)
                    val controlsDone: (MeetingControls?) -> Unit = { controls ->
                        if (controlsCompleted.compareAndSet(false, true)) dispatch {
                            if (isCurrentRoomRead(read, token, owner)) {
                                if (controls == null || controls.principalId != owner.principalId || controls.meetingId != id) {
                                    snapshot = snapshot.copy(message = "发言与举手状态未能核实，请刷新后再操作。", controlsVerified = false)
                                } else {
                                    // Only the unverified-controls message is cleared, leaving any
                                    // other message in place.
                                    if (!snapshot.controlsVerified && snapshot.message == "发言与举手状态未能核实，请刷新后再操作。") snapshot = snapshot.copy(message = "")
                                    snapshot = snapshot.copy(controls = controls, controlsVerified = true)
                                    policy(controls)
                                }
                            }
                            finishRoomRead(read)
                        }
                    }
                    try {
                        transport.controls(owner, id, controlsDone)
                    } catch (_: Exception) {
                        controlsDone(null)
                    }
                }
            }
        }
        try {
            transport.management(owner, id, done)
        } catch (_: Exception) {
            done(null)
        }
    }

    // Existing detail is kept for the same meeting while refreshing, so the screen does not blank.
    // A confirmed reply clears mutationUnconfirmed and chains refreshControls.
    fun refreshManagement(id: String) {
        val owner = session ?: return
        if (!live() || snapshot.busy || !MeetingPlanningClient.id(id)) return
        val retainDetail = snapshot.management?.principalId == owner.principalId && snapshot.management?.meetingId == id
        val token = ++request
        snapshot = snapshot.copy(
            busy = true,
            management = if (retainDetail) snapshot.management else null,
            controls = if (retainDetail) snapshot.controls else null,
            message = "",
            controlsVerified = false,
        )
        val done = callback<MeetingManagement?>(owner, token) { management ->
            if (management == null || management.principalId != owner.principalId || management.meetingId != id) {
                snapshot = snapshot.copy(mutationUnconfirmed = true, message = "会议管理状态未能核实。")
            } else {
                snapshot = snapshot.copy(management = management, mutationUnconfirmed = false)
                refreshControls(id)
            }
        }
        try {
            transport.management(owner, id, done)
        } catch (_: Exception) {
            done(null)
        }
    }

    // Called from a reply handler after callback has cleared busy, which lets this guard pass.
    private fun refreshControls(id: String) {
        val owner = session ?: return
        if (!live() || snapshot.busy) return
        val token = ++request
        snapshot = snapshot.copy(busy = true, controlsVerified = false)
        val done = callback<MeetingControls?>(owner, token) { controls ->
            if (controls == null || controls.principalId != owner.principalId || controls.meetingId != id) {
                snapshot = snapshot.copy(message = "发言与举手状态未能核实，请刷新后再操作。", controlsVerified = false)
            } else {
                snapshot = snapshot.copy(controls = controls, controlsVerified = true)
                policy(controls)
            }
        }
        try {
            transport.controls(owner, id, done)
        } catch (_: Exception) {
            done(null)
        }
    }

    // Role and admission checks are made locally from the last management state, and a disallowed
    // action returns without a message.
    fun manage(action: String, target: String = "") {
        val owner = session ?: return
        val management = snapshot.management ?: return
        if (!live() || snapshot.busy || snapshot.mutationUnconfirmed || management.principalId != owner.principalId) return
        // The caller must appear exactly once among the members, or nothing is sent.
        val actor = management.members.singleOrNull { it.principalId == owner.principalId } ?: return
        val chosen = management.members.singleOrNull { it.principalId == target }
        val allowed = when (action) {
            "ADMIT", "REJECT" -> actor.role in setOf("HOST", "COHOST") && chosen?.role == "MEMBER" && chosen.admission == "WAITING"
            "SET_COHOST" -> actor.role == "HOST" && chosen?.role == "MEMBER" && chosen.admission == "ADMITTED"
            "REVOKE_COHOST" -> actor.role == "HOST" && chosen?.role == "COHOST"
            "TRANSFER_HOST" -> actor.role == "HOST" && chosen != null && chosen.principalId != owner.principalId && chosen.admission == "ADMITTED"
            "CANCEL" -> actor.role == "HOST" && target.isEmpty()
            else -> false
        }
        if (!allowed || management.status !in setOf("ACTIVE", "SCHEDULED")) return
        val token = ++request
        snapshot = snapshot.copy(busy = true)
        val done = callback<MeetingManagement?>(owner, token) { result ->
            if (result == null || result.principalId != owner.principalId || result.meetingId != management.meetingId || result.revision <= management.revision) {
                snapshot = snapshot.copy(mutationUnconfirmed = true, message = "操作结果未确认，请刷新状态后再操作。")
            } else {
                snapshot = snapshot.copy(management = result, message = "会议状态已更新。")
                refreshControls(result.meetingId)
            }
        }
        try {
            transport.manage(owner, management, action, target, done)
        } catch (_: Exception) {
            done(null)
        }
    }

    // Control also needs verified controls and an ACTIVE meeting, because its reply is judged
    // against the held controls revision.
    fun control(action: String, target: String = "") {
        val owner = session ?: return
        val controls = snapshot.controls ?: return
        val management = snapshot.management ?: return
        if (!live() || snapshot.busy || snapshot.mutationUnconfirmed || !snapshot.controlsVerified || controls.principalId != owner.principalId || management.status != "ACTIVE") return
        val actor = management.members.singleOrNull { it.principalId == owner.principalId } ?: return
        val chosen = management.members.singleOrNull { it.principalId == target }
        val allowed = when (action) {
            "RAISE_HAND", "LOWER_HAND" -> target.isEmpty()
            "MUTE_ALL" -> actor.role in setOf("HOST", "COHOST") && target.isEmpty()
            "DENY_MICROPHONE", "ALLOW_MICROPHONE" -> actor.role in setOf("HOST", "COHOST") && chosen?.role == "MEMBER" && chosen.admission == "ADMITTED"
            "LOCK", "UNLOCK" -> actor.role == "HOST" && target.isEmpty()
            else -> false
        }
        if (!allowed) return
        val token = ++request
        snapshot = snapshot.copy(busy = true)
        val done = callback<MeetingControls?>(owner, token) { result ->
            if (result == null || result.principalId != owner.principalId || result.meetingId != controls.meetingId || result.revision <= controls.revision) {
                snapshot = snapshot.copy(mutationUnconfirmed = true, message = "控制结果未确认，请刷新状态后再操作。")
            } else {
                snapshot = snapshot.copy(controls = result, message = "控制权限已更新；允许发言不会自动开启麦克风。")
                policy(result)
            }
        }
        try {
            transport.control(owner, controls, action, target, done)
        } catch (_: Exception) {
            done(null)
        }
    }

    fun admission(id: String, complete: (MeetingAdmission?) -> Unit) {
        // A check that cannot start still answers, so the caller does not wait forever.
        val owner = session ?: return complete(null)
        if (!live() || snapshot.admissionBusy) return complete(null)
        // The generation is captured so that detach drops the reply, while hide drops it only
        // through invalidateAdmission.
        val activeGeneration = generation
        val token = ++admissionRequest
        val completed = AtomicBoolean(false)
        snapshot = snapshot.copy(admissionBusy = true, admission = null)
        val done: (MeetingAdmission?) -> Unit = { result ->
            if (completed.compareAndSet(false, true)) dispatch {
                if (activeGeneration == generation && token == admissionRequest && live(owner)) {
                    // A reply counts only for the requested meeting with one of the listed
                    // statuses; anything else is stored and passed on as null.
                    val accepted = result?.takeIf {
                        it.meetingId == id && it.status in setOf(
                            "ADMITTED",
                            "WAITING",
                            "REJECTED",
                            "NOT_STARTED",
                            "ENDED",
                            "NO_ACCESS",
                        )
                    }
                    snapshot = snapshot.copy(admissionBusy = false, admission = accepted)
                    complete(accepted)
                }
            }
        }
        try {
            transport.admission(owner, id, done)
        } catch (_: Exception) {
            done(null)
        }
    }
}
