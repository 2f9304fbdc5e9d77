package local.meeting.nativecheck

/**
 * An out-of-range index still throws rather than returning null.
 */
class ContactsScreenItemType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but no content type is given for it.
        items[index]
        return null
    }
}
