package local.meeting.nativecheck

sealed class RealMeetingResult {
    /** Only Allowed carries an authorization; the other outcomes hold no data. */
    class Allowed(val authorization: RealMeetingAuthorization) : RealMeetingResult()

    data object Denied : RealMeetingResult()

    /** The answer was not confirmed but the request may be repeated (renewal keepalive). */
    data object Retryable : RealMeetingResult()

    data object NotConfigured : RealMeetingResult()

    data object Unavailable : RealMeetingResult()
}
