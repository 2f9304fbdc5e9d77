/*
 * Supplies trusted time bounds; null fails time checks without latching a fault.
 */
package meeting.tencent.chat

fun interface ProviderTrustedTime {
    fun bounds(): ProviderBounds?
}
