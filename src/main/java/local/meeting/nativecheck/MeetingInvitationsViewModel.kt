/*
 * Holds the state for a meeting-invitations screen: a paged invitation list for one attached
 * session, plus one tracked send, accept or reject operation per origin and principal pair. Public
 * methods check that they run on the main thread and hand client calls to a single daemon worker
 * thread, whose results are posted back to the main thread. Stale results are dropped by comparing
 * session identity, epoch, read counter and owning operation. State changes end in publish, which
 * rebuilds the Compose-observed snapshot and empties it whenever the session is not live.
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

internal class MeetingInvitationsViewModel : ViewModel() { 
  /**
   * Phase starts as PROCESSING and becomes the client's outcome, or UNKNOWN when no result
   * arrived; an unresolved owner blocks new operations and enables reconcile.
   */
  private class Owner(val operation: MeetingInvitationOperation) {
    var phase = "PROCESSING"
    var locator: String? = null
    var inFlight = false
    val unresolved get() = phase == "PROCESSING" || phase == "UNKNOWN"
  }

  private var snapshotState by mutableStateOf(MeetingInvitationsSnapshot())
  val snapshot get() = snapshotState

  private val main = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "meeting-invitations").apply { isDaemon = true }
  }
  /**
   * Keyed by origin and principal, so an operation survives suspending and reattaching the same
   * identity; send and decide replace the entry, and only resetTerminal removes it.
   */
  private val owners = mutableMapOf<String, Owner>()
  private var session: LocalRequestSession? = null
  /**
   * Bumped by every suspend, so worker results captured under an earlier attachment are ignored.
   */
  private var epoch = 0L
  /**
   * Bumped by retireContinuation, so a later ACCEPTED result no longer calls the continuation
   * captured at issue time.
   */
  private var navigation = 0L
  /**
   * Incremented per page request and on suspend; a page response is applied only if its request
   * number still equals this value.
   */
  private var read = 0L
  private var reading = false
  private var rows = emptyList<MeetingInvitationRow>()
  private var cursor: String? = null
  private var status = "IDLE"
  private var selected: Pair<String, String>? = null
  private var closed = false

  /**
   * The NUL separator keeps pairs like origin "ab" with principal "c" and origin "a" with
   * principal "bc" from producing the same key.
   */
  private fun key(session: LocalRequestSession) = "${session.serviceOrigin}\u0000${session.principalId}"
  private fun owner() = session?.let { owners[key(it)] }
  /**
   * With no owner a new operation may start; an owner blocks it while in flight or in PROCESSING
   * or UNKNOWN.
   */
  private fun canStartOperation() = owner()?.let { !it.unresolved && !it.inFlight } ?: true

  /**
   * Compares by identity, so an equal but newly attached session object still invalidates work
   * captured for the old one.
   */
  private fun live(requested: LocalRequestSession? = session) =
    !closed && requested != null && requested === session && LocalMeetingInvitationsClient(requested).isUsable

  private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper())

  private fun publish() {
    val requested = session
    val live = live(requested)
    val current = if (live) owner() else null
    val operation = current?.operation
    snapshotState = MeetingInvitationsSnapshot(
      principalId = if (live) requested?.principalId else null,
      status = if (live) status else "IDLE", rows = if (live) rows.toList() else emptyList(),
      nextCursor = if (live) cursor else null,
      attempt = operation?.let {
        MeetingInvitationAttempt(
          it.operationId, it.kind, it.invitationId, it.meetingId, it.senderId, it.recipientId, it.title,
          current?.phase ?: "PROCESSING",
        )
      },
      busy = live && (reading || current?.inFlight == true),
      canSend = live && selected != null && canStartOperation() && !reading,
      canReconcile = live && current?.unresolved == true && !current.inFlight,
      canReset = live && current?.unresolved == false && !current.inFlight,
      selectedMeetingId = if (live) selected?.first else null,
      selectedTitle = if (live) selected?.second else null,
    )
  }

  fun canAttach(session: LocalRequestSession) = !closed && LocalMeetingInvitationsClient(session).isUsable
  fun attachAuthenticated(requested: LocalRequestSession) {
    onMain()
    check(canAttach(requested))
    // Suspending first clears the previous session's rows, cursor, selection and pending read.
    suspendAuthenticatedSession()
    session = requested
    publish()
  }
  fun suspendAuthenticatedSession() {
    onMain()
    (owner())?.let { if (it.inFlight) { it.inFlight = false; it.phase = "UNKNOWN" } }
    session = null
    epoch += 1
    read += 1
    reading = false
    rows = emptyList()
    cursor = null
    status = "IDLE"
    selected = null
    publish()
  }

  fun selectMeeting(id: String, title: String) {
    onMain()
    if (live() && LocalMeetingInvitationsClient.validId(id) && LocalMeetingInvitationsClient.validTitle(title)) {
      selected = id to title
      publish()
    }
  }
  fun clearSelectedMeeting() { onMain(); selected = null; publish() }
  fun acceptedLocator(): String? {
    onMain()
    val current = owner()
    return if (live() && current?.operation?.kind == "ACCEPT" && current.phase == "ACCEPTED" && !current.inFlight)
      current.locator else null
  }
  fun retireContinuation() { onMain(); navigation += 1 }

  fun resetTerminal() {
    onMain()
    val requested = session ?: return
    val current = owner() ?: return
    if (live() && !current.unresolved && !current.inFlight) { owners.remove(key(requested)); publish() }
  }

  fun send(recipient: String) {
    onMain()
    val requested = session ?: return
    val invitation = selected ?: return
    // The published canSend already demands a live session, a selection, no blocking operation and
    // no read in progress; sending to oneself is refused.
    if (!snapshot.canSend || !LocalMeetingInvitationsClient.validId(recipient) || recipient == requested.principalId) return
    val operation = MeetingInvitationOperation(
      requested.principalId, UUID.randomUUID().toString(), "SEND", "", invitation.first, requested.principalId,
      recipient, invitation.second,
    )
    val current = Owner(operation)
    owners[key(requested)] = current
    issue(requested, current, "SEND")
  }

  fun decide(id: String, kind: String) {
    decideAndContinue(id, kind) {}
  }

  fun decideAndContinue(id: String, kind: String, accepted: (String) -> Unit) {
    onMain()
    val requested = session ?: return
    // singleOrNull also yields null when the id occurs more than once, which rejects the decision.
    val row = rows.singleOrNull { it.invitationId == id }
    if (row == null || !live() || !canStartOperation() || reading || status != "READY" ||
      row.state != "PENDING" || kind !in setOf("ACCEPT", "REJECT")
    ) return
    val operation = MeetingInvitationOperation(
      requested.principalId, UUID.randomUUID().toString(), kind, row.invitationId, row.meetingId, row.senderId,
      requested.principalId, row.title,
    )
    val current = Owner(operation)
    owners[key(requested)] = current
    issue(requested, current, "DECIDE", accepted)
  }

  fun reconcile() { reconcileAndContinue {} }

  fun reconcileAndContinue(accepted: (String) -> Unit) {
    onMain(); val requested = session ?: return
    // RECEIPT re-queries the same operation, keeping its operationId, rather than creating a new
    // one.
    owner()?.takeIf { snapshot.canReconcile }?.let { issue(requested, it, "RECEIPT", accepted) }
  }

  private fun issue(requested: LocalRequestSession, current: Owner, action: String, accepted: ((String) -> Unit)? = null) {
    // Captured before the worker runs, so the posted block can tell whether a suspend or
    // retireContinuation happened meanwhile.
    val currentEpoch = epoch
    val currentNavigation = navigation
    current.inFlight = true
    publish()
    worker.execute {
      val client = LocalMeetingInvitationsClient(requested)
      val result = try {
        when (action) { "SEND" -> client.send(current.operation); "DECIDE" -> client.decide(current.operation);
          else -> client.receipt(current.operation) }
      } catch (e: Exception) {
        null
      }
      main.post {
        // Drop results that arrive after the session, epoch or owning operation has changed.
        if (!live(requested) || currentEpoch != epoch || owner() !== current) return@post
        current.inFlight = false
        current.phase = result?.outcome ?: "UNKNOWN"
        current.locator = result?.locator
        if (current.operation.kind in setOf("ACCEPT", "REJECT") &&
          current.phase in setOf("ACCEPTED", "REJECTED", "EXPIRED")
        ) rows = rows.map {
          if (it.invitationId == current.operation.invitationId) it.copy(state = current.phase) else it
        }
        // A denied send clears the selection, so canSend stays false until a meeting is selected
        // again.
        if (current.operation.kind == "SEND" && current.phase == "DENIED") selected = null
        publish()
        // The continuation gets the locator only when accepted and not retired since issue.
        if (current.phase == "ACCEPTED" && currentNavigation == navigation)
          current.locator?.let { accepted?.invoke(it) }
      }
    }
  }

  fun load() { page(null) }
  fun nextPage() { cursor?.let(::page) }

  private fun page(after: String?) {
    onMain()
    val requested = session ?: return
    // A follow-up page must use the current cursor, so a repeated nextPage with an older cursor is
    // ignored.
    if (!live() || reading || (after != null && after != cursor)) return
    val request = ++read; val currentEpoch = epoch; reading = true; status = "LOADING"
    // A fresh load drops the cursor right away, so the snapshot stops offering a next page during
    // loading.
    if (after == null) cursor = null
    publish()
    worker.execute {
      val response = LocalMeetingInvitationsClient(requested).list(after)
      main.post {
        if (!live(requested) || currentEpoch != epoch || request != read) return@post
        reading = false
        // A follow-up page repeating an already known invitation counts as a failed read.
        if (response == null ||
          (after != null && response.rows.any { row -> rows.any { it.invitationId == row.invitationId } })
        ) {
          // Rows are kept but the cursor is cleared, so nextPage does nothing until load runs
          // again.
          status = "FAILED"; cursor = null
        } else {
        rows = if (after == null) response.rows else rows + response.rows
        cursor = response.nextCursor
        status = "READY"
        }
        publish()
      }
    }
  }

  fun close() {
    onMain()
    // Repeated calls return early; after this, live is always false, so results still posted by
    // the worker are discarded.
    if (closed) return
    suspendAuthenticatedSession()
    closed = true
    worker.shutdownNow()
  }
  override fun onCleared() = close()
}
