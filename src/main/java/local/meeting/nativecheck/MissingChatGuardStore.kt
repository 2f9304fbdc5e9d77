/*
 * A ChatGuardStore whose read always returns Blocked and whose persist and clear always return
 * false.
 */
package local.meeting.nativecheck

internal object MissingChatGuardStore : ChatGuardStore {
    override fun read(): ChatGuardRead = ChatGuardRead.Blocked
    override fun persist(original: ChatGuard) = false
    override fun clear(original: ChatGuard) = false
}
