package local.meeting.nativecheck

import android.content.Context
import android.content.pm.ServiceInfo

/**
 * Foreground service of type mediaPlayback that keeps the meeting's audio playing with the app in
 * the background. ready means the room may be shown as entered; unavailable means the system
 * refused or stopped the service.
 */
class MeetingPlaybackService : MeetingForegroundService() {
    override val requests: Requests get() = Companion.requests

    companion object {
        internal val requests = Requests(
            MeetingPlaybackService::class.java,
            "meeting-playback",
            "会议音频",
            "会议进行中",
            7102,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )

        fun start(context: Context, ready: () -> Unit, unavailable: () -> Unit): Long =
            requests.start(context, ready, unavailable)

        fun stop(context: Context, token: Long) = requests.stop(context, token)
    }
}
