/*
 * Authentication phases: login, password change, password unknown and business.
 */
package local.meeting.nativecheck

enum class AuthenticationPhase {
    LOGIN,
    PASSWORD_CHANGE,
    PASSWORD_UNKNOWN,
    BUSINESS
}
