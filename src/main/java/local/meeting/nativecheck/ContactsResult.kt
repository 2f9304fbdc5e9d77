package local.meeting.nativecheck

/**
 * The closed set of outcomes of a contacts read: a loaded page of contact
 * IDs, the read being denied, or the read being unavailable.
 */
sealed class ContactsResult {
    /**
     * Only this outcome carries a page; Denied and Unavailable carry no data.
     */
    data class Page(val page: ContactsPage) : ContactsResult()
    data object Denied : ContactsResult()
    data object Unavailable : ContactsResult()
}
