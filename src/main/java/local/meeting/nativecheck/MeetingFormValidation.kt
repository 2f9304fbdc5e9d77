/*
 * Normalizes meeting identifiers typed by users and validates a meeting plan, returning the first
 * error message that applies or null.
 */
package local.meeting.nativecheck

fun normalizeMeetingIdentifier(value: String): String {
    val trimmed = value.trim { it.isWhitespace() || it == '\u00A0' }
    // Full-width digits map to ASCII by offset. For example, '３' minus '０' is 3, which gives '3'.
    val normalized = trimmed.map { if (it in '０'..'９') '0' + (it - '０') else it }.joinToString("")
    // Only input made entirely of digits loses its inner spaces, so "１２３ ４５６" becomes "123456".
    // Input with any letter comes back trimmed but not converted.
    return if (normalized.all { it in '0'..'9' || it.isWhitespace() || it == '\u00A0' }) {
        normalized.filter { it in '0'..'9' }
    } else {
        trimmed
    }
}

fun meetingPlanValidation(
    principal: String,
    title: String,
    peers: List<String>,
    scheduled: Boolean,
    start: Long?,
    end: Long?,
): String? = when {
    !MeetingPlanningClient.id(principal) -> "请重新登录后创建会议。"
    title.isBlank() -> "请填写会议主题。"
    !MeetingPlanningClient.title(title) -> "请使用简短的单行会议主题。"
    peers.any { !MeetingPlanningClient.id(it) } -> "请检查参会联系人账号。"
    peers.distinct().size != peers.size -> "两个参会联系人账号不能相同。"
    peers.contains(principal) -> "无需将自己添加为参会联系人。"
    // Check order matters here: this null check guards the !! on the next two lines.
    scheduled && (start == null || end == null) -> "请选择有效的开始和结束时间。"
    scheduled && end!! <= start!! -> "结束时间需要晚于开始时间。"
    scheduled && !MeetingPlanningClient.times(start!!, end!!) -> "预约时间不可用，请重新选择。"
    else -> null
}
