/*
 * Compose effect cleanup that takes the hosts out of fullscreen on dispose, but only when
 * constructed with fullscreen true.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.DisposableEffectResult

internal class RemoteShareFullscreenDisposable(
    private val fullscreen: Boolean,
    private val hosts: RemoteShareViewHosts,
) : DisposableEffectResult {
    override fun dispose() {
        if (fullscreen) hosts.showFullscreen(false)
    }
}
