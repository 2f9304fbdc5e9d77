// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: the core every endpoint group shares (routes by method and path, the form codec, replies,
// session lookup and request caps), built on the JDK's com.sun.net.httpserver.
package local.meeting.service

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** What the client's id checks accept everywhere: principal, request, operation and cursor ids. */
val ID = Regex("[A-Za-z0-9_-]{1,128}")

/** One reply: status and ordered form fields; only login sets a cookie. */
class Reply(val status: Int, val fields: List<Pair<String, String>>, val setCookie: String? = null)

/** A refusal thrown from anywhere in a handler and answered as its reply. */
class Refusal(val reply: Reply) : Exception(null, null, false, false)

/** 200 with the v=1&scope=… envelope in front of [fields]. */
fun ok(vararg fields: Pair<String, String>, scope: String = "LOCAL_TEST"): Reply = ok(fields.asList(), scope)

fun ok(fields: List<Pair<String, String>>, scope: String = "LOCAL_TEST"): Reply =
    Reply(200, listOf("v" to "1", "scope" to scope) + fields)

/** Stops the handler with exactly v=1&scope=LOCAL_TEST&outcome=[outcome], the shape every client checks for errors. */
fun refuse(status: Int, outcome: String): Nothing =
    throw Refusal(Reply(status, listOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to outcome)))

/** The standard denial: no live session, or not this principal's to see. */
fun denied(): Nothing = refuse(403, "DENIED")

fun invalid(): Nothing = refuse(400, "INVALID")

/** The i-th row of an indexed list, named as the clients read it (requestId0, senderId0, …). */
fun indexed(index: Int, vararg fields: Pair<String, String>): List<Pair<String, String>> =
    fields.map { (name, value) -> "$name$index" to value }

/** The page rule shared by every cursor list: ten rows, and a cursor only when a full page may have more. */
fun <T> page(sorted: List<T>, id: (T) -> String, after: String?): Pair<List<T>, String> {
    val rest = sorted.filter { after == null || id(it) > after }
    val rows = rest.take(10)
    return rows to if (rest.size > 10) id(rows.last()) else ""
}

/** UTF-8 form encoding; URLEncoder output is pure ASCII with one '=' per pair, as the clients require. */
fun encodeForm(fields: List<Pair<String, String>>): String = fields.joinToString("&") { (name, value) ->
    URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
}

/** Decodes a form body or query; a malformed one or a repeated name is INVALID. */
fun decodeForm(text: String?): Map<String, String> {
    if (text.isNullOrEmpty()) return emptyMap()
    val fields = LinkedHashMap<String, String>()
    for (pair in text.split('&')) {
        if (pair.count { it == '=' } != 1) invalid()
        val (name, value) = try {
            pair.split('=').map { URLDecoder.decode(it, StandardCharsets.UTF_8) }
        } catch (e: IllegalArgumentException) {
            invalid()
        }
        if (name.isEmpty() || fields.put(name, value) != null) invalid()
    }
    return fields
}

/** One request as a handler sees it. */
class Call(
    private val state: ServiceState,
    val exchange: HttpExchange,
    val secure: Boolean,
    val params: Map<String, String>,
    val body: Map<String, String>,
) {
    val query: Map<String, String> by lazy { decodeForm(exchange.requestURI.rawQuery) }

    /** The session token of the only meeting_local_session cookie sent, or null. */
    val token: String? by lazy {
        exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }.map(String::trim)
            .filter { it.startsWith("$COOKIE=") }
            .singleOrNull()?.substringAfter('=')
    }

    val session: Session? get() = token?.let { state.sessions[it] }

    /** The signed-in principal; a missing, revoked or password-change-only session is DENIED. */
    fun principal(): String = session?.takeUnless { it.passwordChangeOnly }?.principal ?: denied()

    /** The optional ?after= cursor of a list; any other query is INVALID. */
    fun after(): String? = when (query.keys) {
        emptySet<String>() -> null
        setOf("after") -> query.getValue("after").takeIf(ID::matches) ?: invalid()
        else -> invalid()
    }

    /** The body's values for exactly these names, in order; any other key set is INVALID. */
    fun form(vararg names: String): List<String> = exactly(body, names)

    /** The same for the query string. */
    fun queryOf(vararg names: String): List<String> = exactly(query, names)

    private fun exactly(fields: Map<String, String>, names: Array<out String>): List<String> =
        if (fields.keys == names.toSet()) names.map { fields.getValue(it) } else invalid()
}

/** One endpoint: a method and a path whose {name} segments take an id. */
class Route(val method: String, pattern: String, val handle: (Call) -> Reply) {
    private val segments = pattern.split('/')

    fun match(method: String, path: String): Map<String, String>? {
        val parts = path.split('/')
        if (method != this.method || parts.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((segment, part) in segments.zip(parts)) {
            when {
                segment.startsWith('{') -> if (ID.matches(part)) params[segment.trim('{', '}')] = part else return null
                segment != part -> return null
            }
        }
        return params
    }
}

fun get(pattern: String, handle: (Call) -> Reply) = Route("GET", pattern, handle)

fun post(pattern: String, handle: (Call) -> Reply) = Route("POST", pattern, handle)

const val COOKIE = "meeting_local_session"

/** The clients' request caps: 32 KiB for reports, 4 KiB elsewhere. */
fun requestCap(path: String): Int =
    if (path in setOf("/v1/safety/report", "/v1/guest-meetings/report")) 32 * 1024 else 4 * 1024

/**
 * Answers one exchange: finds the route, reads the capped body and runs the handler under the
 * state's lock, so every endpoint sees one consistent state. Every reply is no-store, form-encoded,
 * ASCII, with an exact length; the server adds the one Date header itself.
 */
fun serve(state: ServiceState, routes: List<Route>, exchange: HttpExchange, secure: Boolean) {
    val reply = try {
        val path = exchange.requestURI.rawPath
        val route = routes.firstNotNullOfOrNull { route -> route.match(exchange.requestMethod, path)?.let { route to it } }
            ?: refuse(404, "NOT_FOUND")
        val cap = requestCap(path)
        if ((exchange.requestHeaders.getFirst("Content-Length")?.toLongOrNull() ?: 0) > cap) refuse(413, "TOO_LARGE")
        val bytes = exchange.requestBody.readNBytes(cap + 1)
        if (bytes.size > cap) refuse(413, "TOO_LARGE")
        if (bytes.any { it < 0 }) invalid()
        val body = decodeForm(String(bytes, StandardCharsets.US_ASCII))
        synchronized(state) { route.first.handle(Call(state, exchange, secure, route.second, body)) }
    } catch (refusal: Refusal) {
        refusal.reply
    } catch (e: Exception) {
        e.printStackTrace()
        Reply(500, listOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "ERROR"))
    }
    val bytes = encodeForm(reply.fields).toByteArray(StandardCharsets.US_ASCII)
    exchange.responseHeaders.apply {
        set("Cache-Control", "no-store")
        set("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        reply.setCookie?.let { set("Set-Cookie", it) }
    }
    exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
