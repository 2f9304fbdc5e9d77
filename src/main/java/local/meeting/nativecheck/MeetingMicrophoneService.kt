package local.meeting.nativecheck

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Foreground service of type microphone: while a media session holds a request, capture may go on
 * with the app in the background. ready means the microphone may be opened; unavailable means the
 * system refused or stopped the service.
 */
class MeetingMicrophoneService : MeetingForegroundService() {
    override val requests: Requests get() = Companion.requests

    companion object {
        internal val requests = Requests(
            MeetingMicrophoneService::class.java,
            "meeting-microphone",
            "会议麦克风",
            "会议麦克风使用中",
            7101,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )

        fun start(context: Context, ready: () -> Unit, unavailable: () -> Unit): Long =
            requests.start(context, ready, unavailable)

        fun stop(context: Context, token: Long) = requests.stop(context, token)

        /** True while a media session holds the microphone service. */
        val hasActiveRequest: Boolean
            get() = requests.active

        /**
         * A background microphone needs the foreground-service permissions in the app's manifest
         * (FOREGROUND_SERVICE_MICROPHONE from API 34) as well as RECORD_AUDIO.
         */
        fun hasRequiredManifestPermissions(): Boolean {
            val context = Application.requireInstance()
            val requested = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions.orEmpty().toSet()
            val needed = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE) +
                if (Build.VERSION.SDK_INT >= 34) listOf(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE) else emptyList()
            return requested.containsAll(needed)
        }
    }
}
