/*
 * Maps a list index to the content type computed for the item there; an index outside the list
 * throws.
 */
package local.meeting.nativecheck

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
