/*
 * Runs one screen-share attempt from consent to teardown. The consent result starts a foreground
 * service, and that service's start callback runs capture, which builds a screen track and
 * publishes it. STARTED is sent once the first frame has arrived and published has confirmed the
 * same track. Any denial, error or timeout goes through stop, which emits STOPPED at most once.
 */
package local.meeting.nativecheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.ScreenCapturer

internal class TwilioMeetingProjection(
    private val app: Context,
    private val handler: Handler,
    private val local: LocalParticipant,
    private val canCapture: () -> Boolean,
    private val events: (ShareEvent, Int?) -> Unit,
) {
    /**
     * Used for both deadlines; if STARTED has not been reported in time, it stops the share with
     * the failed code.
     */
    private val startTimeout = Runnable { stop(PROJECTION_FAILED) }
    /**
     * Set only while the consent screen is pending, so stop can cancel it.
     */
    private var consent: Long? = null
    private var foregroundService: Long? = null
    private var track: LocalVideoTrack? = null
    private var firstFrame = false
    private var published = false
    private var started = false
    private var stopped = false

    fun request() {
        try {
            consent = TwilioProjectionConsentActivity.request(app) { code, data ->
                consent = null
                // A result that arrives after stop must not start a service for a share that has
                // already ended.
                if (stopped) return@request
                if (code != Activity.RESULT_OK || data == null || !canCapture()) { stop(PROJECTION_DENIED); return@request }
                try {
                    foregroundService = TwilioProjectionService.start(
                        app,
                        { capture(code, data) },
                        { stop(PROJECTION_FAILED) },
                    )
                } catch (error: RuntimeException) { stop(PROJECTION_FAILED) }
            }
            // Sixty seconds covers consent and service start; capture then swaps this for a
            // ten-second wait for the first frame and publish confirmation.
            handler.postDelayed(startTimeout, 60_000L)
        } catch (error: RuntimeException) { stop(PROJECTION_FAILED) }
    }

    private fun capture(code: Int, data: Intent) {
        if (stopped || !canCapture()) { stop(PROJECTION_DENIED); return }
        try {
            val capturer = ScreenCapturer(app, code, data, object : ScreenCapturer.Listener {
                // Posting keeps every state change on the handler thread rather than the
                // capturer's callback thread.
                override fun onScreenCaptureError(error: String) { this@TwilioMeetingProjection.handler.post { stop(PROJECTION_FAILED) } }
                override fun onFirstFrameAvailable() { this@TwilioMeetingProjection.handler.post { firstFrame = true; reportStarted() } }
            })
            track = checkNotNull(LocalVideoTrack.create(app, true, capturer, TWILIO_SCREEN_TRACK))
            check(local.publishTrack(checkNotNull(track)))
            handler.removeCallbacks(startTimeout)
            handler.postDelayed(startTimeout, 10_000L)
        } catch (error: RuntimeException) { stop(PROJECTION_FAILED) }
    }

    fun published(publishedTrack: LocalVideoTrack?) {
        // Matches against the current track, so confirmations for a released or different track
        // are ignored.
        if (publishedTrack != null && publishedTrack == track) { published = true; reportStarted() }
    }

    fun failed(failedTrack: LocalVideoTrack, code: Int) { if (failedTrack == track) stop(code) }

    fun setConnected(connected: Boolean) {
        if (stopped) return
        // Enabled only while connected and capture is still allowed; a throw ends the share.
        runCatching { track?.enable(connected && canCapture()) }.onFailure { stop(PROJECTION_FAILED) }
        if (connected) reportStarted()
    }

    private fun reportStarted() {
        // firstFrame and published may arrive in either order; each arrival calls here, and the
        // second one reports.
        if (stopped || started || !firstFrame || !published || !canCapture()) return
        started = true
        handler.removeCallbacks(startTimeout)
        events(ShareEvent.STARTED, null)
    }

    fun stop(code: Int? = null) {
        if (stopped) return
        stopped = true
        handler.removeCallbacks(startTimeout)
        consent?.let { TwilioProjectionConsentActivity.cancel(it) }
        consent = null
        val screenTrack = track
        track = null
        if (screenTrack != null) {
            // Each step is wrapped on its own, so a failing disable or unpublish still lets
            // release and the service stop run.
            runCatching { screenTrack.enable(false) }
            runCatching { local.unpublishTrack(screenTrack) }
            runCatching { screenTrack.release() }
        }
        foregroundService?.let { runCatching { TwilioProjectionService.stop(app, it) } }
        foregroundService = null
        events(ShareEvent.STOPPED, code)
    }

    private companion object {
        const val PROJECTION_DENIED = -2410
        const val PROJECTION_FAILED = -2411
    }
}
