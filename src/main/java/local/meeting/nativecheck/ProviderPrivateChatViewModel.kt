/*
 * Runs a one-to-one provider chat for a Compose screen. Public calls are made on the main thread,
 * while binding creation, message preparation, storage, submission and paging run on one
 * background worker, and each result is posted back to the main handler. Each piece of work
 * captures the epoch, the session and the peer when it starts, and current() checks them again
 * before any result is applied, so work from a replaced session or peer is dropped. A persisted
 * ChatGuard held in original marks a send that may have reached the provider; while it is set,
 * editing and sending are blocked, and reconcile() and refreshExpiry() try to confirm or expire it
 * before release() clears it. A 500 ms tick keeps the snapshot, incoming refreshes and that
 * release check moving while the chat is visible.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors
import meeting.tencent.chat.ProviderHistoryPage
import meeting.tencent.chat.ProviderOperation
import meeting.tencent.chat.ProviderRequest
import meeting.tencent.chat.ProviderSendStatus

/**
 * With the defaults the model does nothing useful: the binding factory returns null, so context()
 * never yields a binding, and sendEnabled false makes canSend false. The factory gets the session,
 * the peer and this class's execute function, so it can queue its own work on the same worker.
 */
class ProviderPrivateChatViewModel(
    private val bindings: (LocalRequestSession, String, (() -> Unit) -> Unit) -> ProviderChatBinding? = { _, _, _ -> null },
    private val guardStore: ChatGuardStore = MissingChatGuardStore,
    private val sendEnabled: Boolean = false,
    private val firstTestPermit: AndroidFirstTestPermit? = null,
    private val renewableBindings: Boolean = false,
) : ViewModel() {
    // Set true only by selectPeer and false by back and suspendAuthenticatedSession; current()
    // requires it, so results that arrive after the chat is hidden are ignored.
    var visible by mutableStateOf(false)
        private set

    // Binding tied to the epoch, session and peer it was created for.
    private data class Bound(
        val epoch: Long,
        val owner: LocalRequestSession,
        val peer: String,
        val connection: ProviderChatBinding,
    )

    // A single thread runs tasks in submission order, so a binding close queued by retire() runs
    // after any task that was already queued.
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "provider-private-chat").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    // Every write happens on the main thread, either directly in an onMain() method or inside
    // main.post, because this is Compose state.
    private var state by mutableStateOf(PrivateChatSnapshot(providerMode = true))
    // The fields marked volatile are read by worker tasks and written from both threads.
    @Volatile private var session: LocalRequestSession? = null
    // Incremented by suspend, selectPeer, back and cancelPreparation. For example, if send
    // captures 3 and the user taps back, the epoch becomes 4, and the PREPARE_FAILED that send
    // posts later fails current() and is dropped.
    @Volatile private var epoch = 0L
    // Filled from the store in init or after a successful persist in send, and cleared only by
    // release() when the store clear succeeds. While it is non-null, snapshot forces phase UNKNOWN
    // and editDraft and send do nothing.
    @Volatile private var original: ChatGuard? = null
    @Volatile private var bound: Bound? = null
    // The provider operation from submit or restoreOriginal; refreshExpiry watches it for SDK_SENT
    // before releasing the guard.
    @Volatile private var operation: ProviderOperation? = null
    @Volatile private var closed = false
    // refreshExpiry posts this again each time, so the loop repeats every 500 ms until
    // refreshExpiry returns early or the callback is removed.
    private val tick = Runnable { refreshExpiry() }
    // The conditions are checked again when the runnable runs, because loading, paging or
    // visibility may have changed since it was posted.
    private val incomingRefresh = Runnable {
        val binding = bound()
        if (
            state.providerNewMessages &&
            !state.providerOlderPage &&
            !state.loading &&
            !state.busy &&
            visible &&
            ready(binding)
        ) load(false)
    }

    // An exception from the store counts as Blocked. Original restores the pending guard and Empty
    // changes nothing. Any other result sets storageFailed, and nothing in this class sets it back
    // to false, so sending stays blocked for the life of this model.
    init {
        val read = try {
            guardStore.read()
        } catch (_: Exception) {
            ChatGuardRead.Blocked
        }
        if (read is ChatGuardRead.Original) {
            original = read.guard
            state = state.copy(
                phase = PrivateChatPhase.UNKNOWN,
                originalId = read.guard.ticket.operationId,
                recoveredOriginal = true,
            )
        } else if (read != ChatGuardRead.Empty) {
            state = state.copy(
                storageFailed = true,
                historyFailure = if (read == ChatGuardRead.NotVerified) {
                    ChatHistoryFailure.NOT_VERIFIED
                } else {
                    ChatHistoryFailure.STORAGE_UNREADABLE
                },
            )
        }
    }

    // This getter has side effects: it rewrites state before it returns a copy. A pending guard
    // counts as matching only when its principal, its peer and its origin all equal the current
    // ones; the origin is read from a newly built client, and if building it throws, the guard
    // counts as not matching.
    val snapshot: PrivateChatSnapshot
        get() {
            onMain()
            original?.let { guard ->
                state = state.copy(
                    phase = PrivateChatPhase.UNKNOWN,
                    originalId = guard.ticket.operationId,
                    recoveredOriginal = operation == null,
                    providerOriginalMatches =
                        guard.ticket.principalId == session?.principalId &&
                            guard.ticket.peerId == state.peerId &&
                            runCatching {
                                session?.let {
                                    LocalPrivateChatClient(it).serviceOrigin == guard.origin
                                } ?: false
                            }.getOrDefault(false),
                )
            } ?: state.originalId?.let {
                state = state.copy(
                    phase =
                        if (state.phase == PrivateChatPhase.UNKNOWN) {
                            PrivateChatPhase.READY
                        } else {
                            state.phase
                        },
                    originalId = null,
                    recoveredOriginal = false,
                    providerOriginalMatches = true,
                )
            }
            val binding = bound()
            val lifetime = binding?.metadata?.bounds()
            val live = ready(binding)
            // A binding that is not live clears the draft, the messages and the paging flags, so
            // nothing stale stays on screen.
            if (!live) {
                state = state.copy(
                    draft = "",
                    recordsLoaded = false,
                    providerReady = false,
                    providerMessages = emptyList(),
                    providerHasOlder = false,
                    canReloadRecords = false,
                    providerNewMessages = false,
                )
            } else if (
                state.providerMessages.any {
                    lifetime == null || lifetime.upperMs >= it.metadata.expiresAtMs
                }
            ) {
                state = state.copy(
                    providerMessages = emptyList(),
                    providerHasOlder = false,
                )
            }
            // Sending needs sendEnabled, and when a first-test permit exists, that permit must
            // also be available; without a permit, the first condition is enough.
            val sendingCurrent = if (sendEnabled) {
                firstTestPermit?.available(session, state.peerId, binding) ?: true
            } else {
                false
            }
            if (!sendingCurrent) state = state.copy(draft = "")
            // These flags are worked out on each read and are not kept in state, which is why
            // editDraft and send read the snapshot instead of state.
            return state.copy(
                providerSendingEnabled = live && !closed && !state.loading && !state.busy,
                canSend = sendingCurrent,
                providerFirstTest = firstTestPermit != null,
            )
        }

    // The answer depends only on whether the client constructor throws; the client it builds is
    // discarded.
    fun canAttach(owner: LocalRequestSession): Boolean {
        return runCatching { LocalPrivateChatClient(owner); true }.getOrDefault(false)
    }

    // The same session object returns true without a reset. A different session first goes through
    // a full suspend, which bumps the epoch, revokes the permit and retires the binding.
    fun attachAuthenticated(owner: LocalRequestSession): Boolean {
        onMain()
        if (!canAttach(owner) || closed) return false
        if (session === owner) return true
        suspendAuthenticatedSession()
        session = owner
        state = state.copy(principalId = owner.principalId)
        return true
    }

    // The permit is revoked only if a session was attached. original is left alone, so a persisted
    // guard survives and can be reconciled under a later session.
    fun suspendAuthenticatedSession() {
        onMain()
        if (session != null) firstTestPermit?.revoke()
        epoch++
        session = null
        retire()
        operation = null
        visible = false
        main.removeCallbacks(tick)
        state = state.copy(
            principalId = null,
            peerId = null,
            draft = "",
            busy = false,
            loading = false,
            recordsLoaded = false,
            providerReady = false,
            providerMessages = emptyList(),
            providerHasOlder = false,
            canReloadRecords = false,
            providerNewMessages = false,
        )
    }

    // The peer must be 1 to 128 letters, digits, underscores or hyphens, and it may not be the
    // user's own principal.
    fun selectPeer(peer: String) {
        onMain()
        if (session == null || closed || !peer.matches(Regex("[A-Za-z0-9_-]{1,128}"))) return
        if (peer == session?.principalId) return
        if (state.peerId != null) firstTestPermit?.revoke()
        epoch++
        retire()
        operation = null
        visible = true
        state = state.copy(
            peerId = peer,
            draft = "",
            phase = if (original == null) PrivateChatPhase.READY else PrivateChatPhase.UNKNOWN,
            busy = false,
            loading = false,
            recordsLoaded = false,
            providerReady = false,
            providerMessages = emptyList(),
            providerHasOlder = false,
            canReloadRecords = false,
        )
        // This runs after peerId and visible are set, because load() and current() check both of
        // them.
        reload()
        main.removeCallbacks(tick)
        main.postDelayed(tick, 500L)
    }

    // The session and peerId are kept, so the same peer can be selected again without attaching
    // again.
    fun back() {
        onMain()
        firstTestPermit?.revoke()
        epoch++
        retire()
        operation = null
        visible = false
        main.removeCallbacks(tick)
        state = state.copy(
            draft = "",
            busy = false,
            loading = false,
            recordsLoaded = false,
            providerReady = false,
            providerMessages = emptyList(),
            providerHasOlder = false,
            canReloadRecords = false,
            providerNewMessages = false,
        )
    }

    // Any exception from handing the task to the worker is swallowed, so a task submitted after
    // close() has shut the worker down is dropped. The task itself still runs unguarded on the
    // worker.
    private fun execute(task: () -> Unit) = try {
        worker.execute { task() }
    } catch (_: Exception) {
    }

    // The session is compared by identity, so an equal but different session object counts as
    // stale.
    private fun current(epoch: Long, owner: LocalRequestSession, peer: String): Boolean {
        return !closed && this.epoch == epoch && session === owner && state.peerId == peer && visible
    }

    // This applies the same match as context(), but against the live fields and without the
    // ready() check.
    private fun bound(): ProviderChatBinding? {
        return bound?.takeIf {
            it.epoch == epoch &&
                it.owner === session &&
                it.peer == state.peerId &&
                it.connection.authority.principalId == session?.principalId &&
                it.connection.authority.peerId == state.peerId
        }?.connection
    }

    // bound is cleared first so bound() returns null at once. revoke runs now on the main thread,
    // with errors ignored, and close is queued behind the worker's pending tasks.
    private fun retire() {
        main.removeCallbacks(incomingRefresh)
        val retiring = bound
        bound = null
        runCatching { retiring?.connection?.adapter?.revoke() }
        retiring?.let { binding -> execute { binding.connection.adapter.close() } }
    }

    // Any earlier post is removed first, so at most one refresh is waiting.
    private fun scheduleIncoming() {
        main.removeCallbacks(incomingRefresh)
        if (
            state.providerNewMessages &&
            !state.providerOlderPage &&
            !state.loading &&
            !state.busy
        ) {
            main.post(incomingRefresh)
        }
    }

    // A null binding, a false result or a throwing callback all count as not ready.
    private fun ready(binding: ProviderChatBinding?): Boolean {
        return runCatching { binding?.current?.invoke() == true }.getOrDefault(false)
    }

    // Runs on the worker. It reuses the bound binding when it still matches the captured request
    // and is ready; otherwise it revokes and closes the old binding, creates a new one, and
    // accepts it only if the request is still current, the authority matches and the binding is
    // ready.
    private fun context(
        epoch: Long,
        owner: LocalRequestSession,
        peer: String,
    ): ProviderChatBinding? {
        if (!current(epoch, owner, peer)) return null
        val previous = bound
        val current = previous?.takeIf {
            it.epoch == epoch &&
                it.owner === owner &&
                it.peer == peer &&
                it.connection.authority.principalId == owner.principalId &&
                it.connection.authority.peerId == peer &&
                ready(it.connection)
        }
        if (current != null) return current.connection
        previous?.connection?.adapter?.revoke()
        previous?.connection?.adapter?.close()
        val created = bindings(owner, peer, ::execute) ?: return null
        // Creating the binding may take time, so the request is checked again; a binding that is
        // turned down is closed, not left open.
        val accepted = current(epoch, owner, peer) &&
            created.authority.principalId == owner.principalId &&
            created.authority.peerId == peer &&
            ready(created)
        if (!accepted) {
            created.adapter.close()
            return null
        }
        bound = Bound(epoch, owner, peer, created)
        return try {
            // The incoming callback may fire on any thread. It posts to main and sets the
            // new-messages flag only if this exact binding is still the bound, ready one for the
            // request.
            created.adapter.observeIncoming {
                main.post {
                    if (current(epoch, owner, peer) && bound() === created && ready(created)) {
                        state = state.copy(providerNewMessages = true)
                        scheduleIncoming()
                    }
                }
            }
            created
        } catch (_: Exception) {
            bound = null
            created.adapter.close()
            null
        }
    }

    fun editDraft(text: String) {
        onMain()
        // Text is ignored unless sending is enabled, the provider is ready, storage is sound, no
        // guard is pending and nothing is busy; an accepted edit also clears invalidInput.
        if (
            snapshot.providerSendingEnabled &&
            snapshot.providerReady &&
            !state.storageFailed &&
            original == null &&
            !state.busy
        ) {
            state = state.copy(
                draft = text,
                phase = PrivateChatPhase.READY,
                invalidInput = false,
            )
        }
    }

    // The worker steps run in a fixed order: prepare, check, persist the guard, confirm no
    // provider id is stored yet, submit, then record the provider id. The guard is persisted
    // before submit, so a submitted message always has a stored record that init and reconcile()
    // can recover.
    fun send() {
        onMain()
        if (
            snapshot.providerSendingEnabled &&
            !closed &&
            !state.busy &&
            original == null &&
            !state.storageFailed &&
            snapshot.providerReady
        ) {
            val owner = session ?: return
            val peer = state.peerId ?: return
            val text = state.draft
            if (!validChatText(text)) {
                state = state.copy(invalidInput = true)
                return
            }
            val epoch = epoch
            // busy blocks a second send, load and reconcile until the worker posts a result.
            state = state.copy(phase = PrivateChatPhase.PREPARING, busy = true)
            execute {
                val binding = context(epoch, owner, peer)
                val prepared = binding?.metadata?.prepare(text)
                // prepared is null when there is no binding or when prepare() returned null; both
                // cases show PREPARE_FAILED.
                if (prepared == null) {
                    main.post {
                        if (current(epoch, owner, peer)) {
                            state = state.copy(
                                phase = PrivateChatPhase.PREPARE_FAILED,
                                busy = false,
                                providerReady = ready(binding),
                            )
                        }
                    }
                    return@execute
                }
                // binding cannot be null here, because prepared came from it.
                val origin = binding!!.metadata.origin
                val guard = ChatGuard(origin, prepared)
                // This return posts nothing; whatever bumped the epoch has already reset busy and
                // the phase for the new state.
                if (!current(epoch, owner, peer)) return@execute
                if (!ready(binding)) {
                    main.post {
                        if (current(epoch, owner, peer)) state = state.copy(phase = PrivateChatPhase.PREPARE_FAILED, busy = false, providerReady = ready(binding))
                    }
                    return@execute
                }
                if (firstTestPermit != null && !firstTestPermit.available(owner, peer, binding)) {
                    main.post {
                        if (current(epoch, owner, peer)) {
                            state = state.copy(
                                draft = "",
                                phase = PrivateChatPhase.PREPARE_FAILED,
                                busy = false,
                            )
                        }
                    }
                    return@execute
                }
                // A throwing persist counts as a failure. After a failure, original stays null and
                // the send stops with storageFailed.
                val persisted = try {
                    guardStore.persist(guard)
                } catch (_: Exception) {
                    false
                }
                if (!persisted) {
                    main.post {
                        if (current(epoch, owner, peer)) {
                            state = state.copy(
                                phase = PrivateChatPhase.UNKNOWN,
                                busy = false,
                                storageFailed = true,
                            )
                        }
                    }
                    return@execute
                }
                // This is set before anything is posted, so from here on editing and sending stay
                // blocked even if a later step fails.
                original = guard
                val idStore = guardStore as? ProviderSdkIdStore
                // A stored id means this guard may already have been submitted. A store that is
                // not a ProviderSdkIdStore yields null, which also differs from Missing and stops
                // the send.
                if (idStore?.readSdkId(guard) != ProviderIdRead.Missing) {
                    main.post {
                        if (current(epoch, owner, peer)) {
                            state = state.copy(
                                phase = PrivateChatPhase.UNKNOWN,
                                busy = false,
                                storageFailed = true,
                            )
                        }
                    }
                    return@execute
                }
                // The gate re-checks, when called, that the request is current, the binding is
                // ready, and the store still holds exactly this guard. It is null when there is no
                // permit.
                val gate = firstTestPermit?.gate(owner, peer, binding) {
                    current(epoch, owner, peer) &&
                        ready(binding) &&
                        runCatching {
                            guardStore.read() == ChatGuardRead.Original(guard)
                        }.getOrDefault(false)
                }
                // submitted stays null when the request went stale or the binding lost readiness
                // just before submit.
                val submitted = if (current(epoch, owner, peer) && ready(binding)) {
                    binding.adapter.submit(
                        ProviderRequest(binding.authority, prepared.operationId, text),
                        gate,
                    )
                } else {
                    null
                }
                operation = submitted
                val providerId = submitted?.sdkId
                // recorded is null when there is no provider id and false when recording failed or
                // threw; only false drops the operation and sets storageFailed.
                val recorded = providerId?.let { id ->
                    runCatching { idStore?.recordSdkId(guard, id) == true }
                        .getOrDefault(false)
                }
                if (recorded == false) operation = null
                // The phase stays UNKNOWN with the operation id shown; reconcile() and
                // refreshExpiry() settle it later.
                main.post {
                    if (current(epoch, owner, peer)) {
                        state = state.copy(
                            draft = "",
                            phase = PrivateChatPhase.UNKNOWN,
                            busy = false,
                            originalId = prepared.operationId,
                            storageFailed = state.storageFailed || recorded == false,
                        )
                    }
                }
            }
        }
    }

    fun reload() = load(false)
    // Older pages load only when the snapshot reports both more history and a reloadable state.
    fun loadOlder() {
        onMain()
        if (snapshot.providerHasOlder && snapshot.canReloadRecords) load(true)
    }

    // loading and busy keep page loads and sends from overlapping. A latest-page load clears the
    // new-messages flag, and an older-page load keeps it.
    private fun load(older: Boolean) {
        onMain()
        if (closed || state.loading || state.busy) return
        val owner = session ?: return
        val peer = state.peerId ?: return
        val epoch = epoch
        state = state.copy(
            loading = true,
            loadFailed = false,
            providerNewMessages = if (older) state.providerNewMessages else false,
        )
        execute {
            val binding = context(epoch, owner, peer)
            // Having no binding counts as not ready, not as a load failure, so loadFailed stays
            // false.
            if (binding == null) {
                main.post {
                    if (current(epoch, owner, peer)) {
                        state = state.copy(
                            loading = false,
                            loadFailed = false,
                            recordsLoaded = false,
                            providerReady = false,
                            providerHasOlder = false,
                            canReloadRecords = false,
                            providerNewMessages = false,
                        )
                    }
                }
                return@execute
            }
            // The adapter may call finish from any thread. The result is applied on main only
            // while the request is current and this binding is still bound.
            val finish: (ProviderHistoryPage?) -> Unit = { page ->
                main.post {
                    if (
                        current(epoch, owner, peer) &&
                        bound() === binding
                    ) {
                        val lifetime = binding.metadata.bounds()
                        // A page is kept only while every row is still inside its lifetime.
                        val acceptedPage = page?.takeIf {
                            // An empty page is always accepted, and a non-empty page with unknown
                            // lifetime is turned down. With upperMs 5_000 and rows expiring at
                            // 6_000 and 4_000, the second row fails, so loadFailed becomes true
                            // and the list empties.
                            it.rows.isEmpty() || lifetime?.let { limit ->
                                it.rows.all { row -> limit.upperMs < row.metadata.expiresAtMs }
                            } ?: false
                        }
                        val live = ready(binding)
                        state = state.copy(
                            loading = false,
                            loadFailed = acceptedPage == null,
                            recordsLoaded = acceptedPage != null && live,
                            providerReady = live,
                            providerMessages = if (!live || acceptedPage == null) {
                                emptyList()
                            } else {
                                acceptedPage.rows
                            },
                            providerHasOlder = live && acceptedPage?.hasOlder == true,
                            providerOlderPage = older && acceptedPage != null,
                            canReloadRecords = live && acceptedPage != null,
                            providerNewMessages = live && state.providerNewMessages,
                        )
                        // If new messages arrived during the load and the binding is live, this
                        // can start another latest-page load right away.
                        scheduleIncoming()
                    }
                }
            }
            // The adapter gets execute, so its own paging work runs on the same worker.
            if (older) binding.adapter.olderPage(::execute, finish) else
                binding.adapter.latestPage(::execute, finish)
        }
    }

    // This acts only on a pending guard that belongs to the current principal and peer. It sets
    // busy, so sending and loading wait for it.
    fun reconcile() {
        onMain()
        if (closed || state.busy) return
        val owner = session ?: return
        val peer = state.peerId ?: return
        val guard = original ?: return
        if (guard.ticket.principalId != owner.principalId || guard.ticket.peerId != peer) return
        val epoch = epoch
        state = state.copy(busy = true)
        execute {
            val binding = context(epoch, owner, peer)
            // The provider's metadata for the operation id and text hash must match the ticket's
            // principal, peer, send time and expiry exactly; otherwise nothing is released or
            // recovered.
            if (binding != null && guard.origin == binding.metadata.origin) {
                val current = binding.metadata.verifyHash(guard.ticket.operationId, guard.ticket.textHash)
                val ticket = guard.ticket
                if (
                    current != null &&
                    current.principalId == ticket.principalId &&
                    current.peerId == ticket.peerId &&
                    current.sentAtMs == ticket.sentAtMs &&
                    current.expiresAtMs == ticket.expiresAtMs
                ) {
                    // When the earliest possible time is already at or past expiry, the message is
                    // proven expired. For example, lowerMs 20_000 against expiresAtMs 15_000 leads
                    // to release. Null bounds count as 0, so they release only when expiresAtMs is
                    // 0 or less.
                    if ((binding.metadata.bounds()?.lowerMs ?: 0L) >= ticket.expiresAtMs) {
                        release(guard, epoch, owner, peer, PrivateChatPhase.EXPIRED_PROOF)
                    } else {
                        val idStore = guardStore as? ProviderSdkIdStore
                        // Missing means no provider id was ever stored, so there is nothing to
                        // recover. Blocked marks storage as failed. Recorded reuses the in-memory
                        // operation when its authority, id and metadata all match; otherwise the
                        // adapter restores it.
                        when (val identifier = idStore?.readSdkId(guard) ?: ProviderIdRead.Missing) {
                            ProviderIdRead.Missing -> Unit
                            ProviderIdRead.Blocked -> main.post {
                                if (current(epoch, owner, peer)) {
                                    state = state.copy(storageFailed = true)
                                }
                            }
                            is ProviderIdRead.Recorded -> {
                                val operation = operation?.takeIf {
                                    it.authority == binding.authority &&
                                        it.sdkId == identifier.sdkId &&
                                        it.metadata == current
                                } ?: binding.adapter.restoreOriginal(
                                    binding.authority,
                                    current,
                                    identifier.sdkId,
                                )
                                if (current(epoch, owner, peer) && ready(binding)) {
                                    this.operation = operation
                                    operation?.let(binding.adapter::recover)
                                }
                            }
                        }
                    }
                }
            }
            // This is always posted, even when nothing matched, so busy is cleared and readiness
            // is refreshed.
            main.post {
                if (current(epoch, owner, peer)) {
                    state = state.copy(
                        busy = false,
                        providerReady = ready(binding),
                    )
                }
            }
        }
    }

    // Runs on the worker. It stops if the request is stale or a different guard has replaced this
    // one. Only a successful clear drops original and operation; a failed clear keeps the id shown
    // and sets storageFailed.
    private fun release(
        guard: ChatGuard,
        epoch: Long,
        owner: LocalRequestSession,
        peer: String,
        phase: PrivateChatPhase,
    ) {
        if (!current(epoch, owner, peer) || original != guard) return
        val cleared = try {
            guardStore.clear(guard)
        } catch (_: Exception) {
            false
        }
        if (cleared) {
            original = null
            operation = null
        }
        main.post {
            if (current(epoch, owner, peer)) {
                state = state.copy(
                    phase = phase,
                    busy = false,
                    originalId = if (cleared) null else guard.ticket.operationId,
                    recoveredOriginal = false,
                    storageFailed = state.storageFailed || !cleared,
                )
                // The sent message shows on the latest page, as the local chat reloads after SENT.
                if (phase == PrivateChatPhase.SENT) load(false)
            }
        }
    }

    // This is the tick body. It reads snapshot only for its side effects, such as clearing a
    // binding that is no longer live and dropping expired messages.
    fun refreshExpiry() {
        onMain()
        if (closed || !visible) return
        snapshot
        scheduleIncoming()
        // When bindings are renewable, a binding that is not ready triggers a latest-page load,
        // and context() then builds a replacement binding.
        if (
            renewableBindings &&
            session != null &&
            state.peerId != null &&
            !state.loading &&
            !state.busy &&
            !ready(bound())
        ) {
            load(false)
        }
        val owner = session
        val peer = state.peerId
        val epoch = epoch
        val binding = bound()
        // On the worker, the adapter sweeps first. The guard is released as SENT only when the
        // running operation is this guard's operation, has reached SDK_SENT and has its provider
        // id stored.
        if (owner != null && peer != null && binding != null) execute {
            binding.adapter.sweep()
            val guard = original
            val running = operation
            if (
                guard != null &&
                running != null &&
                ready(binding) &&
                running.authority == binding.authority &&
                running.metadata.operationId == guard.ticket.operationId &&
                running.status == ProviderSendStatus.SDK_SENT
            ) {
                val providerId = running.sdkId
                val recorded = providerId != null && (guardStore as? ProviderSdkIdStore)
                    ?.readSdkId(guard) == ProviderIdRead.Recorded(providerId)
                // The guard is released only while the message is still provably unexpired. For
                // example, upperMs 8_000 < expiresAtMs 9_000 releases it, and null bounds never
                // do.
                if (
                    recorded &&
                    binding.metadata.bounds()?.let { it.upperMs < guard.ticket.expiresAtMs } == true
                ) {
                    release(guard, epoch, owner, peer, PrivateChatPhase.SENT)
                }
            }
        }
        // The tick is rescheduled here, which keeps the loop alive for as long as the chat stays
        // visible and open.
        main.removeCallbacks(tick)
        main.postDelayed(tick, 500L)
    }

    // This works only before a guard is persisted. Bumping the epoch makes current() fail for the
    // pending send and makes bound() reject the binding stamped with the old epoch.
    fun cancelPreparation() {
        onMain()
        if (original == null) {
            epoch++
            state = state.copy(phase = PrivateChatPhase.READY, busy = false)
        }
    }

    // Calling it a second time does nothing. After shutdown, tasks already queued, such as
    // retire's close, still run, but new submissions are dropped by execute.
    fun close() {
        onMain()
        if (closed) return
        closed = true
        suspendAuthenticatedSession()
        worker.shutdown()
    }

    // Any call from another thread throws IllegalStateException.
    private fun onMain() = check(Looper.myLooper() === Looper.getMainLooper())

    override fun onCleared() {
        close()
    }
}
