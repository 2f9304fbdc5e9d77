/*
 * Tracks one received friend request through a small state machine. start or retry hands out a
 * RequestAttempt and moves to PROCESSING, and only that handed-out attempt can report success,
 * confirmed failure or an unknown outcome. An unknown outcome keeps the attempt active, so
 * reconcile can later settle it as COMPLETED or FAILED. Every public method is synchronized on the
 * instance, and snapshot returns the current immutable RequestSnapshot.
 */
package meeting.contacts

class FriendRequestOperation(private val requestId: String) {
    /**
     * The attempt last issued. owns compares it by equality, which for the plain RequestAttempt
     * class is identity, so results carrying any other attempt are ignored.
     */
    private var activeAttempt: RequestAttempt? = null
    private var current: RequestSnapshot

    init {
        require(requestId.isNotEmpty()) { "A confirmed requestId is required" }
        current = RequestSnapshot(requestId, RequestPhase.PENDING, null)
    }

    @Synchronized
    fun snapshot(): RequestSnapshot = current

    @Synchronized
    fun start(action: RequestAction): RequestAttempt? {
        if (current.phase != RequestPhase.PENDING) return null
        return issue(action)
    }

    @Synchronized
    fun retry(): RequestAttempt? {
        if (current.phase != RequestPhase.FAILED) return null
        // A FAILED snapshot is always written with the failed attempt's action, so retry reissues
        // that same action.
        return issue(checkNotNull(current.action))
    }

    @Synchronized
    fun succeeded(attempt: RequestAttempt): Boolean {
        if (!owns(attempt, RequestPhase.PROCESSING)) return false
        current = RequestSnapshot(requestId, RequestPhase.COMPLETED, attempt.action)
        activeAttempt = null
        return true
    }

    @Synchronized
    fun confirmedFailure(attempt: RequestAttempt): Boolean {
        if (!owns(attempt, RequestPhase.PROCESSING)) return false
        current = RequestSnapshot(requestId, RequestPhase.FAILED, attempt.action)
        activeAttempt = null
        return true
    }

    @Synchronized
    fun outcomeUnknown(attempt: RequestAttempt): Boolean {
        if (!owns(attempt, RequestPhase.PROCESSING)) return false
        // activeAttempt stays set so reconcile can still match this attempt. Meanwhile start and
        // retry both return null, because neither accepts OUTCOME_UNKNOWN.
        current = RequestSnapshot(requestId, RequestPhase.OUTCOME_UNKNOWN, attempt.action)
        return true
    }

    @Synchronized
    fun reconcile(attempt: RequestAttempt, outcome: ResolvedOutcome): Boolean {
        if (!owns(attempt, RequestPhase.OUTCOME_UNKNOWN)) return false
        val phase = when (outcome) {
            ResolvedOutcome.SUCCEEDED -> RequestPhase.COMPLETED
            ResolvedOutcome.CONFIRMED_NO_EFFECT -> RequestPhase.FAILED
        }
        current = RequestSnapshot(requestId, phase, attempt.action)
        activeAttempt = null
        return true
    }

    @Synchronized
    fun close() {
        // After this, every method except snapshot returns null or false, since none of them
        // accepts the CLOSED phase.
        activeAttempt = null
        current = RequestSnapshot(requestId, RequestPhase.CLOSED, null)
    }

    private fun issue(action: RequestAction): RequestAttempt {
        val attempt = RequestAttempt(requestId, action)
        activeAttempt = attempt
        current = RequestSnapshot(requestId, RequestPhase.PROCESSING, action)
        return attempt
    }

    /**
     * Example: after outcomeUnknown, succeeded(attempt) returns false because the phase is
     * OUTCOME_UNKNOWN, not PROCESSING.
     */
    private fun owns(attempt: RequestAttempt, phase: RequestPhase): Boolean =
        current.phase == phase && activeAttempt == attempt
}
