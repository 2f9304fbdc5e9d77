/*
 * Lookup match; a selection needs canRequest true and a non-empty targetId.
 */
package meeting.contacts.search

data class QueryCandidate(
    val targetId: String,
    val canRequest: Boolean,
)
