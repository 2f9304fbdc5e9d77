/*
 * Holds a search query's input text, its phase and an optional lookup result.
 */
package meeting.contacts.search

data class QuerySnapshot(
    val input: String,
    val phase: QueryPhase,
    val result: LookupResult?,
)
