/*
 * Drives an in-meeting text channel for one authenticated session and exposes it to Compose as an
 * immutable snapshot that publish rebuilds. Public methods assert the main thread. Client calls
 * run on one daemon worker thread and post their results back to the main looper. A result is
 * applied only if the captured session is still attached and the epoch, bumped by every leave and
 * suspend, is unchanged. connect opens a visit, send, read, reconcile and resetTerminal act on it,
 * and leave or suspendAuthenticatedSession tear it down.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.UUID
import java.util.concurrent.Executors

internal class MeetingTextViewModel(private val enabled: Boolean = false) : ViewModel() {
    private var snapshotState by mutableStateOf(
        MeetingTextSnapshot(
            if (enabled) "DISCONNECTED" else "DISABLED",
        )
    )
    val snapshot: MeetingTextSnapshot get() = snapshotState
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "meeting-text").apply { isDaemon = true } }
    /**
     * Sends are keyed per origin and principal and survive leave and suspend. An unresolved send
     * reappears when the same principal reattaches, and it blocks new sends.
     */
    private val originals = mutableMapOf<String, Original>()
    private var phase = if (enabled) "DISCONNECTED" else "DISABLED"
    private var message = "请先选择并进入会议，再使用会中文字。"
    private var rows = emptyList<MeetingTextRecord>()
    /**
     * Read cursor, seeded from the visit on join and advanced by each accepted page.
     */
    private var after = 0L
    /**
     * Sticky until leave: once a page reports a gap or the buffer overflows, the loss notice
     * stays.
     */
    private var gap = false
    private var session: LocalRequestSession? = null
    /**
     * Worker callbacks compare this with the value captured at dispatch and discard themselves on
     * a mismatch.
     */
    private var epoch = 0L
    private var busy = false
    private var closed = false
    private var isRoom: () -> Boolean = { false }
    private var state: () -> MeetingLifecycleState? = { null }
    /**
     * Lifecycle state locked by connect until the join reply arrives; publish abandons the attempt
     * if the meeting id or revision drifts.
     */
    private var pending: MeetingLifecycleState? = null
    private var visit: MeetingTextVisit? = null

    /**
     * Starts as PROCESSING, then takes the server outcome, or UNKNOWN when no outcome could be
     * applied.
     */
    private class Original(val operation: MeetingTextOperation) {
        var phase = "PROCESSING"
    }

    /**
     * The NUL separator keeps origin "a" with principal "bc" apart from origin "ab" with principal
     * "c".
     */
    private fun key(s: LocalRequestSession) = "${s.serviceOrigin}\u0000${s.principalId}"
    private fun original() = session?.let(::key)?.let(originals::get)
    /**
     * Identity comparison, so callbacks holding a previously attached session object are rejected
     * even if its contents match.
     */
    private fun live(s: LocalRequestSession? = session) = !closed && s != null && s === session && LocalMeetingTextClient(s).isUsable()
    /**
     * Besides enabled and the host room flag, the local principal must be an ACTIVE member of an
     * ACTIVE, media-configured meeting.
     */
    private fun room(): Boolean {
        if (!enabled || !live() || !isRoom()) return false
        val value = state() ?: return false
        return value.phase == "ACTIVE" && value.mediaConfigured && value.members.any { it.principalId == session?.principalId && it.state == "ACTIVE" }
    }
    /**
     * A visit stays valid only while it is the attached one and the meeting keeps the id and
     * revision it was joined at.
     */
    private fun current(v: MeetingTextVisit): Boolean = v === visit && room() && state()?.meetingId == v.meetingId && state()?.revision == v.revision

    private fun main() = check(Looper.myLooper() == Looper.getMainLooper())
    /**
     * leave calls publish again, but by then pending and visit are null, so the second pass builds
     * the snapshot without recursing.
     */
    private fun publish() {
        pending?.takeIf { !room() || state()?.meetingId != it.meetingId || state()?.revision != it.revision }?.let {
            leave()
            return
        }
        visit?.takeIf { !current(it) }?.let {
            leave()
            return
        }
        val original = original().takeIf { live() }
        val ready = visit != null && phase == "READY"
        // Rows are hidden once the session is not live. Sending needs ready, idle and no stored
        // original, while reading needs only ready and idle. The byte limit falls back to 512
        // without a visit.
        snapshotState = MeetingTextSnapshot(
            phase,
            message,
            if (live()) rows.toList() else emptyList(),
            original?.let { MeetingTextOriginal(it.operation.operationId, it.phase, it.operation.meetingId, it.operation.visitId) },
            busy,
            ready && !busy && original == null,
            ready && !busy,
            visit?.maxTextBytes ?: 512,
            visit?.visitId,
        )
    }
    /**
     * Until the host supplies these getters, room() is false and connect only shows the prompt.
     */
    fun bindContext(room: () -> Boolean, lifecycle: () -> MeetingLifecycleState?) {
        main()
        isRoom = room
        state = lifecycle
        publish()
    }
    fun canAttach(s: LocalRequestSession) = !closed && LocalMeetingTextClient(s).isUsable()
    /**
     * check throws IllegalStateException when closed or unusable; the prior session is suspended
     * first, which leaves any visit.
     */
    fun attachAuthenticated(s: LocalRequestSession) {
        main()
        check(canAttach(s))
        suspendAuthenticatedSession()
        session = s
        publish()
    }
    fun suspendAuthenticatedSession() {
        main()
        leave()
        session = null
        epoch++
        busy = false
        publish()
    }
    /**
     * Resets visit state at once, then notifies the server on the worker using the visit and
     * session captured before the reset.
     */
    fun leave() {
        main()
        val old = visit
        val s = session
        epoch++
        pending = null
        visit = null
        rows = emptyList()
        after = 0
        gap = false
        busy = false
        // The epoch bump will reject the in-flight send callback, so the outcome is marked UNKNOWN
        // for a later reconcile.
        if (original()?.phase == "PROCESSING") original()!!.phase = "UNKNOWN"
        phase = if (enabled) "DISCONNECTED" else "DISABLED"
        message = "请先选择并进入会议，再使用会中文字。"
        publish()
        if (old != null && s != null) {
            // Once close has shut the worker down, execute rejects the task and this catch drops
            // it.
            try {
                worker.execute { LocalMeetingTextClient(s).leave(old) }
            } catch (e: Exception) {
            }
        }
    }
    fun connect() {
        main()
        if (!room()) {
            message = "请先选择并进入会议，再使用会中文字。"
            publish()
            return
        }
        if (visit != null && current(visit!!) && phase == "READY") return
        // Leaving first means a new join never overlaps an older visit.
        leave()
        val s = checkNotNull(session)
        val locked = checkNotNull(state())
        val nonce = UUID.randomUUID().toString()
        val current = epoch
        pending = locked
        phase = "CONNECTING"
        busy = true
        message = "正在连接会中文字…"
        publish()
        worker.execute {
            val v = LocalMeetingTextClient(s).join(locked.meetingId, nonce, locked.revision)
            main.post {
                if (!live(s) || current != epoch) return@post
                // If the meeting moved, for example from revision 4 at lock to 5 now, the reply is
                // discarded and the view reset.
                if (!room() || state()?.meetingId != locked.meetingId || state()?.revision != locked.revision) {
                    leave()
                    return@post
                }
                pending = null
                busy = false
                if (v == null) {
                    phase = "UNAVAILABLE"
                    message = "会中文字暂不可用，请检查当前会议状态后重新连接。"
                } else {
                    visit = v
                    after = v.afterSequence
                    phase = "READY"
                    message = "会中文字仅在本次会议中显示；离开后清除。"
                }
                publish()
            }
        }
    }
    fun send(text: String) {
        main()
        val s = session ?: return
        val v = visit ?: return
        if (!current(v)) {
            leave()
            return
        }
        // Only one original per key; resetTerminal must clear it before another send.
        if (busy || original() != null || phase != "READY") return
        if (!LocalMeetingTextClient.validText(text, v.maxTextBytes)) {
            message = "请输入非空文字，每条不超过 ${v.maxTextBytes} 个 UTF-8 字节。"
            publish()
            return
        }
        val item = Original(MeetingTextOperation(s.principalId, v.meetingId, v.visitId, v.revision, UUID.randomUUID().toString(), LocalMeetingTextClient.hash(text)))
        // Stored before the request goes out, so a reply dropped as stale still leaves an UNKNOWN
        // entry for reconcile.
        originals[key(s)] = item
        val current = epoch
        busy = true
        message = "正在发送…"
        publish()
        worker.execute {
            val proof = LocalMeetingTextClient(s).send(item.operation, text, v.maxTextBytes)
            main.post {
                // The reply no longer belongs to this view, so a still-processing item becomes
                // UNKNOWN instead of taking the proof.
                if (!live(s) || current != epoch || !current(v) || original() !== item) {
                    if (item.phase == "PROCESSING") item.phase = "UNKNOWN"
                    return@post
                }
                busy = false
                item.phase = proof?.outcome ?: "UNKNOWN"
                feedback(item)
                publish()
            }
        }
    }
    /**
     * Any other outcome, including a missing proof, gets the warning not to resend.
     */
    private fun feedback(o: Original) {
        message = when (o.phase) {
            "SENT" -> "消息已发送。"
            "NOT_SENT" -> "原消息未发送，本次操作已关闭。"
            "RATE_LIMITED" -> "发送过于频繁，请稍候再发送。"
            else -> "发送结果未确认，请核实原消息；请勿重复发送。"
        }
    }
    /**
     * Queries the receipt of an UNKNOWN operation. It needs only the same live session, not a
     * current visit, so it also works after leaving.
     */
    fun reconcile() {
        main()
        val s = session ?: return
        val item = original() ?: return
        if (!live(s) || busy || item.phase != "UNKNOWN") return
        val current = epoch
        busy = true
        publish()
        worker.execute {
            val proof = LocalMeetingTextClient(s).receipt(item.operation)
            main.post {
                if (!live(s) || current != epoch || original() !== item) return@post
                busy = false
                item.phase = proof?.outcome ?: "UNKNOWN"
                feedback(item)
                publish()
            }
        }
    }
    /**
     * Drops a settled original so sending is allowed again; UNKNOWN and PROCESSING entries are
     * kept.
     */
    fun resetTerminal() {
        main()
        val s = session ?: return
        val item = original() ?: return
        if (!live(s) || busy || item.phase in setOf("UNKNOWN", "PROCESSING")) return
        originals.remove(key(s))
        message = ""
        publish()
    }
    fun read() {
        main()
        val s = session ?: return
        val v = visit ?: return
        if (!current(v)) {
            leave()
            return
        }
        if (busy || phase != "READY") return
        val current = epoch
        val lifecycle = checkNotNull(state())
        // Active member ids are taken from the lifecycle at request time and passed to the read.
        val ids = lifecycle.members.filter { it.state == "ACTIVE" }.map { it.principalId }.toSet()
        val cursor = after
        busy = true
        publish()
        worker.execute {
            val page = LocalMeetingTextClient(s).read(v, cursor, ids)
            main.post {
                if (!live(s) || current != epoch) return@post
                if (!current(v)) {
                    leave()
                    return@post
                }
                busy = false
                // A repeated message id means the page does not continue the buffered rows.
                if (page == null || (rows + page.rows).map { it.messageId }.distinct().size != rows.size + page.rows.size) {
                    leave()
                    // leave set DISCONNECTED, and overriding it here lets the final publish show
                    // UNAVAILABLE with the reason.
                    phase = "UNAVAILABLE"
                    message = "当前会议成员状态或文字连接已变化，请重新核验后连接。"
                } else {
                    // With maxBuffer 100, 95 buffered rows plus 10 new give 105, so gap becomes
                    // true and takeLast drops the oldest 5.
                    gap = gap || page.gap || rows.size + page.rows.size > v.maxBuffer
                    rows = (rows + page.rows).takeLast(v.maxBuffer)
                    after = page.afterSequence
                    message = buildString {
                        if (gap) append("部分本次会议消息已从临时缓冲移除，无法补齐。")
                        if (page.more) append("还有本次会议消息，请继续刷新。")
                        else if (!gap) append("会中文字仅在本次会议中显示；离开后清除。")
                    }
                }
                publish()
            }
        }
    }
    /**
     * Re-checks room and visit validity after host state changes, leaving if the meeting moved on.
     */
    fun refreshContext() {
        main()
        publish()
    }
    /**
     * Repeated calls return early; onCleared also routes here when the ViewModel is destroyed.
     */
    fun close() {
        main()
        if (closed) return
        suspendAuthenticatedSession()
        // Set after suspending, so that final publish still runs before every later call sees
        // closed. shutdown lets the leave that suspending queued still go out.
        closed = true
        worker.shutdown()
    }
    override fun onCleared() = close()
}
