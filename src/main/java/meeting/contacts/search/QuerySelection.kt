/*
 * Target chosen from a FOUND result, tied to the input that was searched.
 */
package meeting.contacts.search

class QuerySelection internal constructor(
    val input: String,
    val targetId: String,
)
