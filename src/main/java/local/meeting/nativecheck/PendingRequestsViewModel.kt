/*
 * Drives the pending-requests screen on the main thread: it attaches a login session, loads pages
 * of rows on one background thread, and opens a selected row through the shared RequestViewModel.
 * Each change replaces the whole snapshot, which Compose observes. An epoch counter plus a session
 * identity check drop callbacks that arrive after a newer change. After a successful selection the
 * row and its principal are kept, so a resumed session can show that row again.
 */
package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.Executors

class PendingRequestsViewModel(
  private val request: RequestViewModel,
) : ViewModel() {
  private var snapshotState by mutableStateOf(PendingRequestsSnapshot())
  val snapshot: PendingRequestsSnapshot get() = snapshotState
  private val main = Handler(Looper.getMainLooper())
  /**
   * A single daemon thread, so page loads run one at a time in submission order and do not keep
   * the process alive.
   */
  private val worker = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "local-pending-list").apply { isDaemon = true }
  }
  private var session: LocalRequestSession? = null
  // Bumped on every state change so late results from older requests are discarded.
  private var epoch = 0L
  private var closed = false
  /**
   * Kept from the last successful selection and shown again only when both the principal and the
   * request id still match.
   */
  private var retainedRow: PendingRequestRow? = null
  private var retainedPrincipal: String? = null

  fun attachAuthenticated(login: LocalRequestSession, complete: (Boolean) -> Unit) {
    onMain()
    if (closed || !LocalPendingRequestsClient(login).isUsable()) return complete(false)
    ++epoch
    when (request.resumeAuthenticatedOwner(login)) {
      OwnerResumeResult.REJECTED -> {
        session = null
        request.suspendAuthenticatedSession()
        snapshotState = PendingRequestsSnapshot()
        complete(false)
      }
      // With no owner to resume, it starts fresh for this principal, drops any retained row, and
      // fetches the first page after reporting success.
      OwnerResumeResult.NONE -> {
        request.suspendAuthenticatedSession()
        session = login
        retainedRow = null
        retainedPrincipal = null
        snapshotState = PendingRequestsSnapshot(principalId = login.principalId)
        complete(true)
        load(null)
      }
      OwnerResumeResult.RESUMED -> {
        session = login
        // Example: a row is retained for principal A with request r1; resuming as A while the
        // request's id is r1 shows that row, but resuming as B, or with id r2, leaves selectedRow
        // null.
        val retained = retainedRow?.takeIf {
          retainedPrincipal == login.principalId && it.requestId == request.snapshot.requestId
        }
        snapshotState = PendingRequestsSnapshot(
          phase = PendingRequestsPhase.DETAIL,
          principalId = login.principalId,
          selectedRow = retained,
        )
        complete(true)
      }
    }
  }

  fun reload() {
    onMain()
    // Reload is refused while a page is loading, a selection is pending, or a detail is open;
    // backToList is the way out of detail.
    if (closed || session == null || snapshot.phase == PendingRequestsPhase.LOADING ||
      snapshot.selectionBusy || snapshot.phase == PendingRequestsPhase.DETAIL
    ) return
    load(null)
  }

  fun nextPage() {
    onMain()
    val cursor = snapshot.nextCursor
    if (closed || snapshot.phase != PendingRequestsPhase.READY || snapshot.selectionBusy || cursor == null) return
    load(cursor)
  }

  private fun load(cursor: String?) {
    val loading = session ?: return
    val token = ++epoch
    snapshotState = PendingRequestsSnapshot(phase = PendingRequestsPhase.LOADING, principalId = loading.principalId)
    worker.execute {
      // Any exception from the client becomes Unavailable, so a result is still posted back.
      val result = try {
        LocalPendingRequestsClient(loading).load(cursor)
      } catch (e: Exception) {
        PendingRequestsResult.Unavailable
      }
      main.post {
        // The result is ignored if the model is closed, a later epoch has superseded it, or the
        // session was replaced or cleared.
        if (closed || token != epoch || session !== loading) return@post
        snapshotState = when (result) {
          is PendingRequestsResult.Page -> if (result.page.recipientId != loading.principalId) {
            PendingRequestsSnapshot(
              phase = PendingRequestsPhase.FAILED,
              principalId = loading.principalId,
              error = PendingRequestsError.UNAVAILABLE,
            )
          } else {
            PendingRequestsSnapshot(
              phase = PendingRequestsPhase.READY,
              principalId = loading.principalId,
              rows = result.page.rows.toList(),
              nextCursor = result.page.nextCursor,
            )
          }
          PendingRequestsResult.Denied,
          PendingRequestsResult.Unavailable -> PendingRequestsSnapshot(
            phase = PendingRequestsPhase.FAILED,
            principalId = loading.principalId,
            error = PendingRequestsError.UNAVAILABLE,
          )
        }
      }
    }
  }

  fun select(requestId: String) {
    onMain()
    val current = snapshot
    val loading = session
    val retained = request.retainedRequestId
    if (closed || current.phase == PendingRequestsPhase.DETAIL || current.selectionBusy || loading == null ||
      (current.phase != PendingRequestsPhase.READY && retained != requestId)
    ) return
    // Another request is already retained, so opening a different one is refused with
    // OWNER_LOCKED.
    if (retained != null && retained != requestId) {
      snapshotState = current.copy(error = PendingRequestsError.OWNER_LOCKED)
      return
    }
    // It uses the listed row, or falls back to the retained row when it belongs to this principal;
    // for the retained request, visible may stay null and the selection still proceeds.
    val visible = current.rows.singleOrNull { it.requestId == requestId } ?: retainedRow?.takeIf {
      retained == requestId && retainedPrincipal == loading.principalId
    }
    if (visible == null && retained != requestId) return
    val token = ++epoch
    // Busy makes select, reload and nextPage return early until the callback lands.
    snapshotState = current.copy(selectionBusy = true, error = null)
    request.selectAuthenticatedRequest(loading, requestId) { opened ->
      main.post {
        if (closed || token != epoch || session !== loading) return@post
        if (opened) {
          retainedRow = visible
          retainedPrincipal = loading.principalId
          snapshotState = snapshot.copy(
            phase = PendingRequestsPhase.DETAIL,
            selectionBusy = false,
            error = null,
            selectedRow = visible,
          )
        } else {
          snapshotState = snapshot.copy(
            selectionBusy = false,
            error = PendingRequestsError.SELECTION_FAILED,
          )
        }
      }
    }
  }

  fun backToList() {
    onMain()
    if (closed || session == null || snapshot.phase != PendingRequestsPhase.DETAIL) return
    load(null)
  }

  fun suspendAuthenticatedSession() {
    onMain()
    if (closed) return
    ++epoch
    session = null
    // The retained row is kept while RequestViewModel still holds a request, so a later resume can
    // restore it.
    if (request.retainedRequestId == null) {
      retainedRow = null
      retainedPrincipal = null
    }
    request.suspendAuthenticatedSession()
    snapshotState = PendingRequestsSnapshot()
  }

  fun close() {
    onMain()
    if (closed) return
    // Suspend runs first because it returns early once closed is set.
    suspendAuthenticatedSession()
    closed = true
    retainedRow = null
    retainedPrincipal = null
    // Shutdown lets a queued load finish, but the closed check drops its posted result.
    worker.shutdown()
  }

  override fun onCleared() = close()
  private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper())
}
