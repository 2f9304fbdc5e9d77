package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun formatPlanTime(value: Long): String {
    // Zero marks an instant meeting, not a real timestamp.
    if (value == 0L) return "即刻会议"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(value))
}

@Suppress("ReturnCount") // 拒绝格式不完整、越界或不存在的日期，再返回解析出的毫秒时间戳。
fun parsePlanTime(value: String): Long? {
    return try {
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. A new formatter per call avoids sharing SimpleDateFormat's mutable state.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).apply { isLenient = false }
        val position = ParsePosition(0)
        val parsed = formatter.parse(value, position)?.time ?: return null
        // SimpleDateFormat 会接受末尾多余字符，位置检查确保输入完全匹配 yyyy-MM-dd HH:mm。
        if (position.index != value.length) return null
        // Formatting the result back must reproduce the input exactly, so single-digit fields that
        // non-lenient parsing still accepts are rejected.
        parsed.takeIf { formatPlanTime(it) == value }
    } catch (exception: Exception) {
        null
    }
}

/**
 * Any unrecognised status, including empty, shows as ended.
 */
private fun statusText(value: String): String = when (value) {
    "SCHEDULED" -> "预约中"
    "ACTIVE" -> "进行中"
    "CANCELLED" -> "已取消"
    else -> "已结束"
}

@Composable
private fun PlanAction(label: String, tag: String, enabled: Boolean = true, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(48.dp).testTag(tag)
            .clickable(enabled = enabled, role = Role.Button, onClick = action).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled actions use the secondary colour and also ignore clicks.
        Label(label, Modifier.weight(1f), 14, 22, color = if (enabled) Ui.blue else Ui.sub)
        Label("›", color = Ui.sub)
    }
}

@Composable
private fun PlanField(label: String, tag: String, value: String, change: (String) -> Unit) {
    Label(label)
    BasicTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth().heightIn(48.dp).background(Color(0xFFEDF1F5)).padding(12.dp)
            .testTag(tag).semantics { contentDescription = label },
        singleLine = true,
    )
}
