// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: one in-memory program on plain JDK HTTP, listening on http://127.0.0.1:<httpPort> (the
// diagnostic endpoint) and https://localhost:<httpsPort> (the deployment origin).
//
// The https certificate is self-signed (CN=localhost, SAN dns:localhost). The Maven build makes it
// with the JDK's keytool (make-keys.sh, at generate-resources, once) as
// target/localhost-keystore.p12, and a truststore holding only that certificate as
// target/localhost-truststore.p12, both PKCS12 with the password "changeit". The app's JVM trusts it
// with -Djavax.net.ssl.trustStore=<that truststore> -Djavax.net.ssl.trustStorePassword=changeit.
package local.meeting.service

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LocalService private constructor(
    private val http: HttpServer,
    private val https: HttpsServer,
    private val executor: ExecutorService,
) {
    val httpPort: Int get() = http.address.port
    val httpsPort: Int get() = https.address.port

    fun stop() {
        http.stop(0)
        https.stop(0)
        executor.shutdownNow()
    }

    companion object {
        const val HTTP_PORT = 8080
        const val HTTPS_PORT = 8443
        const val STORE_PASSWORD = "changeit"

        /** Every endpoint group; a new group adds its routes function here. */
        private val groups: List<(ServiceState) -> List<Route>> = listOf(
            ::sessionRoutes, ::contactRoutes, ::safetyRoutes, ::chatRoutes, ::planningRoutes, ::meetingRoutes, ::mediaRoutes,
            ::invitationRoutes, ::meetingTextRoutes, ::guestRoutes,
        )

        /** Starts both listeners (port 0 picks a free one) with fresh state from accounts.txt. */
        @JvmStatic
        fun start(httpPort: Int = HTTP_PORT, httpsPort: Int = HTTPS_PORT, keystore: File): LocalService {
            val password = STORE_PASSWORD.toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
            }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpPort), 0)
            val https = try {
                HttpsServer.create(InetSocketAddress(InetAddress.getByName("localhost"), httpsPort), 0)
            } catch (e: Exception) {
                http.stop(0)
                throw e
            }
            https.httpsConfigurator = HttpsConfigurator(tls)
            val state = ServiceState.load()
            val routes = groups.flatMap { it(state) }
            val executor = Executors.newFixedThreadPool(4) { Thread(it, "local-service").apply { isDaemon = true } }
            for ((server, secure) in listOf(http to false, https to true)) {
                server.executor = executor
                server.createContext("/") { serve(state, routes, it, secure) }
                server.start()
            }
            return LocalService(http, https, executor)
        }

        /** System properties local.service.httpPort, local.service.httpsPort, local.service.keystore. */
        @JvmStatic
        fun main(args: Array<String>) {
            val service = start(
                Integer.getInteger("local.service.httpPort", HTTP_PORT),
                Integer.getInteger("local.service.httpsPort", HTTPS_PORT),
                File(System.getProperty("local.service.keystore", "stubs/local-service/target/localhost-keystore.p12")),
            )
            println("local service on http://127.0.0.1:${service.httpPort} and https://localhost:${service.httpsPort}")
        }
    }
}
