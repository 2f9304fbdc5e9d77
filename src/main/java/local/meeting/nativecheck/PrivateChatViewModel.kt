/*
 * Drives a private chat with one peer from the main thread. It loads message pages, prepares and
 * sends one message under a durable guard, and hides plaintext once expiry bounds pass. A send
 * takes several hops: it reads the guard store, which must be empty, hashes the draft, and asks
 * the worker to prepare. On the main thread it then builds an Owner, persists its guard and reads
 * it back, and claims the ticket by sending. A SENT or EXPIRED proof releases the owner by
 * clearing the guard. Every worker result is posted back and dropped if `epoch`, `loadEpoch`, the
 * client or the owner changed meanwhile. `sweep` runs on nearly every entry and on a 250 ms tick.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors

/**
 * The clock supplies monotonic milliseconds for owner deadlines. What `guardStore.read` returns
 * here decides whether the model starts with a recovered owner, with history blocked, or clean.
 */
internal class PrivateChatViewModel(
    private val clock: ChatMonotonicClock = ChatMonotonicClock { SystemClock.elapsedRealtime() },
    private val guardStore: ChatGuardStore = MissingChatGuardStore,
) : ViewModel() {
    // Worker results and the tick are posted through this handler, so all fields below are read
    // and written only on the main looper.
    private val main = Handler(Looper.getMainLooper())
    // One thread runs prepare, send, receipt and load calls in submission order. Being a daemon,
    // it does not keep the process alive.
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-private-chat").apply { isDaemon = true }
    }
    private var client: LocalPrivateChatClient? = null
    private var session: LocalRequestSession? = null
    private var closed = false
    // Bumped on attach, new peer, cancel, back and suspend. A worker result whose captured value
    // differs is not applied.
    private var epoch = 0L
    // Each load takes a fresh value, so only the newest page request can land. `back` and
    // `clearPresentation` also bump it to drop pending pages.
    private var loadEpoch = 0L
    // Time observation of the last accepted page. `sweep` filters messages against it, and while
    // it is null every message is hidden.
    private var pageTime: ChatTimeObservation? = null
    // Set from `send` until the prepare reply arrives. Meanwhile editing, peer selection and
    // another send are refused.
    private var preparing: Preparation? = null
    // The ticket whose guard is, or may be, durable. While it is set no draft can be edited or
    // sent, and only its own peer can be reselected.
    private var owner: Owner? = null
    // Set only by `blockHistory` and never cleared in this class.
    private var storageBlocked = false
    // Set when persisting or clearing a guard fails, and cleared again by a successful `release`.
    private var storageFault = false
    private var historyFailure: ChatHistoryFailure? = null
    // True while a tick is queued, so `schedule` never posts two.
    private var ticking = false
    private var state by mutableStateOf(PrivateChatSnapshot())
    /**
     * Whether the chat surface is shown. A retained owner still runs the expiry tick while this is
     * false, and reselecting its peer shows the surface again.
     */
    var visible by mutableStateOf(false)
        private set

    init {
        // A read that throws is treated like Blocked.
        when (val read = try { guardStore.read() } catch (_: Exception) { ChatGuardRead.Blocked }) {
            ChatGuardRead.Empty -> Unit
            ChatGuardRead.NotVerified -> blockHistory(ChatHistoryFailure.NOT_VERIFIED)
            ChatGuardRead.Blocked -> blockHistory(ChatHistoryFailure.STORAGE_UNREADABLE)
            is ChatGuardRead.Original -> {
                // A recovered owner has no text and no deadline, so `execute` can never send it
                // again. Only `reconcile` can settle it through a receipt.
                owner = Owner(read.guard, read.guard.ticket, text = null, deadline = null, recovered = true)
                state = state.copy(
                    phase = PrivateChatPhase.UNKNOWN,
                    originalId = read.guard.ticket.operationId,
                    recoveredOriginal = true,
                )
            }
        }
    }
    // Clears `ticking` first so the `schedule` call at its end can queue the next tick. After
    // `close` the chain stops.
    private val tick = Runnable {
        ticking = false
        if (!closed) {
            sweep()
            schedule()
        }
    }

    // Sweeps first so expired plaintext is gone before the copy is handed out.
    val snapshot: PrivateChatSnapshot
        get() {
            onMain()
            sweep()
            return state.copy(canReloadRecords = canReloadRecords())
        }

    /** Hides history and the draft after the durable guard could not be read or verified. */
    private fun blockHistory(failure: ChatHistoryFailure) {
        storageBlocked = true
        historyFailure = failure
        state = state.copy(
            draft = "",
            messages = emptyList(),
            nextCursor = null,
            storageFailed = true,
            historyFailure = failure,
            recordsLoaded = false,
        )
    }

    val retainedTicket: ChatTicket?
        get() {
            onMain()
            sweep()
            return owner?.ticket
        }

    // With an owner retained, only a login whose service origin and principal match the guard is
    // accepted. For example, an owner from principal A rejects a login for B.
    fun canAttach(login: LocalRequestSession): Boolean {
        onMain()
        sweep()
        val candidate = LocalPrivateChatClient(login, clock)
        val retained = owner
        return !closed && candidate.isUsable() && (retained == null || retained.matches(candidate))
    }

    fun attachAuthenticated(login: LocalRequestSession) {
        onMain()
        // Throws IllegalStateException when attaching is refused, so callers should ask
        // `canAttach` first.
        check(canAttach(login))
        clearPresentation()
        session = login
        client = LocalPrivateChatClient(login, clock)
        // Invalidates replies still pending from a previous session.
        epoch += 1L
        state = PrivateChatSnapshot(
            principalId = login.principalId,
            peerId = owner?.ticket?.peerId,
            phase = if (owner == null) PrivateChatPhase.READY else PrivateChatPhase.UNKNOWN,
            busy = owner?.inFlight == true,
            originalId = owner?.ticket?.operationId,
            recoveredOriginal = owner?.recovered == true,
            storageFailed = storageBlocked || storageFault,
            historyFailure = historyFailure,
        )
        // A retained owner, or a blocked store other than an unverified marker, keeps the surface
        // open. An unverified marker stays hidden until a peer is selected.
        visible = owner != null ||
            (storageBlocked && historyFailure != ChatHistoryFailure.NOT_VERIFIED)
        // A recovered owner is not reloaded here. `canReloadRecords` would refuse anyway until a
        // proof supplies its deadline.
        if (visible && owner?.recovered != true && !storageBlocked) {
            reload()
        }
        schedule()
    }

    fun selectPeer(peer: String): Boolean {
        onMain()
        sweep()
        val authenticated = client ?: return false
        // The peer must be 1 to 128 letters, digits, underscores or hyphens, and not the caller.
        // "bob-1" passes; "bob.1" and an empty string fail.
        if (
            closed ||
            !authenticated.isUsable() ||
            preparing != null ||
            !peer.matches(Regex("[A-Za-z0-9_-]{1,128}")) ||
            peer == authenticated.principalId
        ) {
            return false
        }
        if (storageBlocked) {
            // An unverified marker may still show the surface, but no peer is selected.
            if (historyFailure == ChatHistoryFailure.NOT_VERIFIED) visible = true
            return false
        }
        // Reselecting the retained owner's peer keeps the current state and only reloads, with no
        // reset.
        owner?.let { active ->
            if (active.ticket.peerId != peer || !active.matches(authenticated)) return false
            visible = true
            reload()
            schedule()
            return true
        }
        // A fresh peer gets a new snapshot and a new epoch, which discards the old peer's pending
        // replies.
        clearPresentation()
        epoch += 1L
        state = PrivateChatSnapshot(principalId = authenticated.principalId, peerId = peer)
        visible = true
        reload()
        schedule()
        return true
    }

    fun editDraft(text: String) {
        onMain()
        sweep()
        if (
            closed ||
            storageBlocked ||
            client?.isUsable() != true ||
            owner != null ||
            preparing != null ||
            !visible
        ) return
        // Drafts are cut to 3420 characters. An edit also clears a previous invalid-input flag.
        state = state.copy(
            draft = text.take(3420),
            invalidInput = false,
        )
    }

    fun send() {
        onMain()
        sweep()
        val authenticated = client ?: return
        val peer = state.peerId ?: return
        if (
            closed ||
            storageBlocked ||
            !authenticated.isUsable() ||
            owner != null ||
            preparing != null ||
            !visible
        ) return
        // The store is read again right before sending, because a guard written since construction
        // must block this send.
        val durableState = try { guardStore.read() } catch (_: Exception) { ChatGuardRead.Blocked }
        if (durableState != ChatGuardRead.Empty) {
            // Any existing guard, readable or not, blocks a new send.
            pageTime = null
            blockHistory(
                if (durableState == ChatGuardRead.NotVerified) {
                    ChatHistoryFailure.NOT_VERIFIED
                } else {
                    ChatHistoryFailure.STORAGE_UNREADABLE
                },
            )
            return
        }
        // A rejected draft only sets `invalidInput`; the phase and draft stay as they are.
        if (!validChatText(state.draft)) {
            state = state.copy(invalidInput = true)
            return
        }
        val prepared = Preparation(authenticated, peer, state.draft)
        val text = checkNotNull(prepared.text)
        // Only the hash goes to `prepare`. The plaintext stays in `prepared` on the main side
        // until the reply returns.
        val hash = exactChatTextHash(text)
        val boundary = epoch
        preparing = prepared
        state = state.copy(phase = PrivateChatPhase.PREPARING, busy = true, invalidInput = false)
        worker.execute {
            val result = try {
                authenticated.prepare(peer, hash)
            } catch (_: Exception) {
                ChatPrepareResult.Unavailable
            }
            main.post {
                sweep()
                // A stale reply is ignored, and its plaintext is dropped.
                if (closed || preparing !== prepared || boundary != epoch || client !== authenticated) {
                    prepared.text = null
                    return@post
                }
                preparing = null
                val ready = result as? ChatPrepareResult.Ready
                val retainedText = prepared.text
                prepared.text = null
                // A deadline is captured only if the reply's own time still shows the ticket
                // unexpired. `capture` ties it to the local clock.
                val deadline = ready
                    ?.takeIf { it.time.payloadVisible(it.ticket.expiresAtMs) }
                    ?.let { ChatOwnerDeadline.capture(it.time, clock) }
                // The ticket must echo this principal, peer and text hash. Any mismatch or missing
                // piece ends in PREPARE_FAILED with no owner.
                if (
                    ready == null ||
                    retainedText == null ||
                    deadline == null ||
                    !authenticated.isUsable() ||
                    ready.ticket.principalId != authenticated.principalId ||
                    ready.ticket.peerId != peer ||
                    ready.ticket.textHash != hash
                ) {
                    state = state.copy(phase = PrivateChatPhase.PREPARE_FAILED, busy = false)
                    return@post
                }
                val created = Owner(
                    guard = ChatGuard(authenticated.serviceOrigin, ready.ticket),
                    ticket = ready.ticket,
                    text = retainedText,
                    deadline = deadline,
                )
                // The owner is set before persisting. After a failed persist it stays as an owner
                // with no text, unless the read-back below replaces it.
                owner = created
                state = state.copy(
                    draft = "",
                    phase = PrivateChatPhase.UNKNOWN,
                    busy = true,
                    originalId = ready.ticket.operationId,
                )
                // A fresh ticket may be claimed only after its guard is persisted and read back
                // exactly.
                created.persisted = try {
                    guardStore.persist(created.guard) && guardStore.read() == ChatGuardRead.Original(created.guard)
                } catch (_: Exception) {
                    false
                }
                // In this branch no send is made: the owner's text, deadline and in-flight flag
                // are all cleared.
                if (!created.persisted) {
                    storageFault = true
                    created.text = null
                    created.deadline = null
                    created.inFlight = false
                    // The guard may have been written despite the failure; if so, resume it as a
                    // recovered owner.
                    (try { guardStore.read() } catch (_: Exception) { ChatGuardRead.Blocked })
                        .let { durable ->
                            if (durable is ChatGuardRead.Original) {
                                owner = Owner(
                                    guard = durable.guard,
                                    ticket = durable.guard.ticket,
                                    text = null,
                                    deadline = null,
                                    recovered = true,
                                )
                                state = state.copy(
                                    originalId = durable.guard.ticket.operationId,
                                    recoveredOriginal = true,
                                )
                            }
                        }
                    state = state.copy(busy = false, storageFailed = true)
                    schedule()
                    return@post
                }
                schedule()
                // The owner was built with `inFlight` true, so `reconcile` refuses until this
                // claim's reply lands.
                execute(created, authenticated, claim = true)
            }
        }
    }

    /** Drops a pending preparation and the draft; does nothing while an owner is retained. */
    fun cancelPreparation() {
        onMain()
        if (owner != null || closed || storageBlocked) return
        preparing?.text = null
        preparing = null
        // Pending prepare replies now fail the epoch check and discard their text.
        epoch += 1L
        // The epoch bump also drops a page still loading, so that page is asked for again.
        val interrupted = state.loading
        state = state.copy(draft = "", phase = PrivateChatPhase.READY, busy = false, loading = false)
        if (interrupted) reload()
    }

    // Asks for a receipt on the retained ticket. The `inFlight` flag allows only one request at a
    // time.
    fun reconcile() {
        onMain()
        sweep()
        val retained = owner ?: return
        val authenticated = client ?: return
        if (closed || retained.inFlight || !authenticated.isUsable() || !retained.matches(authenticated)) return
        retained.inFlight = true
        state = state.copy(busy = true)
        execute(retained, authenticated, claim = false)
    }

    private fun execute(original: Owner, current: LocalPrivateChatClient, claim: Boolean) {
        val boundary = epoch
        worker.execute {
            val result = try {
                if (claim) {
                    val retainedText = original.text
                    val deadline = original.deadline
                    // The ticket is sent only when the deadline's upper bound is still before its
                    // expiry. With upperMs 9000 and expiresAtMs 10000 it sends; with upperMs 10000
                    // it returns Unavailable and makes no call.
                    val send = original.persisted && !original.recovered && retainedText != null && deadline != null &&
                        deadline.bounds()?.upperMs?.let { it < original.ticket.expiresAtMs } == true
                    if (send) current.send(ChatOperation(original.ticket, requireNotNull(retainedText)))
                    else ChatSendResult.Unavailable
                } else {
                    current.receipt(original.ticket)
                }
            } catch (_: Exception) {
                ChatSendResult.Unavailable
            }
            main.post {
                sweep()
                // If the owner was released or replaced, the reply is dropped without touching
                // `inFlight`.
                if (closed || owner !== original) return@post
                original.inFlight = false
                if (boundary != epoch || client !== current || !current.isUsable()) {
                    // A response from an earlier session is not applied.
                    if (client != null) {
                        state = state.copy(busy = false)
                    }
                    return@post
                }
                val proved = (result as? ChatSendResult.Proof)?.proof
                // A missing, mismatched or unbounded proof leaves the phase UNKNOWN. The owner is
                // kept so a later `reconcile` can retry.
                if (proved == null || proved.ticket != original.ticket || proved.time.bounds() == null) {
                    state = state.copy(phase = PrivateChatPhase.UNKNOWN, busy = false)
                    sweep()
                    schedule()
                    return@post
                }
                // Each valid proof re-anchors the deadline, which also lets a recovered owner be
                // released by `sweep`.
                original.deadline = ChatOwnerDeadline.capture(proved.time, clock)
                when (proved.outcome) {
                    ChatProofOutcome.SENT -> {
                        // A failed release has already set UNKNOWN with `storageFailed`, so
                        // nothing more is applied.
                        if (!release(original)) return@post
                        state = state.copy(phase = PrivateChatPhase.SENT, busy = false, originalId = null)
                        reload()
                    }
                    ChatProofOutcome.EXPIRED -> {
                        // An EXPIRED claim counts only if the proof's own time shows the ticket
                        // expired.
                        if (!proved.time.originalExpired(original.ticket.expiresAtMs)) {
                            state = state.copy(phase = PrivateChatPhase.UNKNOWN, busy = false)
                            sweep()
                            schedule()
                            return@post
                        }
                        if (!release(original)) return@post
                        state = state.copy(phase = PrivateChatPhase.EXPIRED_PROOF, busy = false, originalId = null)
                        reload()
                    }
                    ChatProofOutcome.UNOBSERVED -> {
                        state = state.copy(phase = PrivateChatPhase.UNKNOWN, busy = false)
                        sweep()
                        schedule()
                    }
                }
            }
        }
    }

    private fun canReloadRecords(): Boolean {
        val retained = owner
        // A recovered owner without a deadline blocks loading until a proof supplies one.
        val unfinishedRecovery = retained?.recovered == true && retained.deadline == null
        return !closed &&
            !storageBlocked &&
            !unfinishedRecovery &&
            !state.loading &&
            state.peerId != null &&
            client?.isUsable() == true
    }

    fun reload() {
        onMain()
        sweep()
        if (canReloadRecords()) load(null)
    }

    fun nextPage() {
        onMain()
        sweep()
        val cursor = state.nextCursor ?: return
        // A next-page load replaces the list instead of appending, because `load` clears the
        // messages first.
        if (!state.loading) load(cursor)
    }

    private fun load(after: Long?) {
        val authenticated = client ?: return
        val peer = state.peerId ?: return
        val boundary = epoch
        // Claims a new load number, which makes any older pending page stale.
        val issued = ++loadEpoch
        pageTime = null
        state = state.copy(loading = true, loadFailed = false, messages = emptyList(), nextCursor = null, recordsLoaded = false)
        worker.execute {
            val result = try {
                authenticated.load(peer, after)
            } catch (_: Exception) {
                ChatLoadResult.Unavailable
            }
            main.post {
                sweep()
                // The reply must still match the epoch, the load number, the client and the peer,
                // or it is discarded.
                if (closed || boundary != epoch || issued != loadEpoch || client !== authenticated || state.peerId != peer || !authenticated.isUsable()) {
                    return@post
                }
                val page = (result as? ChatLoadResult.Page)?.page
                // A page for another principal or peer, or one without bounded time, counts as a
                // failed load.
                if (page == null || page.principalId != authenticated.principalId || page.peerId != peer || page.time.bounds() == null) {
                    state = state.copy(messages = emptyList(), loading = false, loadFailed = true, nextCursor = null)
                    sweep()
                    schedule()
                    return@post
                }
                // Store the page time so later sweeps can expire these messages.
                pageTime = page.time
                state = state.copy(
                    messages = page.messages.filter { page.time.payloadVisible(it.expiresAtMs) },
                    loading = false,
                    loadFailed = false,
                    nextCursor = page.nextCursor,
                    recordsLoaded = true,
                )
                sweep()
                schedule()
            }
        }
    }

    fun refreshExpiry() {
        onMain()
        sweep()
        schedule()
    }

    // An unusable session is suspended before anything else. Owner text goes once the deadline is
    // unknown or its upper bound reaches expiry. The owner is released only once the lower bound
    // reaches it. With bounds [9800, 10200] and expiresAtMs 10000, the text is dropped but the
    // owner is kept.
    private fun sweep() {
        if (closed) return
        val authenticated = client
        if (authenticated != null && !authenticated.isUsable()) {
            suspendAuthenticatedSession()
            return
        }
        owner?.let { retained ->
            val bounds = retained.deadline?.bounds()
            if (bounds == null || bounds.upperMs >= retained.ticket.expiresAtMs) retained.text = null
            // The EXPIRED_LOCAL phase is shown only while a session is attached.
            if (bounds != null && bounds.lowerMs >= retained.ticket.expiresAtMs && release(retained) && session != null) {
                state = state.copy(draft = "", phase = PrivateChatPhase.EXPIRED_LOCAL, busy = false, originalId = null)
            }
        }
        val authoritative = pageTime
        // Without a page time, no message stays visible.
        val visible = if (authoritative == null) emptyList() else state.messages.filter {
            authoritative.payloadVisible(it.expiresAtMs)
        }
        if (state.messages.isNotEmpty() && visible.size != state.messages.size) {
            // Any expiry also drops the cursor, because the page is no longer complete.
            // EXPIRED_LOCAL is shown only when no owner is retained and nothing is left.
            state = state.copy(messages = visible, nextCursor = null, phase = if (owner == null && visible.isEmpty()) PrivateChatPhase.EXPIRED_LOCAL else state.phase)
        }
    }

    // Returns true only after the guard was cleared and the store reads back Empty. An owner whose
    // guard was never persisted cannot be cleared here.
    private fun release(original: Owner): Boolean {
        if (closed || owner !== original) return false
        original.text = null
        val cleared = original.persisted && try {
            guardStore.clear(original.guard) && guardStore.read() == ChatGuardRead.Empty
        } catch (_: Exception) {
            false
        }
        if (!cleared) {
            // Keep the owner so the guard can be cleared on a later attempt.
            storageFault = true
            // With no deadline, `sweep` cannot release this owner; only a new proof through
            // `reconcile` can.
            original.deadline = null
            state = state.copy(phase = PrivateChatPhase.UNKNOWN, busy = false, storageFailed = true)
            return false
        }
        owner = null
        storageFault = false
        state = state.copy(recoveredOriginal = false, storageFailed = false)
        return true
    }

    // Ticks every 250 ms while an owner is retained or the surface is visible.
    private fun schedule() {
        if (!closed && !ticking && (owner != null || visible)) {
            ticking = true
            main.postDelayed(tick, 250L)
        }
    }

    /** Hides the chat and drops plaintext; a retained owner is kept. */
    fun back() {
        onMain()
        preparing?.text = null
        preparing = null
        owner?.text = null
        epoch += 1L
        loadEpoch += 1L
        pageTime = null
        visible = false
        state = PrivateChatSnapshot(
            principalId = session?.principalId,
            peerId = owner?.ticket?.peerId,
            phase = if (owner == null) PrivateChatPhase.READY else PrivateChatPhase.UNKNOWN,
            busy = owner?.inFlight == true,
            originalId = owner?.ticket?.operationId,
            recoveredOriginal = owner?.recovered == true,
            storageFailed = storageBlocked || storageFault,
            historyFailure = historyFailure,
        )
        // A retained owner keeps its tick, so local expiry still runs while hidden.
        if (owner == null) {
            main.removeCallbacks(tick)
            ticking = false
        }
    }

    // Resets the shown state but keeps the owner and both storage flags.
    private fun clearPresentation() {
        preparing?.text = null
        preparing = null
        owner?.text = null
        pageTime = null
        loadEpoch += 1L
        state = PrivateChatSnapshot(
            recoveredOriginal = owner?.recovered == true,
            storageFailed = storageBlocked || storageFault,
            historyFailure = historyFailure,
        )
    }

    // Drops the session and client. Replies in flight fail the epoch and client checks and are not
    // applied.
    fun suspendAuthenticatedSession() {
        onMain()
        if (closed) return
        clearPresentation()
        epoch += 1L
        session = null
        client = null
        visible = false
        if (owner == null) {
            main.removeCallbacks(tick)
            ticking = false
        } else {
            schedule()
        }
    }

    fun close() {
        onMain()
        if (closed) return
        suspendAuthenticatedSession()
        owner?.text = null
        // Only the in-memory owner is dropped; the durable guard is not cleared, so a new instance
        // recovers it.
        owner = null
        closed = true
        main.removeCallbacks(tick)
        ticking = false
        worker.shutdown()
    }

    // Every public entry calls this, so calls from other threads throw.
    private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper())

    override fun onCleared() = close()

    private class Preparation(
        val client: LocalPrivateChatClient,
        val peer: String,
        var text: String?,
    )

    // A fresh owner starts in flight, because a claim follows at once, and not yet persisted. A
    // recovered owner starts idle and counts as persisted, since its guard came from the store.
    private class Owner(
        val guard: ChatGuard,
        val ticket: ChatTicket,
        @Volatile var text: String?,
        var deadline: ChatOwnerDeadline?,
        val recovered: Boolean = false,
    ) {
        var inFlight = !recovered
        var persisted = recovered
        fun matches(current: LocalPrivateChatClient): Boolean =
            guard.origin == current.serviceOrigin && ticket.principalId == current.principalId
    }
}
