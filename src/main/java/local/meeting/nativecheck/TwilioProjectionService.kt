package local.meeting.nativecheck

import android.content.Context
import android.content.pm.ServiceInfo

/**
 * Foreground service of type mediaProjection, which must be running before a screen capture
 * starts. onStarted means the capture may begin; onFailed means the system refused or stopped the
 * service, which ends the share.
 */
class TwilioProjectionService : MeetingForegroundService() {
    override val requests: Requests get() = Companion.requests

    companion object {
        internal val requests = Requests(
            TwilioProjectionService::class.java,
            "meeting-projection",
            "屏幕共享",
            "正在共享屏幕",
            7103,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        )

        fun start(context: Context, onStarted: () -> Unit, onFailed: () -> Unit): Long =
            requests.start(context, onStarted, onFailed)

        fun stop(context: Context, id: Long) = requests.stop(context, id)
    }
}
