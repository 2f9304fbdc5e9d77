/*
 * Enumerates safety report categories, each carrying a fixed display label string.
 */
package local.meeting.nativecheck

enum class SafetyCategory(val label: String) {
    CONTENT("不当内容"),
    HARASSMENT("骚扰或威胁"),
    ACCOUNT_DELETION("账号注销申请")
}
