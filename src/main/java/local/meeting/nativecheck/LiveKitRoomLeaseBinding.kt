/*
 * Data holder tying room, identity, server and token expiry; toString hides every field.
 */
package local.meeting.nativecheck

data class LiveKitRoomLeaseBinding(
    val roomName: String,
    val identity: String,
    val serverUrl: String,
    val tokenExpiresAtMillis: Long,
) {
    override fun toString(): String = "LiveKitRoomLeaseBinding(REDACTED)"
}
