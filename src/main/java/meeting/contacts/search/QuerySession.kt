/*
 * Runs a search box as a synchronized state machine. edit stores the text and resets to IDLE,
 * query issues a LookupAttempt and moves to LOADING, and only that attempt may then report
 * completed or failed. A FOUND result with a requestable candidate produces a QuerySelection,
 * which callers can later check with isCurrentSelection. Any edit or new query drops the pending
 * attempt, the selection and the failed input.
 */
package meeting.contacts.search

class QuerySession {
    private var active: LookupAttempt? = null
    private var selected: QuerySelection? = null
    private var failedInput: String? = null
    private var current = QuerySnapshot("", QueryPhase.IDLE, null)

    @Synchronized
    fun snapshot(): QuerySnapshot = current

    @Synchronized
    fun edit(raw: String): Boolean {
        // Identical text is ignored, so re-entering the same string keeps a FOUND result and its
        // selection.
        if (current.phase == QueryPhase.CLOSED || raw == current.input) return false
        active = null
        selected = null
        failedInput = null
        current = QuerySnapshot(raw, QueryPhase.IDLE, null)
        return true
    }

    @Synchronized
    fun query(): LookupAttempt? {
        if (current.phase == QueryPhase.CLOSED || current.phase == QueryPhase.LOADING) return null
        // Blank input such as "  " records EMPTY_SUBMITTED without issuing a lookup.
        if (current.input.isBlank()) {
            current = QuerySnapshot(current.input, QueryPhase.EMPTY_SUBMITTED, null)
            return null
        }
        return issue(current.input)
    }

    @Synchronized
    fun retryQuery(): LookupAttempt? {
        if (current.phase != QueryPhase.FAILED) return null
        // failedInput is set only by failed and cleared on every other transition, so it is
        // non-null whenever the phase is FAILED.
        return issue(checkNotNull(failedInput))
    }

    @Synchronized
    fun completed(attempt: LookupAttempt, result: LookupResult): Boolean {
        if (!owns(attempt)) return false
        current = when (result) {
            is LookupResult.Found -> QuerySnapshot(attempt.input, QueryPhase.FOUND, result)
            LookupResult.NotFound -> QuerySnapshot(attempt.input, QueryPhase.NOT_FOUND, result)
        }
        // Example: Found(QueryCandidate("u1", false)) still yields FOUND but no selection, because
        // canRequest is false.
        selected = if (result is LookupResult.Found && result.candidate.canRequest && result.candidate.targetId.isNotEmpty()) {
            QuerySelection(attempt.input, result.candidate.targetId)
        } else null
        active = null
        failedInput = null
        return true
    }

    @Synchronized
    fun failed(attempt: LookupAttempt): Boolean {
        if (!owns(attempt)) return false
        failedInput = attempt.input
        selected = null
        current = QuerySnapshot(attempt.input, QueryPhase.FAILED, null)
        active = null
        return true
    }

    @Synchronized
    fun selection(): QuerySelection? = selected

    /**
     * Uses equality, which for the plain QuerySelection class is identity, so only the exact
     * object returned by selection matches.
     */
    @Synchronized
    fun isCurrentSelection(selection: QuerySelection): Boolean =
        current.phase == QueryPhase.FOUND && selected == selection

    @Synchronized
    fun close() {
        active = null
        selected = null
        failedInput = null
        current = QuerySnapshot("", QueryPhase.CLOSED, null)
    }

    private fun issue(raw: String): LookupAttempt {
        val next = LookupAttempt(raw)
        active = next
        selected = null
        failedInput = null
        current = QuerySnapshot(raw, QueryPhase.LOADING, null)
        return next
    }

    /**
     * Uses identity, so once edit or a new query replaces active, a late result for the old
     * attempt returns false.
     */
    private fun owns(attempt: LookupAttempt): Boolean =
        current.phase == QueryPhase.LOADING && active === attempt
}
