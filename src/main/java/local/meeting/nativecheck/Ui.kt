package local.meeting.nativecheck

import androidx.compose.ui.graphics.Color

/**
 * Shared colors in 0xAARRGGBB form; every value here is fully opaque.
 */
object Ui {
    val Blue = Color(0xFF1D5CE5)
    val Bg = Color(0xFFF2F2F7)
    val Surface = Color(0xFFFFFFFF)
    val Ink = Color(0xFF1C1C1E)
    val Sub = Color(0xFF5B5B65)
    val Line = Color(0xFFE1E6EF)
    val Tint = Color(0xFFEDF3FF)
    val Red = Color(0xFFC63242)
    val Disabled = Color(0xFFE8EDF5)
    val DisabledInk = Color(0xFF68758B)
    val Success = Color(0xFF18784E)
    val Room = Color(0xFFE9EEF6)
}
