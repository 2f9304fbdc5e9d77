/*
 * Immutable first-test parameters that the bootstrap checks before any profile directory is
 * created.
 */
package local.meeting.nativecheck

data class AndroidFirstTestPlan(
    val runId: String,
    val profileId: String,
    val origin: String,
    val principalId: String,
    val peerId: String,
    val sdkAppId: Int,
    val notBeforeMs: Long,
    val expiresAtMs: Long
)
