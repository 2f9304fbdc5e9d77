/*
 * Authentication failure kinds: denied, unavailable or recovery required.
 */
package local.meeting.nativecheck

enum class AuthenticationError {
    DENIED,
    UNAVAILABLE,
    RECOVERY_REQUIRED
}
