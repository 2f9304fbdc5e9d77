/*
 * Holds one submitted safety report's identifier, category and current status.
 */
package local.meeting.nativecheck

data class SafetyReceipt(
    val id: String,
    val category: SafetyCategory,
    val status: SafetyReceiptStatus
)
