/*
 * Holds the shared Compose colour constants in one object, so screens read the same palette from
 * Ui instead of repeating colour literals.
 */
package local.meeting.nativecheck

import androidx.compose.ui.graphics.Color

object Ui {
    val blue = Color(0xFF1D5CE5)
    val bg = Color(0xFFF2F2F7)
    val surface = Color(0xFFFFFFFF)
    val ink = Color(0xFF1C1C1E)
    val sub = Color(0xFF5B5B65)
    val line = Color(0xFFE1E6EF)
    val tint = Color(0xFFEDF3FF)
    val red = Color(0xFFC63242)
    val disabled = Color(0xFFE8EDF5)
    val disabledInk = Color(0xFF68758B)
    val success = Color(0xFF18784E)
    val room = Color(0xFFE9EEF6)
}
