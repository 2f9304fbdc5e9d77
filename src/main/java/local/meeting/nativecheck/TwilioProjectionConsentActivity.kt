package local.meeting.nativecheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

/**
 * Asks the system for screen-capture consent on behalf of a media session and hands the answer
 * (the result code and the data a capture needs) to the callback given to request, once, on the
 * main thread. cancel drops the callback and closes the screen if it still shows; a screen closed
 * without an answer counts as refused.
 */
class TwilioProjectionConsentActivity : Activity() {
    private var requestId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestId = intent.getLongExtra(EXTRA_REQUEST, 0L)
        // A request cancelled before the screen came up asks nothing.
        if (requestId !in pending) {
            finish()
            return
        }
        showing[requestId] = this
        // A recreated screen is still waiting for the system dialog it opened before.
        if (savedInstanceState == null) {
            val manager = checkNotNull(getSystemService(MediaProjectionManager::class.java))
            startActivityForResult(manager.createScreenCaptureIntent(), CONSENT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != CONSENT) return
        answer(requestId, resultCode, data)
        finish()
    }

    override fun onDestroy() {
        if (showing[requestId] === this) showing.remove(requestId)
        if (isFinishing) answer(requestId, RESULT_CANCELED, null)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_REQUEST = "local.meeting.nativecheck.extra.PROJECTION_REQUEST"
        private const val CONSENT = 1
        private var nextId = 0L
        private val pending = mutableMapOf<Long, (Int, Intent?) -> Unit>()
        private val showing = mutableMapOf<Long, TwilioProjectionConsentActivity>()

        /**
         * Returns the id that cancel takes. Throws, leaving nothing pending, when the screen
         * cannot be started.
         */
        fun request(context: Context, callback: (Int, Intent?) -> Unit): Long {
            val id = ++nextId
            pending[id] = callback
            try {
                context.startActivity(
                    Intent(context, TwilioProjectionConsentActivity::class.java)
                        .putExtra(EXTRA_REQUEST, id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (error: RuntimeException) {
                pending.remove(id)
                throw error
            }
            return id
        }

        fun cancel(id: Long) {
            pending.remove(id)
            showing.remove(id)?.finish()
        }

        private fun answer(id: Long, resultCode: Int, data: Intent?) {
            pending.remove(id)?.invoke(resultCode, data)
        }
    }
}
