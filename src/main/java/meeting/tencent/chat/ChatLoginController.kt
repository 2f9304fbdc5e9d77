/*
 * Drives a chat SDK login for one owner at a time as a state machine guarded by this object's
 * monitor. The public calls set the desired owner, and drive then logs out any earlier SDK
 * session, fetches a ticket and logs in. Each SDK or ticket call is tagged with the operation
 * counter, and its callback re-enters under the same monitor and acts only if finish accepts that
 * tag. A successful login records the active owner, the ticket deadline and a lease. Adapter hands
 * out a ChatAccountAdapter that rechecks that lease and the resolved pair on every use, and it
 * closes the adapter it handed out before.
 */
package meeting.tencent.chat

import java.util.concurrent.atomic.AtomicBoolean

class ChatLoginController(private val enabled: Boolean = false, private val sdk: LoginSdkDriver, private val tickets: LoginTicketSource, private val currentOwner: () -> ChatLoginOwner?, private val now: () -> Long, private val pairIdentities: ChatPairIdentityResolver = ChatPairIdentityResolver { _, _, _ -> null }, private val renewable: Boolean = false) {
    // Record of one successful login. clearAdapter sets revoked, so adapters holding this lease
    // fail leaseLive even after a newer lease is installed.
    private class Lease(val owner: ChatLoginOwner, val deadline: Long, val chatUserId: String) { @Volatile var revoked = false }
    // A zero or negative sdkAppId leaves the controller DISABLED for good, and every public entry
    // except close returns early.
    private val configured = enabled && sdk.sdkAppId > 0
    private val clockLock = Any()
    private var lastTime = 0L
    private var clockFault = false
    private var started = false
    private var closed = false
    private var desired: ChatLoginOwner? = null
    private var active: ChatLoginOwner? = null
    private var activeDeadline = 0L
    private var phase = if (configured) ChatLoginState.IDLE else ChatLoginState.DISABLED
    private var busy = false
    // Token of the pending SDK/ticket call; bumping it makes stale callbacks a no-op.
    private var operation = 0L
    // Starts true when configured, so the first drive logs the SDK out before any login. Login
    // sets it again, and only a successful logout clears it.
    private var dirty = configured
    // Set when the last desired owner was dropped by a failed ticket or login, so drive settles on
    // FAILED rather than IDLE. Start and logout reset it.
    private var failed = false
    @Volatile private var lease: Lease? = null
    private var ownedAdapter: ChatAccountAdapter? = null
    // Clock must stay within (0, 2^53) and never go backwards; once it misbehaves it is never trusted again.
    private fun time() = synchronized(clockLock) { try { val v = now(); if (clockFault || v < 1 || v >= 9_007_199_254_740_992L || v < lastTime) { clockFault = true; null } else { lastTime = v; v } } catch (e: Exception) { clockFault = true; null } }
    private fun current(): ChatLoginOwner? = try { currentOwner() } catch (e: Exception) { null }
    // authVersion must be a positive decimal of at most ten digits with no leading zero. Expiry
    // uses the same upper bound that time accepts.
    private fun valid(owner: ChatLoginOwner) = owner.principalId.matches(Regex("[A-Za-z0-9_-]{1,128}")) && owner.authVersion.matches(Regex("[1-9][0-9]{0,9}")) && owner.sessionNonce.matches(Regex("[A-Za-z0-9_-]{1,128}")) && owner.expiresAtMs in 1 until 9_007_199_254_740_992L
    // The owner's identity must match the current view, whose expiry is no earlier and still ahead
    // of the clock. For example, an owner expiring at 5000 fails against a view expiring at 4000,
    // even at time 3000. A throwing owner source or a clock fault counts as not live.
    private fun ownerLive(owner: ChatLoginOwner): Boolean { val view = current() ?: return false; if (!valid(owner) || !valid(view) || !owner.sameIdentity(view) || view.expiresAtMs < owner.expiresAtMs) return false; val nowMs = time() ?: return false; return nowMs < view.expiresAtMs }
    private fun desiredIdentity(owner: ChatLoginOwner) = desired?.sameIdentity(owner) == true
    // A clock fault maps to Long.MAX_VALUE, so the deadline check fails rather than passes.
    private fun leaseLive(value: Lease): Boolean = lease === value && !value.revoked && ownerLive(value.owner) && (time() ?: Long.MAX_VALUE) < value.deadline
    // The lease is revoked before it is dropped, so adapters that kept a reference see revoked on
    // their next check.
    private fun clearAdapter() { lease?.revoked = true; lease = null; ownedAdapter?.close(); ownedAdapter = null; active = null; activeDeadline = 0 }
    // Only a pending ticket fetch is abandoned. A pending SDK login or logout keeps busy set, and
    // its callback still lands.
    private fun cancelFetch() { if (busy && phase == ChatLoginState.FETCHING_TICKET) { operation++; busy = false } }

    @Synchronized fun start(owner: ChatLoginOwner) {
        if (!configured || closed) return
        started = true
        reconcile()
        if (!ownerLive(owner)) { reconcile(); return }
        val currentDesired = desired
        // The same identity with an equal or later expiry only refreshes desired and keeps the
        // current login, unless the last attempt ended FAILED or BLOCKED.
        if (currentDesired != null && currentDesired.sameIdentity(owner) && owner.expiresAtMs >= currentDesired.expiresAtMs && phase !in listOf(ChatLoginState.FAILED, ChatLoginState.BLOCKED)) { desired = owner; drive(); return }
        if (desired == owner && phase !in listOf(ChatLoginState.FAILED, ChatLoginState.BLOCKED)) return
        // A different owner, or a retry after FAILED or BLOCKED, revokes the adapter and cancels
        // any fetch. Moving BLOCKED to IDLE lets drive retry the logout, since dirty is still set.
        clearAdapter(); cancelFetch(); desired = owner; failed = false; if (phase == ChatLoginState.BLOCKED) phase = ChatLoginState.IDLE; drive()
    }
    // dirty stays true after a login, so drive still issues the SDK logout.
    @Synchronized fun logout() { if (!configured || closed) return; started = true; desired = null; failed = false; clearAdapter(); cancelFetch(); drive() }
    // When configured, drive finishes any needed SDK logout first and only then reports CLOSED.
    @Synchronized fun close() { if (closed) return; closed = true; desired = null; clearAdapter(); cancelFetch(); if (!configured) phase = ChatLoginState.CLOSED else drive() }
    @Synchronized fun reconcile() {
        if (!configured) return
        val currentDesired = desired
        // An owner that is no longer live drops the whole login.
        if (currentDesired != null && !ownerLive(currentDesired)) { desired = null; failed = false; clearAdapter(); cancelFetch() }
        else if (currentDesired != null && active != null && (time() ?: Long.MAX_VALUE) >= activeDeadline) {
            // Past the ticket deadline the login is torn down. If renewable, a current owner with
            // the same identity and a later or equal expiry becomes desired, so a fresh ticket is
            // fetched after the logout; otherwise the controller goes idle.
            desired = if (renewable) current()?.takeIf { currentDesired.sameIdentity(it) && it.expiresAtMs >= currentDesired.expiresAtMs && ownerLive(it) } else null
            failed = false; clearAdapter(); cancelFetch()
        }
        drive()
    }
    // Reconciles first, so the phase reflects owner and clock expiry at the moment of asking.
    @Synchronized fun state(): ChatLoginState { reconcile(); return phase }
    // Accepts a callback once, and only for the current operation. Bumping operation on acceptance
    // makes a repeated callback with the same id fail.
    private fun finish(id: Long) = if (busy && id == operation) { busy = false; operation++; true } else false

    // Advances the state machine: logout of any stale SDK session first, then ticket fetch, then SDK login.
    private fun drive() {
        // After a failed SDK logout, BLOCKED halts all progress until start is called again.
        if (!configured || busy || phase == ChatLoginState.BLOCKED) return
        // No SDK call is made before the first start or logout.
        if (!started) { if (closed) phase = ChatLoginState.CLOSED; return }
        val activeSnapshot = active
        val desiredSnapshot = desired
        // A renewed owner with the same identity keeps the current SDK session.
        if (activeSnapshot != null && desiredSnapshot != null && activeSnapshot.sameIdentity(desiredSnapshot) && desiredSnapshot.expiresAtMs >= activeSnapshot.expiresAtMs) { phase = ChatLoginState.SDK_LOGIN_OBSERVED; return }
        if (dirty) {
            phase = ChatLoginState.LOGGING_OUT; busy = true; val id = ++operation
            // A failed or throwing logout blocks the controller, because the SDK may still hold
            // the earlier session. Success clears dirty and continues.
            try { sdk.logout { ok -> synchronized(this) { if (!finish(id)) return@synchronized; clearAdapter(); if (ok) { dirty = false; drive() } else { desired = null; phase = ChatLoginState.BLOCKED } } } } catch (e: Exception) { if (finish(id)) { desired = null; phase = ChatLoginState.BLOCKED } }
            return
        }
        if (closed) { phase = ChatLoginState.CLOSED; return }
        val owner = desired ?: run { phase = if (failed) ChatLoginState.FAILED else ChatLoginState.IDLE; return }
        if (!ownerLive(owner)) { desired = null; clearAdapter(); phase = ChatLoginState.IDLE; return }
        if (active == owner) { phase = ChatLoginState.SDK_LOGIN_OBSERVED; return }
        phase = ChatLoginState.FETCHING_TICKET; busy = true; val id = ++operation
        // A stale ticket is discarded unread.
        try { tickets.request(owner) { ticket -> synchronized(this) { if (!finish(id)) { ticket?.discard(); return@synchronized }
            val fetchNow = time()
            // The ticket must match the owner's identity and the app id, be issued no later than
            // now, and still be valid after now. It must also not outlive its owner and span 1 to
            // 60000 ms; for example, issued at 1000 and expiring at 61000 passes, while expiring
            // at 61001 fails.
            val valid = fetchNow != null && ticket != null && ticket.owner.sameIdentity(owner) && ticket.owner.expiresAtMs >= owner.expiresAtMs && ticket.sdkAppId == sdk.sdkAppId && ticket.chatUserId.matches(Regex("[A-Za-z0-9_-]{1,32}")) && ticket.issuedAtMs in 1..fetchNow && ticket.expiresAtMs > fetchNow && ticket.expiresAtMs <= ticket.owner.expiresAtMs && (ticket.expiresAtMs - ticket.issuedAtMs) in 1..60_000 && desiredIdentity(owner) && ownerLive(ticket.owner) && !closed
            if (!valid) { ticket?.discard(); if (desiredIdentity(owner)) { desired = null; failed = true }; drive(); return@synchronized }
            // take runs only after validation. An empty value, or one longer than 4096, drops the
            // owner as failed.
            val value = ticket!!.take()
            if (value.isNullOrEmpty() || value.length > 4096) { desired = null; failed = true; drive(); return@synchronized }
            // The ticket's owner may carry a later expiry than the requested one, so it replaces
            // desired.
            desired = ticket.owner
            login(ticket.owner, ticket.chatUserId, ticket.expiresAtMs, value)
        } } } catch (e: Exception) { if (finish(id)) { desired = null; failed = true; drive() } }
    }
    private fun login(owner: ChatLoginOwner, chatUserId: String, deadline: Long, secret: String) {
        // All checks are repeated here because the fetch callback may arrive after the owner, the
        // clock or the deadline has moved on.
        if (closed || !desiredIdentity(owner) || !ownerLive(owner) || (time() ?: Long.MAX_VALUE) >= deadline) { if (desiredIdentity(owner)) { desired = null; failed = true }; clearAdapter(); drive(); return }
        // dirty is set before the SDK call, so any later failure or teardown is followed by an SDK
        // logout.
        dirty = true; phase = ChatLoginState.LOGGING_IN; busy = true; val id = ++operation
        try { sdk.login(chatUserId, secret) { ok -> synchronized(this) { if (!finish(id)) return@synchronized
            // The login is recorded only if every check still holds when the SDK reports success.
            // A success that came too late is not marked failed, but dirty still forces a logout.
            if (ok && !closed && desiredIdentity(owner) && ownerLive(owner) && (time() ?: Long.MAX_VALUE) < deadline) { active = owner; activeDeadline = deadline; lease = Lease(owner, deadline, chatUserId); phase = ChatLoginState.SDK_LOGIN_OBSERVED }
            else { if (desiredIdentity(owner)) { desired = null; failed = !ok }; clearAdapter(); drive() }
        } } } catch (e: Exception) { if (finish(id)) { if (desiredIdentity(owner)) { desired = null; failed = true }; clearAdapter(); drive() } }
    }

    // Returns null unless the SDK login is observed for the authority's principal. The resolved
    // pair must match owner, authority, app id and the leased chat user id, and have a distinct,
    // well-formed peer.
    fun adapter(authority: ProviderAuthority, driver: ProviderSdkDriver, time: ProviderTrustedTime = ProviderTrustedTime { null }, verifier: ProviderMetadataVerifier = ProviderMetadataVerifier { _, _ -> null }): ChatAccountAdapter? = synchronized(this) {
        reconcile()
        val owner = active ?: return null
        if (phase != ChatLoginState.SDK_LOGIN_OBSERVED || authority.principalId != owner.principalId) return null
        val installed = lease ?: return null
        val pair = try { pairIdentities.resolve(owner, authority, installed.chatUserId) } catch (e: Exception) { null } ?: return null
        if (pair.owner != owner || pair.authority != authority || pair.sdkAppId != sdk.sdkAppId || pair.selfChatUserId != installed.chatUserId || pair.selfChatUserId == pair.peerChatUserId || !pair.peerChatUserId.matches(Regex("[A-Za-z0-9_-]{1,32}"))) return null
        val closedMapped = AtomicBoolean(false)
        // Once the pair or lease is found stale, the mapped adapter stays closed for good.
        fun live() = try { !closedMapped.get() && pair.isCurrent() && leaseLive(installed) } catch (e: Exception) { false }.also { ok -> if (!ok) closedMapped.set(true) }
        if (!live()) return null
        // Handing out a new adapter closes the previous one.
        ownedAdapter?.close()
        // The mapped driver and the authority supplier both call live, so every use rechecks pair
        // and lease.
        val mapped = PairMappedDriver(driver, pair) { live() }
        val adapter = ChatAccountAdapter(mapped, ProviderChatAdapter(mapped, { authority.takeIf { live() } }, time, verifier))
        ownedAdapter = adapter
        return adapter
    }
}
