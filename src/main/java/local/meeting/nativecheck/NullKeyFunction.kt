/*
 * A function that ignores its argument and always returns null, typed as Void?.
 */
package local.meeting.nativecheck

object NullKeyFunction : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
