/*
 * Runs a guest's request to join a meeting: each request runs on one background thread and its
 * reply is posted to the main looper, where receive turns it into a new snapshot. While the host
 * is undecided, receive schedules a poll every three seconds that rechecks status with the stored
 * session. Every request and every cancel bumps epoch, so replies overtaken by newer work are
 * dropped; cancel and onCleared detach and release the held session.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors

internal class GuestMeetingViewModel(
    private val endpoint: ServiceEndpoint?,
    private val meetings: MeetingViewModel,
) : ViewModel() {
    var snapshot by mutableStateOf(GuestMeetingSnapshot())
        private set
    private var session: LocalRequestSession? = null
    private var epoch = 0L
    /**
     * Set during a status check so that polls and retries never overlap.
     */
    private var checking = false
    private var closed = false
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "guest-meeting").apply { isDaemon = true }
    }
    private val poll = Runnable { refresh(manual = false) }

    fun start(meetingId: String) {
        // Only exactly nine digits pass, e.g. 123456789; otherwise, or while busy or already
        // holding a session, the call does nothing.
        if (closed || snapshot.busy || session != null || !Regex("[0-9]{9}").matches(meetingId)) return
        val endpoint = endpoint ?: run {
            snapshot = snapshot.copy(notice = "暂时无法连接访客服务，请稍后再试。")
            return
        }
        snapshot = GuestMeetingSnapshot(busy = true)
        val current = ++epoch
        worker.execute {
            val result = GuestMeetingClient.start(endpoint, meetingId)
            main.post {
                // A stale start reply may still carry a session, so it is released instead of
                // stored.
                if (closed || current != epoch) {
                    if (result is GuestMeetingResult.Admission) release(result.session)
                    return@post
                }
                receive(result, manual = true)
            }
        }
    }

    fun retry() {
        refresh(manual = true)
    }

    private fun refresh(manual: Boolean) {
        main.removeCallbacks(poll)
        val current = session
        if (current == null || closed || snapshot.busy || checking) return
        checking = true
        if (manual) snapshot = snapshot.copy(busy = true, notice = null)
        val requestEpoch = ++epoch
        worker.execute {
            val result = GuestMeetingClient(current).status()
            main.post {
                // Stale replies are dropped without touching checking, because cancel resets it
                // itself.
                if (closed || requestEpoch != epoch || session !== current) return@post
                checking = false
                receive(result, manual)
            }
        }
    }

    private fun receive(result: GuestMeetingResult, manual: Boolean) {
        when (result) {
            is GuestMeetingResult.Admission -> when (result.status) {
                GuestMeetingStatus.ADMITTED -> {
                    session = result.session
                    val entered = meetings.enterAsGuest(result.session)
                    snapshot = GuestMeetingSnapshot(
                        meetingId = result.session.guestMeetingId,
                        notice = if (entered) null else "暂时无法打开会议，请稍后重试。",
                    )
                }
                GuestMeetingStatus.WAITING -> {
                    session = result.session
                    snapshot = GuestMeetingSnapshot(
                        meetingId = result.session.guestMeetingId,
                        waiting = true,
                    )
                }
                GuestMeetingStatus.REJECTED -> {
                    // Stored first, so cancel releases a session that the start call refused.
                    session = result.session
                    cancel("主持人未批准本次访客入会申请。")
                }
            }
            // With no stored session the refusal answered start rather than a status check, so the
            // notice differs.
            GuestMeetingResult.Denied -> cancel(if (session == null) "会议未开放访客加入，或会议号有误、会议已结束。" else "会议已结束，或访客授权已失效。")
            // Only manual attempts show a notice; a failed background poll stays silent, and
            // polling continues while waiting.
            GuestMeetingResult.RateLimited -> snapshot = snapshot.copy(
                busy = false,
                notice = if (manual) "操作过于频繁，请稍后重试。" else null,
            )
            GuestMeetingResult.Unavailable -> snapshot = snapshot.copy(
                busy = false,
                notice = if (manual) "暂时无法连接会议，请重试。" else null,
            )
        }
        // Only waiting keeps the loop alive; admission, rejection and Denied all leave waiting
        // false.
        if (snapshot.waiting) main.postDelayed(poll, 3000L)
    }

    fun clearNotice() {
        snapshot = snapshot.copy(notice = null)
    }

    fun cancel(notice: String? = null) {
        // Makes any in-flight reply stale.
        epoch++
        checking = false
        main.removeCallbacks(poll)
        val departing = session
        session = null
        snapshot = GuestMeetingSnapshot(notice = notice)
        if (departing != null) {
            meetings.detachGuestMeeting(departing)
            release(departing)
        }
    }

    private fun release(departing: LocalRequestSession) {
        // After onCleared the worker is shut down, so the leave call goes to HttpMeetingProvider's
        // queue instead.
        if (closed) { HttpMeetingProvider.enqueue { departing.leaveGuestMeeting() }; return }
        worker.execute { departing.leaveGuestMeeting() }
    }

    override fun onCleared() {
        // cancel runs before closed is set, so its leave call still uses the worker, and shutdown
        // lets queued tasks finish.
        cancel()
        closed = true
        worker.shutdown()
    }
}
