/*
 * Lets one owner hold the lease at a time, under a lock on the lease. A second acquire fails even
 * for the same owner. Release succeeds only for the exact owner instance.
 */
package local.meeting.nativecheck

class ChatProcessLease {
    private var active: Any? = null

    fun acquire(owner: Any): Boolean =
        synchronized(this) {
            if (active != null) {
                false
            } else {
                active = owner
                true
            }
        }

    fun release(owner: Any): Boolean =
        synchronized(this) {
            // Compared by identity, so an equal but distinct owner object cannot release the
            // lease.
            if (active !== owner) {
                false
            } else {
                active = null
                true
            }
        }
}
