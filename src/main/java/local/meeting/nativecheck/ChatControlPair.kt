/*
 * Holds a peer mapping plus a freshness check. The first false from the check revokes the pair for
 * good, and renew swaps both only while the pair is still current.
 */
package local.meeting.nativecheck

internal class ChatControlPair(initial: Map<String, String>, current: () -> Boolean) {
    @Volatile
    var mapping = initial.toMap()
        private set
    @Volatile
    private var checkCurrent = current
    @Volatile
    private var revoked = false

    fun isCurrent(): Boolean {
        if (revoked) return false
        val current = checkCurrent()
        if (!current) revoked = true
        return current
    }

    fun renew(mapping: Map<String, String>, current: () -> Boolean): Boolean {
        if (!isCurrent()) return false
        this.mapping = mapping.toMap()
        checkCurrent = current
        return true
    }

    fun revoke() { revoked = true }
}
