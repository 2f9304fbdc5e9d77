/*
 * A one-shot permission for a single provider chat dispatch under a profile proof. available
 * reports whether the permit is still unused and matches. gate returns a dispatch gate whose
 * beforeCreate consumes the permit and whose beforeSend rechecks exactly once. The first accepted
 * match pins the session and binding by identity. After that, a missing value, a rejection or a
 * different pair revokes both the permit and the proof. Every state change happens under the
 * permit's monitor.
 */
package local.meeting.nativecheck

import meeting.tencent.chat.ProviderDispatchGate

class AndroidFirstTestPermit(
    private val proof: FirstTestProfileProof
) {
    /**
     * used is set only by a gate's beforeCreate. revoked never resets.
     */
    private var used = false
    private var revoked = false
    private var owner: LocalRequestSession? = null
    private var firstBinding: ProviderChatBinding? = null

    fun available(
        session: LocalRequestSession?,
        peer: String?,
        binding: ProviderChatBinding?
    ): Boolean {
        // Calling this can pin the owner as a side effect of matches.
        synchronized(this) {
            return !used && !revoked && matches(session, peer, binding)
        }
    }

    fun gate(
        session: LocalRequestSession,
        peer: String,
        binding: ProviderChatBinding,
        current: () -> Boolean
    ): ProviderDispatchGate =
        object : ProviderDispatchGate {
            // Per-gate flags: claimed records that this gate consumed the permit, and sendChecked
            // lets beforeSend answer true at most once.
            private var claimed = false
            private var sendChecked = false

            override fun beforeCreate(): Boolean {
                synchronized(this@AndroidFirstTestPermit) {
                    if (used || revoked) return false
                    // A freshness callback that throws counts as stale.
                    val fresh = runCatching(current).getOrDefault(false)
                    if (!fresh || !matches(session, peer, binding)) return false
                    // The permit is consumed before any send, so every later beforeCreate, on any
                    // gate, returns false.
                    used = true
                    claimed = true
                    return true
                }
            }

            override fun beforeSend(): Boolean {
                synchronized(this@AndroidFirstTestPermit) {
                    // The flag is set before the checks, so even a failed first call blocks
                    // retries.
                    if (sendChecked) return false
                    sendChecked = true
                    if (!claimed || revoked) return false
                    val fresh = runCatching(current).getOrDefault(false)
                    return fresh && matches(session, peer, binding)
                }
            }
        }

    @Synchronized
    fun revoke() {
        revoked = true
        // Revoking the permit also revokes the underlying proof.
        proof.revoke()
    }

    private fun matches(
        session: LocalRequestSession?,
        peer: String?,
        binding: ProviderChatBinding?
    ): Boolean {
        // A revoked or no longer live proof fails without revoking again.
        if (revoked || !proof.live()) return false
        if (session == null || binding == null) {
            if (owner != null) revoke()
            return false
        }
        // An exception from any comparison, from creating the client or from binding.current
        // counts as rejection.
        val accepted = try {
            val plan = proof.plan
            session.principalId == plan.principalId &&
                peer == plan.peerId &&
                binding.authority.principalId == plan.principalId &&
                binding.authority.peerId == plan.peerId &&
                binding.sdkAppId == plan.sdkAppId &&
                binding.metadata.origin == plan.origin &&
                LocalPrivateChatClient(session).let { client ->
                    client.isUsable() &&
                        client.serviceOrigin == plan.origin &&
                        binding.current()
                }
        } catch (_: Exception) {
            false
        }
        // Before an owner is pinned, a rejection only returns false; after that, it revokes.
        if (!accepted) {
            if (owner != null) revoke()
            return false
        }
        val currentOwner = owner
        if (currentOwner == null) {
            owner = session
            firstBinding = binding
        } else if (currentOwner !== session || firstBinding !== binding) {
            revoke()
            return false
        }
        return true
    }
}
