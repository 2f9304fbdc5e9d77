/*
 * Outcome of a lookup: either a found candidate or NotFound.
 */
package meeting.contacts.search

sealed interface LookupResult {
    data class Found(val candidate: QueryCandidate) : LookupResult
    data object NotFound : LookupResult
}
