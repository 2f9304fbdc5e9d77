/*
 * Immutable snapshot of authentication state; every field has a default, so a no-argument instance
 * starts idle in LOGIN.
 */
package local.meeting.nativecheck

/**
 * Being a data class, changed states can come from copy() on one field, leaving the rest
 * unchanged.
 */
data class AuthenticationSnapshot(
    val phase: AuthenticationPhase = AuthenticationPhase.LOGIN,
    val busy: Boolean = false,
    val error: AuthenticationError? = null,
    val sessionExpired: Boolean = false,
    val restoration: AccountRestoration = AccountRestoration.FINISHED,
)
