/*
 * A lookup answer that separates a found contact, a definite absence and an unavailable lookup.
 */
package local.meeting.nativecheck

sealed class ContactLookupResult {
    data class Found(val contact: ContactLookup) : ContactLookupResult()

    data object NotFound : ContactLookupResult()

    data object Unavailable : ContactLookupResult()
}
