/*
 * Drives chat control for one LocalRequestSession: its own state changes only on the main thread,
 * checked by onMain, while attachment work runs on one daemon worker thread. attach or refresh
 * submits at most one job, and once it finishes the main thread schedules another refresh five
 * seconds later. Bumping epoch or replacing session turns queued jobs and their follow-ups into
 * no-ops. Invalidations are posted to main and either report revocation, stop polling, or stop and
 * retry later.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import meeting.tencent.chat.LoginSdkDriver

internal class ChatControlViewModel(
        private val enabled: Boolean = false,
        private var onAccountRevoked: (LocalRequestSession) -> Unit = {},
        sdk: LoginSdkDriver? = null,
        renewable: Boolean = false
) : ViewModel() {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chat-control").apply { isDaemon = true }
    }
    @Volatile
    private var closed = false
    private val attachment = ChatControlAttachment(
            enabled,
            sdk,
            { action -> worker.execute(action) },
            isCurrent = { owner -> !closed && session === owner },
            guardedInvalidated = { owner, reason, current -> dispatchInvalidation(owner, reason, current) },
            clock = ChatMonotonicClock { SystemClock.elapsedRealtime() },
            renewable = renewable
    )
    @Volatile
    private var epoch = 0L
    @Volatile
    private var session: LocalRequestSession? = null
    // pending is read and written only on the main thread, so it is not volatile.
    private var pending = false
    private val poll = Runnable { refresh() }

    fun setRevocationListener(listener: (LocalRequestSession) -> Unit) {
        onMain()
        if (!closed) onAccountRevoked = listener
    }

    fun attach(owner: LocalRequestSession) {
        onMain()
        if (!enabled || closed) return
        // The same owner only refreshes; a new owner first goes through detach, which bumps epoch
        // and cancels the poll.
        if (session === owner) {
            refresh()
            return
        }
        detach()
        session = owner
        submit(owner) { attachment.attach(owner) }
    }

    fun refresh() {
        onMain()
        if (!enabled || closed) return
        val owner = session ?: return
        submit(owner) {
            // A job attaches again when control is not ready, so an attachment dropped after a
            // failed action is rebuilt on a later poll.
            if (attachment.controlReady()) attachment.refresh() else attachment.attach(owner)
        }
    }

    private fun dispatchInvalidation(
            owner: LocalRequestSession,
            reason: ChatControlFailure?,
            current: () -> Boolean
    ) {
        // Rechecked on main because the session may change between the worker's report and this
        // post.
        main.post { if (!closed && session === owner && current()) when (reason) {
            ChatControlFailure.DENIED -> {
                detach()
                onAccountRevoked(owner)
            }
            ChatControlFailure.NOT_CONFIGURED, null -> {
                epoch += 1
                pending = false
                main.removeCallbacks(poll)
            }
            ChatControlFailure.UNAVAILABLE -> {
                epoch += 1
                pending = false
                main.removeCallbacks(poll)
                // Retries in five seconds only while this owner's contacts client is usable;
                // otherwise polling waits for the next attach or refresh.
                if (LocalContactsClient(owner).isUsable()) {
                    main.postDelayed(poll, 5000L)
                }
            }
        } }
    }

    // Work whose owner or epoch changed meanwhile is skipped and its result ignored.
    private fun submit(owner: LocalRequestSession, action: () -> Boolean) {
        // A call made while a job is pending is dropped, not queued.
        if (pending) return
        pending = true
        val submittedEpoch = epoch
        main.removeCallbacks(poll)
        try {
            worker.execute {
                // For example, a detach between submit and run moves epoch from 3 to 4, so both
                // this action and the reschedule below are skipped.
                if (!closed && epoch == submittedEpoch && session === owner) {
                    try {
                        action()
                    } catch (_: Exception) {
                        attachment.detach()
                    }
                }
                main.post {
                    if (!closed && epoch == submittedEpoch && session === owner) {
                        pending = false
                        main.postDelayed(poll, 5000L)
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // Clearing pending keeps later calls from staying blocked; no poll is scheduled.
            pending = false
        }
    }

    fun controlReady(): Boolean = enabled && !closed && attachment.controlReady()

    fun messages(
            owner: LocalRequestSession,
            peerId: String,
            execute: ((() -> Unit) -> Unit)
    ): ProviderChatBinding? = if (!enabled || closed || session !== owner) {
        null
    } else attachment.messages(peerId, execute)

    fun detach() {
        onMain()
        epoch += 1
        session = null
        pending = false
        main.removeCallbacks(poll)
        attachment.detach()
    }

    fun close() {
        onMain()
        // closed is never reset, so after close attach and refresh do nothing and a second close
        // returns here.
        if (closed) return
        closed = true
        detach()
        attachment.close()
        worker.shutdown()
    }

    private fun onMain() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    override fun onCleared() = close()
}
