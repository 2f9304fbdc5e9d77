@file:JvmName("ProductionEntryWiringKt")

package local.meeting.nativecheck

/**
 * Sink for Twilio media diagnostics; every event is dropped.
 */
fun logTwilioDiagnostic(event: TwilioMediaDiagnostic) {
    // Diagnostics are not recorded.
}
