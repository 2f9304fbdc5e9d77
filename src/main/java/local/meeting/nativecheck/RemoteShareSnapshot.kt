/*
 * Holds an immutable remote-share state, defaulting to an idle share with no offers, no selection
 * and a zero-sized frame.
 */
package local.meeting.nativecheck

data class RemoteShareSnapshot(
    val offers: List<String> = emptyList(),
    val selected: String? = null,
    val status: String = "IDLE",
    val revision: Long = 0L,
    val frameWidth: Int = 0,
    val frameHeight: Int = 0,
)
