package local.meeting.nativecheck

internal enum class AuthenticationPhase {
    LOGIN,
    PASSWORD_CHANGE,
    PASSWORD_UNKNOWN,
    BUSINESS
}
