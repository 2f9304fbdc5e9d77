/*
 * Models sign-in outcomes: a business session, a required password change, denial, or unknown with
 * an optional change flow.
 */
package local.meeting.nativecheck

sealed class SignInResult {
    data class Business(val session: LocalRequestSession) : SignInResult()

    data class ChangeRequired(val flow: PasswordChangeFlow) : SignInResult()

    object Denied : SignInResult()

    data class Unknown(val flow: PasswordChangeFlow? = null) : SignInResult()
}
