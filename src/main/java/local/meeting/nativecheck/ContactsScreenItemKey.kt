package local.meeting.nativecheck

class ContactsScreenItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The items lookup runs first, so an out-of-range index throws before key is called.
        return key(index, items[index])
    }
}
