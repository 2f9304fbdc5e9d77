/*
 * Runs one native chat SDK session through phases guarded by a single lock. Login moves IDLE to
 * LOGIN, and the native callback moves it to ACTIVE. Queued logout callbacks move ACTIVE through
 * LOGOUT and CLEANUP back to IDLE, or to BLOCKED on failure. Each asynchronous completion carries
 * the operation number it began with, so late or repeated completions are ignored. Caller
 * callbacks run outside the lock.
 */
package meeting.tencent.chat

import java.io.IOException

internal class ManagedLoginDriver(
    private val enabled: Boolean = false,
    override val sdkAppId: Int,
    private val factory: (String) -> NativeLoginInstance
) : LoginSdkDriver, LoginSdkLossSource, ProviderSdkSource {
    private val lock = Any()
    private var phase = Phase.IDLE
    private var instance: NativeLoginInstance? = null
    /**
     * Raised on every transition. For example, login sets it to 5 and finishLogin(5, …) raises it
     * to 6, so a second native callback for 5 returns early.
     */
    private var operation = 0L
    /**
     * Raised only by login, so nativeLost ignores loss reports from instances of earlier logins.
     */
    private var lease = 0L
    /**
     * A rejected login still ends in ACTIVE, so logout is needed to return to IDLE.
     */
    private var loginAccepted = false
    private var lost = false
    private var observer: ((LoginSdkLoss) -> Unit)? = null
    /**
     * Pending logout callbacks. While ACTIVE, a non-empty list makes drain start a logout and
     * hides messages().
     */
    private val closers = mutableListOf<(Boolean) -> Unit>()

    override fun messages(): ProviderSdkDriver? = synchronized(lock) {
        if (phase == Phase.ACTIVE && loginAccepted && !lost && closers.isEmpty()) instance?.messages() else null
    }

    override fun observeLoss(listener: ((LoginSdkLoss) -> Unit)?) { synchronized(lock) { observer = listener } }
    /**
     * Swallows callback exceptions so a throwing caller cannot stop a transition or skip later
     * waiters.
     */
    private fun answer(done: (Boolean) -> Unit, value: Boolean) = try { done(value) } catch (_: Exception) { Unit }
    private fun nativeLost(attempt: Attempt, instance: NativeLoginInstance, reason: LoginSdkLoss) {
        val report = synchronized(lock) {
            // Only the instance of the current lease may report a loss, and only once.
            val owned = this.instance === instance && lease == attempt.lease && !lost && phase in listOf(Phase.LOGIN, Phase.ACTIVE)
            // A no-op closer makes drain() tear the lost session down.
            if (owned) { lost = true; closers += {} }
            owned
        }
        if (!report) return
        // The finally block runs drain even when the observer throws, so the lost session is still
        // torn down.
        try { attempt.observer?.invoke(reason) } catch (_: Exception) { return } finally { drain() }
    }

    @Throws(IOException::class)
    override fun login(chatUserId: String, userSig: String, done: (Boolean) -> Unit) {
        val attempt = synchronized(lock) {
            // Needs a user id of 1 to 32 letters, digits, underscores or hyphens and a signature
            // of 1 to 4096 characters.
            if (!enabled || sdkAppId <= 0 || phase != Phase.IDLE || !Regex("[A-Za-z0-9_-]{1,32}").matches(chatUserId) || userSig.isEmpty() || userSig.length > 4096) {
                null
            } else {
                phase = Phase.LOGIN; lost = false; operation += 1; lease += 1
                // The observer is captured here, so a later observeLoss call does not redirect
                // this attempt's loss reports.
                Attempt(operation, lease, observer)
            }
        } ?: run { answer(done, false); return }
        val created = try { factory(chatUserId) } catch (_: Exception) {
            // In BLOCKED, login is refused and logout answers false, and any queued closers fail
            // as well.
            val waiting = synchronized(lock) { phase = Phase.BLOCKED; operation += 1; closers.toList().also { closers.clear() } }
            answer(done, false); waiting.forEach { answer(it, false) }; return
        } catch (_: LinkageError) {
            val waiting = synchronized(lock) { phase = Phase.BLOCKED; operation += 1; closers.toList().also { closers.clear() } }
            answer(done, false); waiting.forEach { answer(it, false) }; return
        }
        synchronized(lock) { instance = created }
        try {
            created.observeLoss { nativeLost(attempt, created, it) }
            if (synchronized(lock) { lost }) { finishLogin(attempt.id, false, done); return }
            if (!created.initialize() || synchronized(lock) { lost }) { finishLogin(attempt.id, false, done); return }
            created.login(chatUserId, userSig) { finishLogin(attempt.id, it, done) }
        } catch (_: Exception) {
            finishLogin(attempt.id, false, done)
        } catch (_: LinkageError) {
            finishLogin(attempt.id, false, done)
        }
    }

    private fun finishLogin(id: Long, ok: Boolean, done: (Boolean) -> Unit) {
        val result = synchronized(lock) {
            if (operation != id || phase != Phase.LOGIN) return
            // A success that arrives after a loss still counts as rejected.
            operation += 1; phase = Phase.ACTIVE; loginAccepted = ok && !lost
            loginAccepted
        }
        answer(done, result); drain()
    }

    override fun logout(done: (Boolean) -> Unit) {
        val result = synchronized(lock) {
            // The callback waits in closers and shares the outcome of a single logout run.
            if (!enabled || phase == Phase.IDLE) true
            else if (phase == Phase.BLOCKED) false
            else { closers += done; null }
        }
        if (result != null) { answer(done, result); return }
        drain()
    }

    private fun drain() {
        val start = synchronized(lock) {
            if (phase != Phase.ACTIVE || closers.isEmpty()) return
            phase = Phase.LOGOUT; operation += 1; operation to instance
        }
        val target = start.second ?: run { finishLogout(start.first, true); return }
        try { target.logout { finishLogout(start.first, it) } } catch (_: Exception) { finishLogout(start.first, false) } catch (_: LinkageError) { finishLogout(start.first, false) }
    }

    private fun finishLogout(id: Long, initialOk: Boolean) {
        var ok = initialOk
        val toClose = synchronized(lock) {
            if (operation != id || phase != Phase.LOGOUT) return
            operation += 1; phase = Phase.CLEANUP; instance
        }
        // A failed native logout skips shutdown and keeps the instance, which leaves the driver
        // BLOCKED.
        if (ok && toClose != null) {
            try {
                toClose.observeLoss(null)
                toClose.shutdown()
                ok = toClose.cleanup()
            } catch (_: Exception) {
                ok = false
            } catch (_: LinkageError) {
                ok = false
            }
        }
        val waiters = synchronized(lock) {
            phase = if (ok) Phase.IDLE else Phase.BLOCKED
            if (ok) instance = null
            // Closers added during the run receive the same result.
            closers.toList().also { closers.clear() }
        }
        waiters.forEach { answer(it, ok) }
    }

    private data class Attempt(val id: Long, val lease: Long, val observer: ((LoginSdkLoss) -> Unit)?)
    private enum class Phase { IDLE, LOGIN, ACTIVE, LOGOUT, CLEANUP, BLOCKED }
}
