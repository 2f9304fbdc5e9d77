/*
 * Binds one local request session at a time to a chat control client and, when enabled with an SDK
 * driver, runs a ChatLoginController whose ticket, clock and pair-identity callbacks read the
 * current binding. attach creates a client and Binding under a new revision number. refresh
 * failures and SDK loss events both go through notifyLost, which clears the binding once, and
 * detach and close retire it. Callbacks re-read the binding and compare object identity, so work
 * started for a replaced binding yields nothing. messages wraps the SDK message driver behind a
 * guard tied to the binding, pair token and principal, and runs completions on the supplied
 * executor.
 */
package local.meeting.nativecheck

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import meeting.tencent.chat.ChatLoginController
import meeting.tencent.chat.ChatLoginState
import meeting.tencent.chat.ChatPairIdentity
import meeting.tencent.chat.LoginSdkDriver
import meeting.tencent.chat.LoginSdkLossSource
import meeting.tencent.chat.ProviderAuthority
import meeting.tencent.chat.ProviderSdkDriver
import meeting.tencent.chat.ProviderSdkSource
import meeting.tencent.chat.SdkTextHandle
import meeting.tencent.chat.SdkTextRecord

internal class ChatControlAttachment(
    private val enabled: Boolean = false,
    private val sdk: LoginSdkDriver? = null,
    private val execute: (() -> Unit) -> Unit = { it() },
    private val invalidated: (LocalRequestSession, ChatControlFailure) -> Unit = { _, _ -> },
    private val isCurrent: (LocalRequestSession) -> Boolean = { true },
    private val guardedInvalidated: ((LocalRequestSession, ChatControlFailure, () -> Boolean) -> Unit)? = null,
    private val clock: ChatMonotonicClock = ChatMonotonicClock {
        System.nanoTime() / 1_000_000L
    },
    private val renewable: Boolean = false,
) {
    // The revision lets delayed listeners tell whether any later attach or retirement has happened
    // since this binding was created.
    private data class Binding(
        val session: LocalRequestSession,
        val client: ChatControlClient,
        val revision: Long,
    )

    // Volatile so callbacks running on executor or SDK threads see close() promptly.
    @Volatile
    private var closed = false
    private val binding = AtomicReference<Binding?>()
    private val revision = AtomicLong()
    // Holds the largest time reported so far, so the controller's clock never goes backward: if
    // the server reports 700 and then 500, now returns 700 both times. Long.MAX_VALUE is returned
    // without being stored.
    private val highTime = AtomicLong(1)
    // Null unless enabled and an SDK driver is given, and every later use of the controller is
    // null-safe.
    private val controller = if (enabled && sdk != null) {
        ChatLoginController(
            enabled = true,
            sdk = sdk,
            tickets = { requested, completed ->
                val observed = client
                try {
                    execute {
                        val latest = client
                        val observedLifecycle = observed?.takeIf { it === latest }?.owner()?.lifecycleOwner()
                        // Take a ticket only for the same session identity with a
                        // deadline no earlier than requested, then check again
                        // before handing it out.
                        val ticket = if (observed != null && observedLifecycle != null &&
                            requested.sameIdentity(observedLifecycle) &&
                            observedLifecycle.expiresAtMs >= requested.expiresAtMs
                        ) observed.ticket() else null
                        // The client is read again after ticket() because the binding may have
                        // been replaced or retired while the ticket was being taken.
                        val current = client
                        val currentLifecycle = observed?.takeIf { it === current }?.owner()?.lifecycleOwner()
                        val valid = currentLifecycle != null &&
                            requested.sameIdentity(currentLifecycle) &&
                            currentLifecycle.expiresAtMs >= requested.expiresAtMs
                        if (valid) {
                            // take() throws once the ticket is no longer current; the renewal
                            // still completes, with no ticket, so the controller leaves
                            // FETCHING_TICKET.
                            completed(try { ticket?.take() } catch (_: Exception) { ticket?.discard(); null })
                        } else {
                            // An unused ticket is discarded rather than left held by a client that
                            // no longer matches the request.
                            ticket?.discard()
                            completed(null)
                        }
                    }
                } catch (_: Exception) {
                    // If the executor rejects the work, the renewal still ends with no ticket, so
                    // the controller is not left waiting.
                    completed(null)
                }
            },
            currentOwner = { client?.owner()?.lifecycleOwner() },
            now = {
                val current = client
                val now = current?.serverNow() ?: highTime.get()
                if (now == Long.MAX_VALUE) now else highTime.accumulateAndGet(now) { a, b -> maxOf(a, b) }
            },
            pairIdentities = { evidence, owner, self ->
                val current = client
                val shown = current?.currentPair()
                val currentOwner = current?.owner()
                val lifecycle = shown?.let { currentOwner?.lifecycleOwner() }
                // Pair revision and control lifetime must describe the same
                // attachment before either can become login identity/proof.
                if (shown == null || currentOwner == null || lifecycle == null ||
                    !evidence.sameIdentity(lifecycle) ||
                    lifecycle.expiresAtMs < evidence.expiresAtMs ||
                    shown.mapping["peerId"] != owner.peerId ||
                    shown.mapping["pairToken"] != owner.token ||
                    currentOwner.selfChatUserId != self
                ) return@ChatLoginController null
                ChatPairIdentity(
                    evidence,
                    owner,
                    currentOwner.sdkAppId,
                    self,
                    shown.mapping.getValue("peerChatUserId"),
                ) {
                    // The validity check runs each time the identity is used. It stays true only
                    // while the same client object is bound, the pair is current, and the
                    // lifecycle has the same identity with an expiry no earlier than the
                    // evidence's.
                    client === current && shown.isCurrent() && current?.owner()
                        ?.lifecycleOwner()?.let {
                            evidence.sameIdentity(it) && it.expiresAtMs >= evidence.expiresAtMs
                        } == true
                }
            },
            renewable = renewable,
        )
    } else {
        null
    }
    // Derived from the binding, so clearing the binding makes every callback see no client.
    private val client: ChatControlClient?
        get() = binding.get()?.client

    // Returns true only if this session's binding is still in place with an owner after the
    // controller starts. Attaching the already bound session again only restarts the controller.
    fun attach(session: LocalRequestSession): Boolean {
        if (!enabled || closed || !isCurrent(session)) return false
        val active = binding.get()
        if (active?.session === session && active.client.owner() != null) {
            controller?.start(active.client.owner()!!.lifecycleOwner())
            return true
        }
        // The old binding is retired with an immediate, synchronous controller logout, and any
        // logout error is ignored.
        retireBinding(attemptLogout = false)
        // The client's isCurrent lambda refers to captured before it is assigned, so the client
        // must not call isCurrent during construction.
        lateinit var captured: Binding
        val next = ChatControlClient(
            session = session,
            enabled = true,
            clock = { clock.nowMs() },
            isCurrent = { binding.get() === captured && isCurrent(session) },
            revocable = renewable,
        )
        captured = Binding(session, next, revision.incrementAndGet())
        binding.set(captured)
        // A failed attach clears the binding through notifyLost, so listeners hear about it with
        // the client's failure.
        if (!next.attach()) {
            notifyLost(captured, next.failure)
            return false
        }
        val owner = next.owner() ?: return false
        // An SDK built for a different app id than the control owner is rejected as unavailable.
        sdk?.takeIf { it.sdkAppId != owner.sdkAppId }?.let {
            next.close()
            notifyLost(captured, ChatControlFailure.UNAVAILABLE)
            return false
        }
        (sdk as? LoginSdkLossSource)?.observeLoss {
            // A listener left over from an older attach does nothing, because its captured binding
            // no longer matches.
            if (binding.get() === captured && !closed) {
                next.close()
                // Deliver the loss through the executor; notify directly if it rejects the work.
                try {
                    execute { notifyLost(captured, ChatControlFailure.UNAVAILABLE) }
                } catch (_: Exception) {
                    notifyLost(captured, ChatControlFailure.UNAVAILABLE)
                }
            }
        }
        controller?.start(owner.lifecycleOwner())
        return binding.get() === captured && next.owner() != null
    }

    fun pair(peerId: String): ChatControlPair? = client?.pair(peerId)

    // The current pair is reused when it is for this peer, and otherwise a new pair is requested.
    // getValue throws if the mapping has no pairToken.
    fun authority(peerId: String): ProviderAuthority? {
        val current = client ?: return null
        val pair = current.currentPair()?.takeIf { it.mapping["peerId"] == peerId }
            ?: current.pair(peerId)
            ?: return null
        return current.owner()?.let {
            ProviderAuthority(it.principalId, peerId, pair.mapping.getValue("pairToken"))
        }
    }

    // The controller is reconciled whether or not the refresh succeeded. The result is false if
    // the binding was replaced while the refresh ran.
    fun refresh(): Boolean {
        val active = binding.get() ?: return false
        val refreshed = active.client.refresh()
        controller?.reconcile()
        if (!refreshed) notifyLost(active, active.client.failure)
        return refreshed && binding.get() === active
    }

    // compareAndSet lets only the first loss report for a binding take effect, and duplicate or
    // stale reports do nothing.
    private fun notifyLost(captured: Binding, reason: ChatControlFailure) {
        if (binding.compareAndSet(captured, null)) {
            captured.client.close()
            controller?.logout()
            // Becomes false after close or after any later attach or retirement increments the
            // revision. A guarded listener receives this check to run later, while the plain
            // listener is called only if it holds now.
            val stillCurrent = { !closed && revision.get() == captured.revision }
            try {
                val guarded = guardedInvalidated
                if (guarded != null) {
                    guarded(captured.session, reason, stillCurrent)
                } else if (stillCurrent()) {
                    invalidated(captured.session, reason)
                }
            } catch (_: Exception) {
                // The binding is already cleared; listener failures are ignored.
            }
        }
    }

    // DISABLED whenever no controller was built.
    fun state(): ChatLoginState = controller?.state() ?: ChatLoginState.DISABLED
    fun controlReady() = client?.owner() != null

    // Returns null when nothing is bound, the peer has no authority, the SDK offers no message
    // source, or the controller declines to build an adapter.
    fun messages(peerId: String, execute: (() -> Unit) -> Unit): ProviderChatBinding? {
        val active = binding.get() ?: return null
        val mapped = authority(peerId) ?: return null
        val source = sdk as? ProviderSdkSource ?: return null
        val sdkMessages = source.messages() ?: return null
        // The guard also fails if the SDK starts returning a different message driver object than
        // the one wrapped here.
        val guard = {
            !closed && binding.get() === active && isCurrent(active.session) &&
                active.client.currentPair().let { it != null && it.isCurrent() } &&
                active.client.currentPair()?.mapping?.get("pairToken") == mapped.token &&
                active.client.owner()?.principalId == mapped.principalId &&
                (sdk as? ProviderSdkSource)?.messages() === sdkMessages
        }
        val safeMessages = object : ProviderSdkDriver {
            override fun observeIncoming(listener: (String) -> Unit): () -> Unit =
                sdkMessages.observeIncoming { peer ->
                    if (guard()) try {
                        execute { if (guard()) listener(peer) }
                    } catch (_: Exception) {
                    }
                }
            // Text creation passes straight through without the guard.
            override fun createText(exactText: String, signedMarker: String): SdkTextHandle =
                sdkMessages.createText(exactText, signedMarker)
            override fun send(
                handle: SdkTextHandle,
                peerId: String,
                done: (SdkTextRecord?) -> Unit,
            ): String? = sdkMessages.send(handle, peerId) { result ->
                try {
                    // If the executor rejects the work, done is never called.
                    execute { done(result) }
                } catch (_: Exception) {
                }
            }
            override fun findExact(id: String, done: (List<SdkTextRecord>?) -> Unit) {
                sdkMessages.findExact(id) { result ->
                    try {
                        execute { done(result) }
                    } catch (_: Exception) {
                    }
                }
            }
            override fun deleteLocal(handle: SdkTextHandle, done: (Boolean?) -> Unit) {
                sdkMessages.deleteLocal(handle) { result ->
                    try {
                        execute { done(result) }
                    } catch (_: Exception) {
                    }
                }
            }
            override fun latest(peerId: String, done: (List<SdkTextRecord>?) -> Unit) {
                sdkMessages.latest(peerId) { result ->
                    try {
                        execute { done(result) }
                    } catch (_: Exception) {
                    }
                }
            }
            override fun history(
                peerId: String,
                after: SdkTextHandle?,
                done: (List<SdkTextRecord>?) -> Unit,
            ) {
                // When the guard already fails, history answers null at once on the calling
                // thread.
                if (!guard()) {
                    done(null)
                    return
                }
                sdkMessages.history(peerId, after) { result ->
                    try {
                        // A result that arrives after the binding or pair changed is replaced with
                        // null.
                        execute { done(if (guard()) result else null) }
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // The same metadata client is passed to the adapter in both metadata roles.
        val metadata = ProviderMetadataClient(active.session, peerId, guard, clock)
        return controller?.adapter(mapped, safeMessages, metadata, metadata)?.let {
            ProviderChatBinding(
                mapped,
                it,
                metadata,
                guard,
                active.client.owner()?.sdkAppId ?: 0,
            )
        }
    }

    fun detach() {
        retireBinding(attemptLogout = true)
    }

    // The revision is incremented first, so a pending notifyLost or deferred logout from the old
    // binding sees itself as stale.
    private fun retireBinding(attemptLogout: Boolean) {
        val logoutRevision = revision.incrementAndGet()
        val replaced = binding.getAndSet(null)
        replaced?.client?.close()
        // Clears the SDK loss listener that attach registered.
        if (enabled) (sdk as? LoginSdkLossSource)?.observeLoss(null)
        controller ?: return
        if (!attemptLogout) {
            try {
                controller.logout()
            } catch (_: Exception) {
            }
            return
        }
        // Detaching with nothing bound schedules no logout.
        if (replaced == null) return
        try {
            // The logout runs on the executor and is skipped if a newer attach or retirement
            // happens before it runs.
            execute {
                // Log out only if no newer binding or retirement happened meanwhile.
                if (binding.get() == null && revision.get() == logoutRevision) {
                    controller.logout()
                }
            }
        } catch (_: Exception) {
        }
    }

    // closed is set before detach so callbacks already in flight see the attachment as closed.
    // Closing the controller runs on the executor, and a rejection is ignored.
    fun close() {
        if (closed) return
        closed = true
        detach()
        controller ?: return
        try {
            execute { controller.close() }
        } catch (_: Exception) {
        }
    }
}
