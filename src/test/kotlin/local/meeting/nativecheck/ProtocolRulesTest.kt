/*
 * Checks the client's parsing rules without the local service: form replies from a throwaway JDK
 * HttpServer that plays back canned replies, the login cookie and login envelope, the installed
 * deployment descriptor built from an edited JSON template, and the bundled privacy document. Each
 * check changes one field or one ordering of known-good input and asserts whether it is accepted
 * or refused.
 */
package local.meeting.nativecheck

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire, descriptor and document rules that every job rests on. */
@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {
    /** Answers each request with the next canned (status, content type, body). */
    private fun serve(vararg replies: Triple<Int, String, ByteArray>, block: (String) -> Unit) {
        // Each request pops the next reply, so a test must supply as many replies as it makes
        // calls; one call too many makes removeFirst throw inside the handler.
        val queue = ArrayDeque(replies.toList())
        // Port 0 lets the system pick a free port, which is read back into the root URL below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, type, body) = queue.removeFirst()
            exchange.responseHeaders.add("Content-Type", type)
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            block("http://127.0.0.1:${server.address.port}")
        } finally {
            // Stopped in finally, so a failing block does not leave the server running.
            server.stop(0)
        }
    }

    private fun form(body: String) = Triple(200, "application/x-www-form-urlencoded; charset=utf-8", body.toByteArray())

    /**
     * The five replies match five calls in order: one valid, then a repeated key, a key with no
     * value, a form type without a charset, and a non-form type.
     */
    @Test
    fun formRepliesAreSplitDecodedAndRefusedWhenMalformed() = serve(
        form("v=1&scope=LOCAL_TEST&title=%E4%BC%9A%E8%AE%AE+one"),
        form("v=1&v=2"),
        form("v=1&scope"),
        Triple(200, "application/x-www-form-urlencoded", "title=\u4f1a".toByteArray()),
        Triple(200, "text/plain", "v=1".toByteArray()),
    ) { root ->
        val ok = LocalSessionProtocol.get(root, "/v1/contacts", null, LocalSessionProtocol.headers(null))
        // Percent escapes are decoded as UTF-8 and '+' as a space.
        assertEquals(mapOf("v" to "1", "scope" to "LOCAL_TEST", "title" to "会议 one"), ok?.fields)
        // Malformed replies fail the exchange, by throwing or by answering null.
        repeat(4) { assertNull(runCatching { LocalSessionProtocol.get(root, "/v1/contacts", null, emptyMap()) }.getOrNull()) }
    }

    @Test
    fun loginNeedsTheExactEnvelopeAndOneStrictCookie() {
        val cookie = "meeting_local_session=abc; Path=/; HttpOnly; SameSite=Strict"
        // Only the name=value pair is returned; the attributes are checked, not kept.
        assertEquals("meeting_local_session=abc", LocalSessionProtocol.loginCookie(listOf(cookie)))
        assertEquals("meeting_local_session=abc", LocalSessionProtocol.loginCookie(listOf("$cookie; Secure"), secure = true))
        // Without Secure the cookie is refused once secure is asked for.
        assertNull(LocalSessionProtocol.loginCookie(listOf(cookie), secure = true))
        // A lifetime attribute is refused, and so is a second copy of the same cookie.
        assertNull(LocalSessionProtocol.loginCookie(listOf("$cookie; Max-Age=60")))
        assertNull(LocalSessionProtocol.loginCookie(listOf(cookie, cookie)))
        serve(
            Triple(403, "application/x-www-form-urlencoded", "v=1&scope=LOCAL_TEST&outcome=DENIED".toByteArray()),
            Triple(403, "application/x-www-form-urlencoded", "v=1&scope=LOCAL_TEST&outcome=DENIED&x=1".toByteArray()),
        ) { root ->
            assertEquals(LocalLoginKind.DENIED, LocalSessionProtocol.loginAccount(ServiceEndpoint.diagnostic(root), "123456").kind)
            // The same denial with one extra field no longer matches the exact envelope and reads
            // as Unknown.
            assertEquals(LocalLoginKind.UNKNOWN, LocalSessionProtocol.loginAccount(ServiceEndpoint.diagnostic(root), "123456").kind)
        }
        // A malformed account is refused before any request is made.
        assertEquals(LocalLoginKind.DENIED, LocalSessionProtocol.loginAccount(ServiceEndpoint.diagnostic("http://127.0.0.1:9"), "12345").kind)
    }

    /**
     * Applies [edit] to a valid template and hands resolveInstalled the result as a stream, so
     * each case differs from a known-good descriptor in one field.
     */
    private fun descriptor(edit: JSONObject.() -> Unit = {}) = MeetingDeploymentBootstrap.resolveInstalled {
        val root = JSONObject(
            """{"v":"2","kind":"TRUSTED_CLIENT_V2","origin":"https://localhost:8443","sdkAppId":1400000001,
               "chatSdkAppId":1400000002,"capabilities":{"meetingMedia":true,"meetingCreation":true,
               "meetingText":false,"privateChat":true},"chatNetworkOrigins":["https://localhost:8443"]}"""
        ).apply(edit)
        ByteArrayInputStream(root.toString().toByteArray())
    }

    @Test
    fun deploymentDescriptorAcceptsOnlyTheExactLayouts() {
        val profile = descriptor().profile
        assertNotNull(profile)
        assertEquals("https://localhost:8443", profile!!.endpoint.origin)
        // meetingText is false in the template, so textEnabled is the only capability that is off.
        assertTrue(profile.productChatEnabled && profile.creationEnabled && !profile.textEnabled)
        // Supplied but unusable: every login then answers Unknown.
        for (broken in listOf<JSONObject.() -> Unit>(
            { put("extra", 1) },
            { put("v", 2) },
            { put("chatSdkAppId", 0) },
            { put("origin", "http://localhost:8443") },
            { put("sdkAppId", 0) },
        )) {
            // Each edit breaks one rule: an unknown key, a number where the version string
            // belongs, a zero app id, or a non-https origin.
            val resolution = descriptor(broken)
            assertTrue(resolution.supplied)
            assertNull(resolution.profile)
        }
        // An absent file counts as not supplied at all, unlike a broken one.
        val missing = MeetingDeploymentBootstrap.resolveInstalled { throw FileNotFoundException() }
        assertFalse(missing.supplied)
    }

    @Test
    fun privacyDocumentParsesOnlyInTheDemandedOrder() {
        val policy = loadPrivacyPolicy(ApplicationProvider.getApplicationContext())
        assertTrue(policy.configured)
        // The bundled document's eight sections must come in exactly this order.
        assertEquals(listOf("data", "permissions", "sdk", "retention", "rights", "sharing", "minors", "changes"), policy.sections.map { it.id })
        val raw = ApplicationProvider.getApplicationContext<android.content.Context>().assets
            .open("privacy-document.json").bufferedReader().readText()
        // Swapping the first two sections keeps every section but breaks the order.
        val swapped = JSONObject(raw).apply {
            val sections = getJSONArray("sections")
            val first = sections.get(0)
            sections.put(0, sections.get(1)); sections.put(1, first)
        }
        assertFalse(parsePrivacyPolicy(swapped.toString()).configured)
        // An impossible calendar date or a non-https source also leaves the policy unconfigured.
        assertFalse(parsePrivacyPolicy(JSONObject(raw).put("effectiveDate", "2026-02-30").toString()).configured)
        assertFalse(parsePrivacyPolicy(JSONObject(raw).put("sourceUrl", "http://localhost/privacy").toString()).configured)
    }
}
