package local.meeting.nativecheck

/**
 * A receipt is only ever received or resolved, nothing between.
 */
internal enum class SafetyReceiptStatus { RECEIVED, RESOLVED }
