/*
 * Outcomes of reading the guard store: Empty, NotVerified, Blocked, or a stored guard.
 */
package local.meeting.nativecheck

sealed class ChatGuardRead {
    data object Empty : ChatGuardRead()
    data object NotVerified : ChatGuardRead()
    data object Blocked : ChatGuardRead()
    data class Original(val guard: ChatGuard) : ChatGuardRead()
}
