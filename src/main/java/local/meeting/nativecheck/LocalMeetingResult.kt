/*
 * Represents the outcome of a meeting check: allowed with an authorization, or denied, not
 * configured or unavailable.
 */
package local.meeting.nativecheck

sealed class LocalMeetingResult {
    class Allowed(val authorization: LocalMeetingAuthorization) : LocalMeetingResult()

    data object Denied : LocalMeetingResult()

    data object NotConfigured : LocalMeetingResult()

    data object Unavailable : LocalMeetingResult()
}
