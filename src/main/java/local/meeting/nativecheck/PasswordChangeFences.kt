/*
 * Keeps at most one password change flow per origin and raw account, so two flows cannot both post
 * a change for the same account. A flow calls reserve before posting and resolved once the outcome
 * is confirmed, and find tells a refused caller which flow owns the key. String endpoints go
 * through ServiceEndpoint.diagnostic, and every map access is synchronized on this object.
 */
package local.meeting.nativecheck

internal object PasswordChangeFences {
    private data class Key(
        val origin: String,
        val rawAccount: String,
    )

    private const val MAX_OWNERS = 32
    private val owners = mutableMapOf<Key, PasswordChangeFlow>()

    private fun key(endpoint: ServiceEndpoint, account: String): Key =
        Key(endpoint.origin, account)

    fun find(endpoint: String, account: String): PasswordChangeFlow? =
        find(ServiceEndpoint.diagnostic(endpoint), account)

    @Synchronized
    fun find(endpoint: ServiceEndpoint, account: String): PasswordChangeFlow? =
        owners[key(endpoint, account)]

    fun reserve(endpoint: String, account: String, flow: PasswordChangeFlow): Boolean =
        reserve(ServiceEndpoint.diagnostic(endpoint), account, flow)

    @Synchronized
    fun reserve(endpoint: ServiceEndpoint, account: String, flow: PasswordChangeFlow): Boolean {
        val target = key(endpoint, account)
        val existing = owners[target]
        return when {
            // Reserving again with the same flow succeeds; any other flow is refused until the
            // owner resolves.
            existing != null -> existing === flow
            // When 32 keys are held, new keys are refused; no existing owner is evicted.
            owners.size >= MAX_OWNERS -> false
            else -> {
                owners[target] = flow
                true
            }
        }
    }

    fun resolved(endpoint: String, account: String, flow: PasswordChangeFlow) {
        resolved(ServiceEndpoint.diagnostic(endpoint), account, flow)
    }

    @Synchronized
    fun resolved(endpoint: ServiceEndpoint, account: String, flow: PasswordChangeFlow) {
        val target = key(endpoint, account)
        if (owners[target] === flow) owners.remove(target)
    }
}
