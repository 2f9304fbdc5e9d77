package local.meeting.nativecheck

import android.content.Context

/**
 * The app's Application (manifest android:name). It keeps the application context for code that
 * has none of its own, such as MeetingViewModel's default permission checks.
 */
class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @Volatile
        private var instance: Context? = null

        /** Throws IllegalStateException before the application has been created. */
        fun requireInstance(): Context = checkNotNull(instance) { "application not created" }
    }
}
