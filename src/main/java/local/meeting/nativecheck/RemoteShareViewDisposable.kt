/*
 * Compose effect cleanup for a remote-share view: on dispose it unbinds the view from the model if
 * ready, then removes it from the hosts.
 */
package local.meeting.nativecheck

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class RemoteShareViewDisposable(
    private val ready: Boolean,
    private val model: MeetingViewModel,
    private val view: View,
    private val hosts: RemoteShareViewHosts,
) : DisposableEffectResult {
    override fun dispose() {
        if (ready) model.unbindRemoteShareView(view)
        // Runs even when ready was false, so a view that was never unbound still leaves the hosts.
        hosts.remove(view)
    }
}
