/*
 * Reparents one view between two FrameLayout hosts, preview and fullscreen, so that it fills each
 * one with MATCH_PARENT. showFullscreen picks the target host, detaches the view from any earlier
 * parent and then adds it. Collapsing also resets scale and translation through applyZoom. After
 * remove sets the disposed flag, later showFullscreen calls do nothing.
 */
package local.meeting.nativecheck

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Moves a single view between its compact and fullscreen hosts.
 * Leaving fullscreen resets the view's zoom.
 */
internal class RemoteShareViewHosts(private val view: View) {
    val preview = FrameLayout(view.context)
    val fullscreen = FrameLayout(view.context)
    private var disposed = false

    fun applyZoom(zoom: RemoteShareZoom) {
        fullscreen.clipChildren = true
        fullscreen.clipToPadding = true
        view.scaleX = zoom.scale
        view.scaleY = zoom.scale
        view.translationX = zoom.offset.x
        view.translationY = zoom.offset.y
    }

    fun showFullscreen(expanded: Boolean) {
        if (disposed) return
        // The reset runs before the parent check, so the zoom is cleared even when the view
        // already sits in preview.
        if (!expanded) applyZoom(RemoteShareZoom())
        val destination = if (expanded) fullscreen else preview
        if (view.parent === destination) return
        (view.parent as? ViewGroup)?.removeView(view)
        destination.addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    fun remove(view: View) {
        disposed = true
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
