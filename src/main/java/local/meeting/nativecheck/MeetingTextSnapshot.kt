/*
 * Immutable state whose defaults give a DISABLED phase, no rows and every Boolean flag false.
 */
package local.meeting.nativecheck

internal data class MeetingTextSnapshot(
    val phase: String = "DISABLED",
    val message: String = "请先选择并进入会议，再使用会中文字。",
    val rows: List<MeetingTextRecord> = emptyList(),
    val original: MeetingTextOriginal? = null,
    val busy: Boolean = false,
    val canSend: Boolean = false,
    val canRead: Boolean = false,
    val maxTextBytes: Int = 512,
    val visitId: String? = null,
)
