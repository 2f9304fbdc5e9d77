/*
 * Puts a fixed plain-text value on the Compose clipboard, then sets the given flag so the screen
 * can show that it was copied.
 */
package local.meeting.nativecheck

import android.content.ClipData
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyOperatorQq(
    clipboard: Clipboard,
    copiedOperatorQq: MutableState<Boolean>,
) {
    val clip = ClipData.newPlainText(
        "运营方 QQ",
        "100000001",
    )
    clipboard.setClipEntry(ClipEntry(clip))
    // Runs only after setClipEntry returns, so a throw leaves the flag unchanged.
    copiedOperatorQq.value = true
}
