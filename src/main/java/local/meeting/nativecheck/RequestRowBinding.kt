/*
 * Drives a FriendRequestOperation from UI actions. choose and retry each get an attempt, publish a
 * snapshot and pass the attempt to the transport. The transport's callback maps the result back
 * onto the operation through receive. The public entry points and receive all lock this binding,
 * so the operation's transitions never interleave.
 */
package local.meeting.nativecheck

import meeting.contacts.FriendRequestOperation
import meeting.contacts.RequestAction
import meeting.contacts.RequestAttempt
import meeting.contacts.RequestPhase
import meeting.contacts.RequestSnapshot
import meeting.contacts.ResolvedOutcome

public class RequestRowBinding(
    private val operation: FriendRequestOperation,
    private val transport: RequestTransport,
    private val onChanged: (RequestSnapshot) -> Unit = {},
) {
    public fun snapshot(): RequestSnapshot = operation.snapshot()

    @Synchronized
    public fun choose(action: RequestAction): Boolean {
        // A null attempt means the operation refused to start, so nothing is sent or published and
        // false is returned.
        val attempt = operation.start(action) ?: return false
        dispatch(attempt)
        return true
    }

    @Synchronized
    public fun retry(): Boolean {
        val attempt = operation.retry() ?: return false
        dispatch(attempt)
        return true
    }

    @Synchronized
    public fun resolve(attempt: RequestAttempt, outcome: ResolvedOutcome): Boolean =
        operation.reconcile(attempt, outcome).also { changed ->
            if (changed) onChanged(operation.snapshot())
        }

    @Synchronized
    public fun close() {
        // Returning early keeps a repeated close from notifying listeners twice.
        if (operation.snapshot().phase == RequestPhase.CLOSED) return
        operation.close()
        onChanged(operation.snapshot())
    }

    private fun dispatch(attempt: RequestAttempt) {
        // Listeners see the in-flight state before the transport can complete.
        onChanged(operation.snapshot())
        try {
            // If the transport completes synchronously, receive re-enters this binding's lock on
            // the same thread, which JVM monitors allow.
            transport.send(attempt) { result -> receive(attempt, result) }
        } catch (_: Exception) {
            // A send that throws is treated as an unknown outcome for that attempt.
            receive(attempt, RequestResult.Unknown)
        }
    }

    @Synchronized
    private fun receive(attempt: RequestAttempt, result: RequestResult) {
        val changed = when (result) {
            RequestResult.Succeeded -> operation.succeeded(attempt)
            RequestResult.DefinitiveNoEffect -> operation.confirmedFailure(attempt)
            RequestResult.Unknown -> operation.outcomeUnknown(attempt)
        }
        if (changed) onChanged(operation.snapshot())
    }
}
