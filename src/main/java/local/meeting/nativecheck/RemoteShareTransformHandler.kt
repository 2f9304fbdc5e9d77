package local.meeting.nativecheck

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class RemoteShareTransformHandler(
    private val frame: Long,
    private val zoomState: MutableState<RemoteShareZoom>,
    private val viewportState: MutableState<IntSize>,
    private val fillState: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Rotation is ignored. Pan and zoomChange are per-event deltas, so each event builds on
        // the latest state. Viewport and fill are reread every event, so changes apply
        // mid-gesture.
        detectTransformGestures(
            onGesture = { centroid, pan, zoomChange, _ ->
                zoomState.value =
                    zoomState.value.transform(
                        viewportState.value,
                        frame,
                        centroid,
                        pan,
                        zoomChange,
                        fillState.value,
                    )
            },
        )
    }
}
