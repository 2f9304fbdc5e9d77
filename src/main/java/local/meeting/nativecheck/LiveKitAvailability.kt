/*
 * Lists the outcomes a LiveKit availability check can report.
 */
package local.meeting.nativecheck

enum class LiveKitAvailability {
    SUPPORTED,
    UNSUPPORTED,
    UNAVAILABLE,
    DENIED
}
