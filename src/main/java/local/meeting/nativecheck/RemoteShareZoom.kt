package local.meeting.nativecheck

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

internal data class RemoteShareZoom(
    val scale: Float = 1f,
    val offset: Offset = Offset.Zero,
) {
    /**
     * @param viewport remote-share viewport size
     * @param frame media frame size; an empty size falls back to the viewport
     * @param factor zoom factor applied to the current scale before clamping
     * @param fill when true, the minimum scale crops the frame to fill the viewport
     */
    fun transform(
        viewport: IntSize,
        frame: IntSize,
        centroid: Offset,
        pan: Offset,
        factor: Float,
        fill: Boolean = true,
    ): RemoteShareZoom {
        // Empty viewports and non-finite or non-positive inputs return this zoom unchanged instead
        // of producing NaN offsets.
        if (viewport.width <= 0 || viewport.height <= 0 ||
            !factor.isFinite() ||
            factor <= 0f ||
            !pan.x.isFinite() ||
            !pan.y.isFinite() ||
            !centroid.x.isFinite() ||
            !centroid.y.isFinite()
        ) {
            return this
        }
        val minimum = baseScale(viewport, frame, fill)
        // Scale stays between the base scale and four times it, so a minimum of 1.5 allows up to
        // 6.
        val nextScale = (scale * factor).coerceIn(minimum, minimum * 4f)
        val viewportCenter = Offset(viewport.width / 2f, viewport.height / 2f)
        // Centroid relative to the viewport center, kept fixed while scaling
        val focus = centroid - viewportCenter
        // Scaling about the focus keeps the pinch point still. With offset 0, focus 100 and a
        // ratio of 2, the offset becomes -100, and then pan is added.
        val zoomedOffset = ((offset - focus) * (nextScale / scale)) + focus + pan
        val source = frame.takeIf { it.width > 0 && it.height > 0 } ?: viewport
        val fit = min(viewport.width / source.width.toFloat(), viewport.height / source.height.toFloat())
        val zoomedWidth = source.width * fit * nextScale
        val zoomedHeight = source.height * fit * nextScale
        // Panning is limited to half the overflow on each axis. An axis with no overflow is pinned
        // to center.
        val maxX = max(0f, (zoomedWidth - viewport.width) / 2f)
        val maxY = max(0f, (zoomedHeight - viewport.height) / 2f)
        val bounded = Offset(
            x = if (maxX == 0f) 0f else zoomedOffset.x.coerceIn(-maxX, maxX),
            y = if (maxY == 0f) 0f else zoomedOffset.y.coerceIn(-maxY, maxY),
        )
        return copy(
            scale = nextScale,
            offset = bounded,
        )
    }

    companion object {
        /** The aspect-preserving crop scale that fills a remote-share viewport, or 1f when not filling or a size is empty. */
        fun baseScale(viewport: IntSize, frame: IntSize, fill: Boolean = true): Float {
            if (!fill || viewport.width <= 0 || viewport.height <= 0 ||
                frame.width <= 0 || frame.height <= 0
            ) return 1f
            val viewportAspect = viewport.width.toFloat() / viewport.height
            val frameAspect = frame.width.toFloat() / frame.height
            // A 16:9 viewport (1.78) and a 4:3 frame (1.33) give about 1.33, the crop needed to
            // cover the viewport.
            return max(viewportAspect, frameAspect) / min(viewportAspect, frameAspect)
        }
    }
}
