/*
 * Immutable value bundling contacts state: a phase, contact ids with a cursor, add-contact input
 * flags, an attempt, and a lookup query with its result.
 */
package local.meeting.nativecheck

import meeting.contacts.search.QueryPhase
import meeting.contacts.search.QuerySnapshot

/**
 * Every property has a default, so ContactsSnapshot() yields an idle, empty state whose lookup
 * also sits at QueryPhase.IDLE; updates produce new instances through the data-class copy.
 */
data class ContactsSnapshot(
    val phase: ContactsPhase = ContactsPhase.IDLE,
    val principalId: String? = null,
    val contactIds: List<String> = emptyList(),
    val nextCursor: String? = null,
    val adding: Boolean = false,
    val recipient: String = "",
    val invalidInput: Boolean = false,
    val attempt: ContactAttemptSnapshot? = null,
    val lookup: QuerySnapshot = QuerySnapshot("", QueryPhase.IDLE, null),
    val lookupResult: ContactLookup? = null,
    val loginAccount: String? = null,
)
