package local.meeting.nativecheck

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Shared body of the meeting's foreground services. start registers a request under a new token
 * and starts the service; once the service runs in the foreground each waiting request hears
 * ready, and a request hears unavailable when the system refuses the foreground start or stops the
 * service while the request is still held. stop drops one token; the service stops itself once no
 * request remains. Callbacks always run on the main thread.
 */
abstract class MeetingForegroundService : Service() {
    internal class Requests(
        private val service: Class<out MeetingForegroundService>,
        val channel: String,
        val channelName: String,
        val text: String,
        val notificationId: Int,
        val foregroundType: Int,
    ) {
        private class Request(val ready: () -> Unit, val unavailable: () -> Unit, var answered: Boolean = false)

        private val main = Handler(Looper.getMainLooper())
        private val held = LinkedHashMap<Long, Request>()
        private var nextToken = 0L

        val active: Boolean
            @Synchronized get() = held.isNotEmpty()

        fun start(context: Context, ready: () -> Unit, unavailable: () -> Unit): Long {
            val token = synchronized(this) { (++nextToken).also { held[it] = Request(ready, unavailable) } }
            try {
                ContextCompat.startForegroundService(context, Intent(context, service))
            } catch (error: RuntimeException) {
                // A refused start (for example from the background) leaves no request behind.
                synchronized(this) { held.remove(token) }
                throw error
            }
            return token
        }

        fun stop(context: Context, token: Long) {
            val empty = synchronized(this) { held.remove(token) != null && held.isEmpty() }
            if (empty) context.stopService(Intent(context, service))
        }

        // Answers every request that has not heard from the service yet.
        @Synchronized
        fun foreground(started: Boolean) {
            for ((token, request) in held.entries.toList()) {
                if (request.answered) continue
                request.answered = true
                if (!started) held.remove(token)
                main.post(if (started) request.ready else request.unavailable)
            }
        }

        // The service is gone; whatever is still held has lost it.
        @Synchronized
        fun destroyed() {
            val lost = held.values.toList()
            held.clear()
            lost.forEach { main.post(it.unavailable) }
        }
    }

    internal abstract val requests: Requests

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that arrives after every request was dropped ends the service at once.
        if (!requests.active) {
            stopSelf()
            return START_NOT_STICKY
        }
        val started = try {
            val manager = checkNotNull(getSystemService(NotificationManager::class.java))
            manager.createNotificationChannel(
                NotificationChannel(requests.channel, requests.channelName, NotificationManager.IMPORTANCE_LOW),
            )
            val notification = Notification.Builder(this, requests.channel)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("企业会议")
                .setContentText(requests.text)
                .setOngoing(true)
                .build()
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(requests.notificationId, notification, requests.foregroundType)
            } else {
                startForeground(requests.notificationId, notification)
            }
            true
        } catch (_: RuntimeException) {
            false
        }
        requests.foreground(started)
        if (!started) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        requests.destroyed()
        super.onDestroy()
    }
}
