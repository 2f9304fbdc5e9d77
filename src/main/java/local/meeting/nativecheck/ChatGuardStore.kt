/*
 * Contract for reading, persisting and clearing one stored ChatGuard.
 */
package local.meeting.nativecheck

interface ChatGuardStore {
    fun read(): ChatGuardRead

    fun persist(original: ChatGuard): Boolean

    fun clear(original: ChatGuard): Boolean
}
