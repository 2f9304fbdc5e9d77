package local.meeting.nativecheck

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class RemoteShareDoubleTapHandler(
    private val base: Float,
    private val frame: Long,
    private val zoomState: MutableState<RemoteShareZoom>,
    private val viewportState: MutableState<IntSize>,
    private val fillState: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Scales up to 1% above base still count as unzoomed, so a double tap zooms in instead of
        // resetting. With base 2.0 the cutoff is 2.02.
        detectTapGestures(
            onDoubleTap = { position ->
                // Already zoomed past the base scale: reset; otherwise zoom 2x around the tap.
                zoomState.value =
                    if (zoomState.value.scale > 1.01f * base) {
                        RemoteShareZoom(base)
                    } else {
                        // A tap carries no pan, so Offset.Zero is passed. Viewport and fill are
                        // read when the tap lands.
                        zoomState.value.transform(
                            viewportState.value,
                            frame,
                            position,
                            Offset.Zero,
                            2f,
                            fillState.value,
                        )
                    }
            },
        )
    }
}
