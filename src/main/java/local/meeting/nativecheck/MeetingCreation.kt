/*
 * Runs a meeting-creation form as a state machine over one attached request session and at most
 * one pending operation, and exposes the result as a Compose-observable snapshot. Callers attach a
 * session, open the form and submit; reconcile re-checks an operation whose outcome is not yet
 * known. Transport callbacks pass through dispatch before any state changes. Every mutator ends in
 * publish, which hides everything when the session is unusable and reports FOREIGN when the
 * operation belongs to another principal.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class MeetingCreation(
    private val transport: MeetingCreationTransport,
    private val dispatch: ((() -> Unit) -> Unit),
) {
    private var session: LocalRequestSession? = null
    private var operation: LocalMeetingCreationOperation? = null
    private var busy = false
    private var visible = false
    private var terminal = false
    private var phase = MeetingCreationPhase.IDLE
    private var locator: String? = null
    /**
     * Incremented by every detach, and so by every attach; perform captures it so results arriving
     * after a detach are dropped.
     */
    private var generation = 0L

    val snapshot: MeetingCreationSnapshot
        get() = snapshotState.value

    /**
     * Held in Compose state so readers of snapshot recompose when publish replaces it; it starts
     * at IDLE rather than the DISABLED default.
     */
    private val snapshotState = mutableStateOf(
        MeetingCreationSnapshot(MeetingCreationPhase.IDLE)
    )

    private fun setSnapshot(value: MeetingCreationSnapshot) {
        snapshotState.value = value
    }

    /**
     * True only when the given session is still the attached one and a contacts client built on it
     * reports usable; any exception from that check counts as not live.
     */
    private fun live(requestSession: LocalRequestSession? = session): Boolean =
        try {
            requestSession != null &&
                session === requestSession &&
                LocalContactsClient(requestSession).isUsable()
        } catch (e: Exception) {
            false
        }

    private fun publish() {
        val usable = live()
        // Ownership holds when no operation exists or the operation's principal equals the
        // session's.
        val owner = usable &&
            (operation == null || operation?.principalId == session?.principalId)
        // An unusable session takes precedence, so a detached controller shows IDLE even while a
        // foreign operation is pending.
        val current = when {
            !usable -> MeetingCreationPhase.IDLE
            !owner -> MeetingCreationPhase.FOREIGN
            else -> phase
        }
        val currentOperation = operation
        // Result fields appear only to the owner after a terminal outcome; participantCount adds
        // one to the peers, so two peers give 3.
        setSnapshot(MeetingCreationSnapshot(
            phase = current,
            visible = usable && visible,
            busy = usable && busy,
            canSubmit = owner &&
                visible &&
                !busy &&
                currentOperation == null &&
                phase == MeetingCreationPhase.INPUT,
            canReconcile = owner &&
                visible &&
                !busy &&
                currentOperation != null &&
                !terminal,
            title = currentOperation?.title?.takeIf { owner && terminal },
            participantCount = currentOperation?.peers?.size
                ?.plus(1)
                ?.takeIf { owner && terminal },
            locator = locator?.takeIf { owner && terminal },
        ))
    }

    fun attach(requestSession: LocalRequestSession) {
        // Detaching first clears transient state and bumps the generation, so callbacks from the
        // previous session are discarded.
        detach()
        session = requestSession
        // A kept operation from the same principal becomes UNKNOWN and must be reconciled; one
        // from another principal is FOREIGN.
        phase = when {
            operation == null -> MeetingCreationPhase.IDLE
            operation?.principalId == requestSession.principalId -> MeetingCreationPhase.UNKNOWN
            else -> MeetingCreationPhase.FOREIGN
        }
        publish()
    }

    fun detach() {
        generation += 1L
        session = null
        busy = false
        visible = false
        locator = null
        // A finished operation is discarded, while an unfinished one is kept as UNKNOWN so a later
        // attach can reconcile it.
        if (terminal) {
            operation = null
            terminal = false
            phase = MeetingCreationPhase.IDLE
        } else if (operation != null) {
            phase = MeetingCreationPhase.UNKNOWN
        }
        publish()
    }

    fun open() {
        if (!live()) return
        // Reopening after a terminal result starts a fresh form; a pending operation reopens in
        // UNKNOWN or FOREIGN instead.
        if (terminal) {
            operation = null
            terminal = false
            locator = null
        }
        visible = true
        phase = when {
            operation == null -> MeetingCreationPhase.INPUT
            operation?.principalId == session?.principalId -> MeetingCreationPhase.UNKNOWN
            else -> MeetingCreationPhase.FOREIGN
        }
        publish()
    }

    fun hide() {
        visible = false
        publish()
    }

    fun submit(title: String, peers: List<String>) {
        val ownedSession = session ?: return
        // The snapshot gate requires INPUT phase, visibility, no request in flight and no existing
        // operation.
        if (!snapshot.canSubmit || !live(ownedSession)) return
        // Each submit gets a fresh random operation id; an operation failing isValid is rejected
        // without any state change.
        val next = LocalMeetingCreationOperation(
            principalId = ownedSession.principalId,
            operationId = UUID.randomUUID().toString(),
            title = title,
            peers = peers,
        ).takeIf(LocalMeetingCreationOperation::isValid) ?: return
        // The operation is recorded before the transport call, so an unanswered create can later
        // be reconciled with the same id.
        operation = next
        phase = MeetingCreationPhase.SUBMITTING
        perform(ownedSession, next, create = true)
    }

    fun reconcile() {
        val ownedSession = session ?: return
        val ownedOperation = operation ?: return
        if (!snapshot.canReconcile || !live(ownedSession)) return
        perform(ownedSession, ownedOperation, create = false)
    }

    private fun perform(
        owner: LocalRequestSession,
        op: LocalMeetingCreationOperation,
        create: Boolean,
    ) {
        val activeGeneration = generation
        busy = true
        publish()
        // Only the first result delivered for this request is handled.
        val delivered = AtomicBoolean(false)
        // complete may be called more than once; the atomic flag admits only one result, and all
        // state changes run inside dispatch.
        val complete = { result: LocalMeetingCreationResult ->
            if (delivered.compareAndSet(false, true)) dispatch {
                // Drop results for a detached session or a replaced operation.
                val current = generation == activeGeneration &&
                    live(owner) &&
                    operation === op &&
                    owner.principalId == op.principalId
                if (current) {
                    busy = false
                    // Every accepted result, including Unavailable or a mismatched one, leaves the
                    // phase UNKNOWN and the operation open for reconcile.
                    phase = MeetingCreationPhase.UNKNOWN
                    val terminalResult = result as?
                        LocalMeetingCreationResult.Terminal
                    // A terminal result counts only if it echoes the operation's principal, id,
                    // title and peers exactly.
                    if (
                        terminalResult != null &&
                        terminalResult.principalId == op.principalId &&
                        terminalResult.operationId == op.operationId &&
                        terminalResult.title == op.title &&
                        terminalResult.peers == op.peers
                    ) when {
                        // CREATED requires a meeting id of 1 to 128 letters, digits, underscores
                        // or hyphens that equals the locator.
                        terminalResult.created &&
                            terminalResult.meetingId.matches(
                                Regex("[A-Za-z0-9_-]{1,128}")
                            ) &&
                            terminalResult.locator == terminalResult.meetingId -> {
                            phase = MeetingCreationPhase.CREATED
                            terminal = true
                            locator = terminalResult.locator
                        }
                        // NOT_CREATED requires both id and locator to be empty; any other
                        // combination stays UNKNOWN.
                        !terminalResult.created &&
                            terminalResult.meetingId.isEmpty() &&
                            terminalResult.locator.isEmpty() -> {
                            phase = MeetingCreationPhase.NOT_CREATED
                            terminal = true
                        }
                    }
                    publish()
                }
            }
        }
        try {
            if (create) transport.create(owner, op, complete)
            else transport.reconcile(owner, op, complete)
        } catch (e: Exception) {
            // A throwing transport is reported like an Unavailable result, so busy is cleared
            // through the same path.
            complete(LocalMeetingCreationResult.Unavailable)
        }
    }
}
