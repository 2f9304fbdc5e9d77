/*
 * Runs actions on received requests and pending-state lookups against the local test service over
 * HttpURLConnection, one request at a time on a single daemon worker thread, and hands each result
 * to a callback. send posts an action under a per-attempt operation id, and reconcile later asks
 * about that same id. Both pass the reply through proof, which accepts only a terminal, exactly
 * echoed reply. Request headers come from a renewable authenticated session or, without one, from
 * a fixed principal header; suspending or closing makes every later exchange fail.
 */
package local.meeting.nativecheck

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection

import kotlin.text.Regex
import kotlin.text.RegexOption

import meeting.contacts.RequestAttempt
import meeting.contacts.ResolvedOutcome

/**
 * Both public constructors funnel here; the principal id must match the id pattern or construction
 * throws.
 */
internal class LocalReceivedRequestTransport private constructor(
    endpoint: String,
    private val principalId: String,
    initialRequestHeaders: () -> Map<String, String>,
    initialAuthenticatedSession: LocalRequestSession?,
) : RequestTransport, AutoCloseable {
    /**
     * Null in session mode, where headers always come from a session; renewal or suspension never
     * switches such an instance to the fixed header.
     */
    private val requestHeaders: (() -> Map<String, String>)?
    private val root = initialAuthenticatedSession?.transport?.root ?: LocalSessionProtocol.checkedRoot(endpoint)
    @Volatile private var authenticatedSession = initialAuthenticatedSession
    @Volatile private var suspended = false
    @Volatile private var closed = false
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task -> Thread(task, "local-request-http").apply { isDaemon = true } }
    /**
     * Keyed by object identity, not equals: sending the same RequestAttempt object again reuses
     * its UUID, while an equal but distinct object gets a fresh operation id.
     */
    private val identifiers = IdentityHashMap<RequestAttempt, String>()
    private val idPattern = Regex("[A-Za-z0-9_-]{1,128}")

    init {
        require(idPattern.matches(principalId))
        if (initialAuthenticatedSession == null) {
            requestHeaders = initialRequestHeaders
        } else {
            requestHeaders = null
        }
    }

    internal constructor(
        session: LocalRequestSession,
    ) : this(
        endpoint = session.endpoint,
        principalId = session.principalId,
        initialRequestHeaders = { session.requestHeaders() },
        initialAuthenticatedSession = session,
    )

    constructor(
        endpoint: String,
        principal: String,
    ) : this(
        endpoint = endpoint,
        principalId = principal,
        initialRequestHeaders = { mapOf("X-Local-Test-Principal" to principal) },
        initialAuthenticatedSession = null,
    )

    /**
     * Guarded because send and reconcile may be called from different threads.
     */
    private fun operationIdentifier(attempt: RequestAttempt): String = synchronized(identifiers) {
        identifiers.getOrPut(attempt) { UUID.randomUUID().toString() }
    }

    /**
     * A new session is accepted only for the same principal and root and with a live cookie, and
     * accepting it lifts any suspension.
     */
    fun renewAuthenticatedSession(newSession: LocalRequestSession): Boolean = synchronized(this) {
        if (closed || newSession.principalId != principalId || !newSession.hasLiveCookie ||
            newSession.transport.root != root) {
            return@synchronized false
        }
        authenticatedSession = newSession
        suspended = false
        true
    }

    @Synchronized
    fun suspendAuthenticatedSession() {
        authenticatedSession = null
        suspended = true
    }

    @Synchronized
    private fun currentRequestHeaders(): Map<String, String> {
        // The IllegalStateException thrown here is caught by each worker task, so a suspended or
        // closed transport reports Unknown, false or null instead of sending.
        check(!suspended && !closed) { "local transport suspended" }
        return authenticatedSession?.requestHeaders() ?: checkNotNull(requestHeaders)()
    }

    override fun send(attempt: RequestAttempt, complete: (RequestResult) -> Unit) {
        check(!closed)
        // The request id goes into the URL path unescaped, so it must match the id pattern.
        require(idPattern.matches(attempt.requestId))
        val identifier = operationIdentifier(attempt)
        // Tasks on the single worker run in submission order, and each callback runs on that
        // worker thread.
        worker.execute {
            val result = try {
                when (proof(attempt, identifier, exchange("POST", path(attempt, identifier), "action=${attempt.action.name}"))) {
                    ResolvedOutcome.SUCCEEDED -> RequestResult.Succeeded
                    ResolvedOutcome.CONFIRMED_NO_EFFECT -> RequestResult.DefinitiveNoEffect
                    null -> RequestResult.Unknown
                }
            } catch (_: Exception) {
                RequestResult.Unknown
            }
            complete(result)
        }
    }

    fun loadPending(requestId: String, complete: (Boolean) -> Unit) {
        check(!closed)
        require(idPattern.matches(requestId))
        worker.execute {
            val pending = try {
                // Accepts only an exact key set echoing this principal and request id, with state
                // PENDING; anything else, including a failed exchange, reports false.
                val body = exchange("GET", "/v1/received/$requestId")
                body?.keys == setOf("v", "scope", "recipientId", "requestId", "senderId", "state") &&
                    body["v"] == "1" &&
                    body["scope"] == "LOCAL_TEST" &&
                    body["recipientId"] == principalId &&
                    body["requestId"] == requestId &&
                    body["state"] == "PENDING" &&
                    body["senderId"].orEmpty().matches(idPattern)
            } catch (_: Exception) {
                false
            }
            complete(pending)
        }
    }

    fun reconcile(
        attempt: RequestAttempt,
        complete: (ResolvedOutcome?) -> Unit,
    ) {
        check(!closed)
        // Only looks the identifier up and never creates one, so an attempt that was never sent
        // completes with null and no request is made.
        val identifier = synchronized(identifiers) { identifiers[attempt] }
        worker.execute {
            val proof = try {
                identifier?.let { proof(attempt, it, exchange("GET", "${path(attempt, it)}?action=${attempt.action.name}")) }
            } catch (_: Exception) {
                null
            }
            complete(proof)
        }
    }

    private fun path(attempt: RequestAttempt, identifier: String) =
        "/v1/received/${attempt.requestId}/operations/$identifier"

    private fun proof(
        attempt: RequestAttempt,
        identifier: String,
        body: Map<String, String>?,
    ): ResolvedOutcome? = body?.takeIf {
        // The reply must have exactly these ten keys, echo this attempt, and be terminal with no
        // late commit; otherwise the outcome is null.
        it.keys == setOf(
            "v", "scope", "recipientId", "requestId", "operationId", "action",
            "outcome", "terminal", "noLateCommit", "retryEligible",
        ) &&
            it["v"] == "1" &&
            it["scope"] == "LOCAL_TEST" &&
            it["recipientId"] == principalId &&
            it["requestId"] == attempt.requestId &&
            it["operationId"] == identifier &&
            it["action"] == attempt.action.name &&
            it["terminal"] == "true" &&
            it["noLateCommit"] == "true"
    }?.let { proof ->
        when {
            // APPLIED is accepted only with retryEligible false and NO_EFFECT only with true; any
            // other pairing yields null, which send reports as Unknown.
            proof["outcome"] == "APPLIED" && proof["retryEligible"] == "false" -> ResolvedOutcome.SUCCEEDED
            proof["outcome"] == "NO_EFFECT" && proof["retryEligible"] == "true" -> ResolvedOutcome.CONFIRMED_NO_EFFECT
            else -> null
        }
    }

    // Returns the decoded form fields of a strictly validated 200 response, or null for any other response.
    private fun exchange(
        method: String,
        path: String,
        body: String? = null,
    ): Map<String, String>? {
        // The part after the first '?' becomes the query; for a path with none, substringAfter
        // returns "" and the query is left null.
        val target = URI(root.scheme, null, root.host, root.port, path.substringBefore('?'), path.substringAfter('?', "").ifEmpty { null }, null)
        val connection = target.toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // With redirects off, a 3xx never reaches another host; it fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = LocalSessionProtocol.CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = LocalSessionProtocol.READ_TIMEOUT_MILLIS
            currentRequestHeaders().forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.setRequestProperty("Accept", "application/x-www-form-urlencoded")
            if (body != null) {
                // The only body sent is "action=" plus an enum name, so ASCII encoding is enough.
                val bodyBytes = body.toByteArray(Charsets.US_ASCII)
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bodyBytes.size)
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                connection.outputStream.use { output -> output.write(bodyBytes) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // Cache-Control no-store and an HttpsURLConnection are required only when the root is
            // https; plain http replies skip this check.
            if (root.scheme == "https" && (connection !is HttpsURLConnection || connection.getHeaderField("Cache-Control") != "no-store")) return null
            if (!Regex("application/x-www-form-urlencoded(?:;\\s*charset=utf-8)?", RegexOption.IGNORE_CASE)
                    .matches(connection.contentType.orEmpty()) ||
                connection.getHeaderField("Content-Encoding") != null
            ) {
                return null
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(512)
                // Reads in 512-byte chunks; a body over 4096 bytes trips the check, which throws
                // and is caught as a failed exchange.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    check(output.size() + read <= 4096)
                    output.write(buffer, 0, read)
                }
            }
            // contentLength is -1 when the header is absent, so only a stated length is compared
            // with the bytes read.
            if (connection.contentLength >= 0 && connection.contentLength != output.size()) return null
            val responseBytes = output.toByteArray()
            // Any byte at or above 0x80 reads as negative, so non-ASCII bodies are refused.
            check(responseBytes.none { it < 0 })
            return LinkedHashMap<String, String>().also { fields ->
                String(responseBytes, Charsets.US_ASCII).split('&').forEach { field ->
                    check(field.count { it == '=' } == 1)
                    val key = java.net.URLDecoder.decode(field.substringBefore('='), "UTF-8")
                    val value = java.net.URLDecoder.decode(field.substringAfter('='), "UTF-8")
                    check(key.isNotEmpty() && fields.put(key, value) == null)
                }
            }
        } finally {
            // Runs on every path, including early null returns and thrown checks.
            connection.disconnect()
        }
    }

    @Synchronized
    override fun close() {
        // shutdown still runs tasks already queued, but they fail the closed check and complete
        // with their failure values; later calls to send throw at check(!closed).
        closed = true
        authenticatedSession = null
        suspended = true
        worker.shutdown()
    }
}
