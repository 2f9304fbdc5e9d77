package local.meeting.nativecheck

/**
 * Diagnostic carrying only an event name and an optional numeric SDK code.
 */
data class TwilioMediaDiagnostic(
    val event: String,
    val sdkCode: Int = 0,
)
