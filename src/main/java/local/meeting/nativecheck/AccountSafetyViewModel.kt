package local.meeting.nativecheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Blocks, report receipts and unconfirmed report drafts of the signed-in principal. State changes
 * only on the main thread; client calls run on the single worker, and a reply started before a
 * detach or re-attach is not shown. Drafts are kept per principal until the service answers, so an
 * unconfirmed report is retried under its first operation id, even after signing in again.
 */
class AccountSafetyViewModel : ViewModel() {
    var snapshot by mutableStateOf(AccountSafetySnapshot())
        private set

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-account-safety").apply { isDaemon = true }
    }
    private val drafts = HashMap<String, Map<String, SafetyReportDraft>>()
    private var session: LocalRequestSession? = null
    private var epoch = 0L
    private var closed = false

    private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper())

    fun attach(session: LocalRequestSession) {
        onMain()
        if (closed) return
        epoch += 1
        this.session = session
        snapshot = AccountSafetySnapshot(
            principalId = session.principalId,
            account = session.loginAccount,
            productionSession = session.transport.secure,
            pendingReports = drafts[session.principalId].orEmpty(),
        )
        refresh()
    }

    fun detach() {
        onMain()
        epoch += 1
        session = null
        snapshot = AccountSafetySnapshot()
    }

    /** Reloads blocks and receipts; does nothing while signed out. */
    fun refresh() {
        onMain()
        val requested = session ?: return
        if (closed) return
        val started = epoch
        worker.execute {
            val state = AccountSafetyClient(requested).state()
            main.post {
                if (closed || started != epoch) return@post
                snapshot = if (state == null) {
                    snapshot.copy(issue = "暂时无法载入举报与屏蔽状态，请重试。")
                } else {
                    snapshot.copy(ready = true, blocks = state.blocks, receipts = state.receipts, issue = null)
                }
            }
        }
    }

    fun isBlocked(id: String): Boolean = snapshot.blocks.any { it.id == id }

    /** Chat, invitations and meetings need a signed-in principal and a peer this one has not blocked. */
    fun canCommunicate(id: String): Boolean = snapshot.principalId != null && !isBlocked(id)

    fun setBlocked(targetId: String, active: Boolean) {
        onMain()
        val requested = session ?: return
        if (closed || snapshot.busy) return
        val started = epoch
        snapshot = snapshot.copy(busy = true, updatingTarget = targetId, issue = null)
        worker.execute {
            val client = AccountSafetyClient(requested)
            val updated = client.setBlocked(targetId, active)
            // The state read after the change brings the blocked account's label.
            val state = if (updated) client.state() else null
            main.post {
                if (closed || started != epoch) return@post
                val blocks = state?.blocks ?: snapshot.blocks.filter { it.id != targetId }
                    .plus(listOfNotNull(SafetyBlock(targetId, "").takeIf { active }))
                snapshot = if (!updated) {
                    snapshot.copy(busy = false, updatingTarget = null, issue = "暂时无法更新屏蔽状态，请重试。")
                } else {
                    snapshot.copy(busy = false, updatingTarget = null, blocks = blocks, receipts = state?.receipts ?: snapshot.receipts)
                }
            }
        }
    }

    /**
     * Reports [targetId] (or, for ACCOUNT_DELETION, asks to delete the own account). A report left
     * unconfirmed is sent again as the same draft, whatever is passed now.
     */
    fun submit(
        targetId: String,
        category: SafetyCategory,
        details: String,
        onResult: (SafetySubmissionResult) -> Unit,
    ) {
        onMain()
        val requested = session ?: return
        if (closed || snapshot.busy) return
        val principal = requested.principalId
        val draft = drafts[principal]?.get(targetId) ?: SafetyReportDraft(UUID.randomUUID().toString(), category, details)
        // Stored before sending, so a reply that never arrives still leaves the draft to retry.
        keep(principal, targetId, draft)
        val started = epoch
        snapshot = snapshot.copy(busy = true, issue = null, pendingReports = drafts[principal].orEmpty())
        worker.execute {
            val result = AccountSafetyClient(requested).submit(draft.operationId, targetId, draft.category, draft.details)
            main.post {
                // The draft follows the answer even after a detach; only the shown state waits for
                // the same session.
                if (result !is SafetySubmissionResult.Unconfirmed) keep(principal, targetId, null)
                if (closed || started != epoch) return@post
                snapshot = snapshot.copy(
                    busy = false,
                    pendingReports = drafts[principal].orEmpty(),
                    receipts = if (result is SafetySubmissionResult.Received) {
                        snapshot.receipts.filter { it.id != result.receipt.id } + result.receipt
                    } else {
                        snapshot.receipts
                    },
                )
                onResult(result)
            }
        }
    }

    private fun keep(principal: String, targetId: String, draft: SafetyReportDraft?) {
        val kept = drafts[principal].orEmpty()
        drafts[principal] = if (draft == null) kept - targetId else kept + (targetId to draft)
    }

    override fun onCleared() {
        closed = true
        epoch += 1
        worker.shutdownNow()
    }
}
