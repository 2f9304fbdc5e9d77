package local.meeting.nativecheck

import java.io.ByteArrayOutputStream
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection

internal object LocalSessionProtocol {
  const val CONNECT_TIMEOUT_MILLIS: Int = 1_500
  const val READ_TIMEOUT_MILLIS: Int = 2_500

  /** Detectable malformed UTF-16 is invalid; lone surrogates are implementation-rejected, not assumed. */
  fun wellFormed(value: String): Boolean = try {
    StandardCharsets.UTF_8
      .newEncoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .encode(CharBuffer.wrap(value))
    true
  } catch (e: Exception) {
    false
  }

  /** Accept only an HTTP root on the expected host with a valid port, an empty or slash path and no user info, query or fragment. */
  fun checkedRoot(endpoint: String): URI {
    val uri = URI(endpoint)
    require(
      uri.scheme == "http" && uri.host == "127.0.0.1" &&
        uri.port in 1..65535 && uri.userInfo == null && uri.query == null && uri.fragment == null &&
        uri.path in listOf("", "/"),
    )
    return uri
  }

  /** The client marker header, plus the session cookie when one is given. */
  fun headers(cookie: String?): Map<String, String> = if (cookie == null) {
    mapOf("X-Local-Session-Client" to "1")
  } else {
    mapOf("X-Local-Session-Client" to "1", "Cookie" to cookie)
  }

  /** Encode the entries in map order as UTF-8 x-www-form-urlencoded text. */
  fun form(values: Map<String, String>): String = values.entries.joinToString("&") { (name, value) ->
    "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
  }

  /**
   * Decode one complete ASCII form component. This is all-or-nothing:
   * any malformed percent escape or non-UTF-8 result fails the whole
   * component. `+` denotes space here.
   */
  private fun decodeFormComponent(value: String): String {
    val output = ByteArrayOutputStream(value.length)
    var index = 0
    while (index < value.length) {
      val current = value[index++]
      when {
        current == '%' -> {
          check(index + 1 < value.length)
          val high = value[index++].digitToIntOrNull(16)
          val low = value[index++].digitToIntOrNull(16)
          check(high != null && low != null)
          output.write(high * 16 + low)
        }
        current == '+' -> output.write(' '.code)
        current.code in 0..127 -> output.write(current.code)
        else -> error("form component contains neither ASCII nor escape")
      }
    }
    @Suppress("NewApi")
    return StandardCharsets.UTF_8
      .newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(output.toByteArray()))
      .toString()
  }

  /** Log in against a diagnostic endpoint built from the given address. */
  fun login(endpoint: String, rawAccount: String, rawPassword: String): LocalLoginObservation {
    return login(ServiceEndpoint.diagnostic(endpoint), rawAccount, rawPassword)
  }

  /** Log in with the account alone; only a six-digit account is submitted. */
  fun loginAccount(endpoint: ServiceEndpoint, rawAccount: String): LocalLoginObservation {
    return login(endpoint = endpoint, rawAccount = rawAccount, rawPassword = null)
  }

  /**
   * Submit the account, and the password when given, to the local login endpoint.
   *
   * Malformed input, or a missing password with an account that is not
   * six digits, is DENIED without a request. A 400/403 envelope with
   * scope=LOCAL_TEST and outcome DENIED or INVALID is DENIED. A 200
   * envelope with scope=LOCAL_TEST, a valid principalId, outcome
   * AUTHENTICATED or PASSWORD_CHANGE_REQUIRED and exactly one accepted
   * meeting_local_session Set-Cookie yields BUSINESS or CHANGE_REQUIRED
   * with that cookie. Anything else, including errors, is UNKNOWN.
   */
  fun login(endpoint: ServiceEndpoint, rawAccount: String, rawPassword: String?): LocalLoginObservation {
    // Malformed input is denied without a request.
    if (!wellFormed(rawAccount) || !(rawPassword != null || Regex("[0-9]{6}").matches(rawAccount)) ||
      (rawPassword != null && !wellFormed(rawPassword))
    ) {
      return LocalLoginObservation(LocalLoginKind.DENIED)
    }
    return try {
      val fields = if (rawPassword == null) {
        mapOf("account" to rawAccount)
      } else {
        mapOf("account" to rawAccount, "password" to rawPassword)
      }
      val response = exchange(
        endpoint = endpoint,
        path = "/v1/local-session/login",
        body = form(fields),
        headers = headers(null),
      ) ?: return LocalLoginObservation(LocalLoginKind.UNKNOWN)
      val values = response.fields
      val denied = response.status in setOf(400, 403) &&
        values.keys == setOf("v", "scope", "outcome") &&
        values["v"] == "1" &&
        values["scope"] == "LOCAL_TEST" &&
        values["outcome"] in setOf("DENIED", "INVALID")
      if (denied) return LocalLoginObservation(LocalLoginKind.DENIED)
      val verified = response.status == 200 &&
        values.keys == setOf("v", "scope", "principalId", "outcome") && values["v"] == "1" &&
        values["scope"] == "LOCAL_TEST" && values["outcome"] in setOf("AUTHENTICATED", "PASSWORD_CHANGE_REQUIRED") &&
        (rawPassword != null || values["outcome"] == "AUTHENTICATED") &&
        Regex("[A-Za-z0-9_-]{1,128}").matches(values["principalId"].orEmpty())
      if (!verified) return LocalLoginObservation(LocalLoginKind.UNKNOWN)
      val cookie = loginCookie(response.setCookies, endpoint.secure) ?: return LocalLoginObservation(LocalLoginKind.UNKNOWN)
      LocalLoginObservation(
        kind = if (values["outcome"] == "AUTHENTICATED") LocalLoginKind.BUSINESS else LocalLoginKind.CHANGE_REQUIRED,
        principalId = values["principalId"],
        cookie = cookie,
      )
    } catch (e: Exception) {
      LocalLoginObservation(LocalLoginKind.UNKNOWN)
    }
  }

  /**
   * Accept exactly one Set-Cookie header carrying meeting_local_session with
   * Path=/, HttpOnly, SameSite=Strict and, for secure endpoints, Secure;
   * returns its name=value pair.
   */
  internal fun loginCookie(headers: List<String>, secure: Boolean = false): String? {
    if (headers.size != 1) return null
    val fields = headers.single().split(';').map(String::trim)
    val cookie = fields.firstOrNull()?.takeIf { it.startsWith("meeting_local_session=") } ?: return null
    val token = cookie.substringAfter('=')
    if (token.isEmpty() || token.length > 1024 || !token.all { c -> c.code in 0x21..0x7E && c !in "\";,\\" }) {
      return null
    }
    val attributes = linkedMapOf<String, String?>()
    for (field in fields.drop(1)) {
      if (field.isEmpty()) return null
      val name = field.substringBefore('=').lowercase(Locale.ROOT)
      val value = if ('=' in field) field.substringAfter('=') else null
      if (name in attributes) return null
      attributes[name] = value
    }
    return cookie.takeIf {
      val names = setOf("path", "httponly", "samesite") + if (secure) setOf("secure") else emptySet()
      names == attributes.keys && (!secure || attributes["secure"] == null) && attributes["path"] == "/" && attributes["httponly"] == null &&
        attributes["samesite"].equals("Strict", ignoreCase = true)
    }
  }

  fun exchange(
    endpoint: String,
    path: String,
    body: String,
    headers: Map<String, String>,
  ): LocalSessionResponse? = exchange(ServiceEndpoint.diagnostic(endpoint), path, body, headers)

  fun exchange(
    endpoint: ServiceEndpoint,
    path: String,
    body: String,
    headers: Map<String, String>,
    readTimeoutMillis: Int = READ_TIMEOUT_MILLIS,
  ): LocalSessionResponse? = request(endpoint, path, null, body, headers, readTimeoutMillis)

  fun get(
    endpoint: String,
    path: String,
    query: String?,
    headers: Map<String, String>,
  ): LocalSessionResponse? = get(ServiceEndpoint.diagnostic(endpoint), path, query, headers)

  fun get(
    endpoint: ServiceEndpoint,
    path: String,
    query: String?,
    headers: Map<String, String>,
  ): LocalSessionResponse? = request(endpoint, path, query, null, headers)

  private fun request(
    endpoint: ServiceEndpoint,
    path: String,
    query: String?,
    body: String?,
    headers: Map<String, String>,
    readTimeoutMillis: Int = READ_TIMEOUT_MILLIS,
  ): LocalSessionResponse? {
    // No platform cookie store may be installed; cookies are passed explicitly.
    check(CookieHandler.getDefault() == null)
    val start = System.nanoTime()
    val root = endpoint.root
    val url = URI(root.scheme, null, root.host, root.port, path, query, null).toURL()
    return (url.openConnection() as HttpURLConnection).run {
      try {
        check(!endpoint.secure || this is HttpsURLConnection)
        requestMethod = if (body == null) "GET" else "POST"
        instanceFollowRedirects = false
        connectTimeout = CONNECT_TIMEOUT_MILLIS
        readTimeout = readTimeoutMillis
        headers.forEach { (name, value) -> setRequestProperty(name, value) }
        setRequestProperty("Accept", "application/x-www-form-urlencoded")
        setRequestProperty("Accept-Encoding", "identity")
        if (body != null) {
          setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
          val bytes = body.toByteArray(StandardCharsets.US_ASCII)
          val requestCap = if (path in setOf("/v1/safety/report", "/v1/guest-meetings/report")) 32 * 1024 else 4 * 1024
          check(bytes.size <= requestCap)
          doOutput = true
          setFixedLengthStreamingMode(bytes.size)
          outputStream.use { it.write(bytes) }
        }
        val status = responseCode
        // Secure endpoints must answer with Cache-Control: no-store.
        val cacheControlAccepted = !endpoint.secure || status < 200 || status >= 600 ||
          getHeaderField("Cache-Control") == "no-store"
        if (!cacheControlAccepted || (status !in 200..299 && status !in 400..599)) return null
        // Only form-encoded bodies without a content encoding are accepted.
        if (!Regex(
            "application/x-www-form-urlencoded(?:;\\s*charset=utf-8)?",
            RegexOption.IGNORE_CASE,
          ).matches(contentType.orEmpty()) || getHeaderField("Content-Encoding") != null
        ) {
          return null
        }
        val payload = ByteArrayOutputStream()
        val responseCap = when (path) {
          in setOf("/v1/safety/state", "/v1/guest-meetings/settings", "/v1/guest-meetings/decision") ->
            32 * 1024
          "/v2/meetings/twilio/subscriptions" -> 16 * 1024
          else -> if (path.startsWith("/v1/meeting-text/") || path in setOf(
              "/v1/meetings/plans",
              "/v1/meetings/management",
              "/v1/meetings/manage",
              "/v1/meetings/controls",
              "/v1/meetings/real-lookup",
              "/v1/meetings/lease-renew",
              "/v1/meetings/state",
              "/v1/meeting-invitations",
              "/v1/meeting-invitations/receipt",
              "/v1/meeting-invitations/send",
              "/v1/meeting-invitations/decide",
            )
          ) {
            16 * 1024
          } else {
            4 * 1024
          }
        }
        (if (status >= 400) errorStream else inputStream).use { stream ->
          if (stream == null) return null
          val buffer = ByteArray(512)
          while (true) {
            val count = stream.read(buffer)
            if (count < 0) break
            check(payload.size() + count <= responseCap)
            payload.write(buffer, 0, count)
          }
        }
        if (contentLength >= 0 && contentLength != payload.size()) return null
        val bytes = payload.toByteArray()
        // Service fields are ASCII only; reject every byte >= 0x80.
        check(bytes.all { it >= 0 })
        val parsed = linkedMapOf<String, String>()
        for (pair in String(bytes, StandardCharsets.US_ASCII).split('&')) {
          // Each field holds exactly one `=` separating name and value.
          check(pair.count { it == '=' } == 1)
          val name = decodeFormComponent(pair.substringBefore('='))
          val value = decodeFormComponent(pair.substringAfter('='))
          // Field names must be non-empty and unique.
          check(name.isNotEmpty() && parsed.put(name, value) == null)
        }
        LocalSessionResponse(
          status = status,
          fields = parsed,
          setCookies = headerFields.entries
            .filter { (name, _) -> name.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { (_, values) -> values.orEmpty() },
          cacheControl = getHeaderField("Cache-Control"),
          serverDateMillis = headerFields.entries
            .filter { (name, _) -> name.equals("Date", ignoreCase = true) }
            .flatMap { (_, values) -> values.orEmpty() }
            .singleOrNull()
            ?.let { text ->
              val position = ParsePosition(0)
              SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("GMT")
              }.parse(text, position)?.takeIf { position.index == text.length }?.time
            },
          receivedAtMillis = System.currentTimeMillis(),
          requestDurationMillis = (System.nanoTime() - start + 999_999) / 1_000_000,
        )
      } finally {
        disconnect()
      }
    }
  }
}
