/*
 * Pairs a block entry's id with its account string.
 */
package local.meeting.nativecheck

data class SafetyBlock(
    val id: String,
    val account: String,
)
