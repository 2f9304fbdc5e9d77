/*
 * Token for one search lookup, holding the input it was issued for.
 */
package meeting.contacts.search

class LookupAttempt internal constructor(
    val input: String,
)
