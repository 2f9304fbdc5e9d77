/*
 * Groups the current safety blocks and receipts into a single value.
 */
package local.meeting.nativecheck

data class SafetyState(
    val blocks: List<SafetyBlock>,
    val receipts: List<SafetyReceipt>
)
