/*
 * Owns at most one live QuerySession and one FriendRequestOperation per request id, all under the
 * instance lock. After close, openSearch and receivedRequest return null, closeSearch returns
 * false, and every held session and operation has been closed.
 */
package meeting.contacts.search

import meeting.contacts.FriendRequestOperation

class ContactsOwner {
    private val received = linkedMapOf<String, FriendRequestOperation>()
    private var search: QuerySession? = null
    private var closed = false

    @Synchronized
    fun openSearch(): QuerySession? {
        if (closed) return null
        // Opening a new search closes the previous one, so the stale session rejects later lookup
        // results.
        search?.close()
        return QuerySession().also { search = it }
    }

    @Synchronized
    fun closeSearch(session: QuerySession): Boolean {
        if (closed || search !== session) return false
        session.close()
        search = null
        return true
    }

    @Synchronized
    fun receivedRequest(confirmedPendingRequestId: String): FriendRequestOperation? {
        if (closed) return null
        // Repeated calls with the same id return the same operation; an empty id makes the
        // constructor throw.
        return received.getOrPut(confirmedPendingRequestId) {
            FriendRequestOperation(confirmedPendingRequestId)
        }
    }

    @Synchronized
    fun close() {
        closed = true
        search?.close()
        search = null
        received.values.forEach(FriendRequestOperation::close)
        received.clear()
    }
}
