/*
 * A Compose field modifier that clips to a 12dp rounded shape before painting. It fills with
 * Ui.surface when enabled and Ui.bg otherwise, and draws a 1dp border in Ui.blue only when focused
 * and enabled, else Ui.line.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal fun Modifier.nativeFieldSurface(
    focused: Boolean,
    enabled: Boolean = true
): Modifier {
    val fieldShape = RoundedCornerShape(12.dp)
    return clip(fieldShape)
        .background(if (enabled) Ui.surface else Ui.bg)
        .border(1.dp, if (focused && enabled) Ui.blue else Ui.line, fieldShape)
}
