/*
 * Builds service origins only through two validating factories: a loopback http origin for
 * diagnostics or a normalized https origin. root reparses the stored origin into a URI.
 */
package local.meeting.nativecheck

import java.net.URI

class ServiceEndpoint private constructor(
    val origin: String,
    val secure: Boolean
) {
    internal val root: URI get() = URI(origin)

    override fun toString(): String = "ServiceEndpoint($origin)"

    companion object {
        fun diagnostic(value: String): ServiceEndpoint {
            val checked = LocalSessionProtocol.checkedRoot(value)
            return ServiceEndpoint("http://127.0.0.1:${checked.port}", false)
        }

        // Accepts only a bare https origin with valid DNS labels; default port is dropped.
        fun trustedHttps(value: String): ServiceEndpoint {
            require(
                Regex("https://[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?(?::[1-9][0-9]{0,4})?/?")
                    .matches(value)
            )
            val uri = URI(value)
            require(
                uri.scheme == "https" &&
                    uri.host != null &&
                    uri.userInfo == null &&
                    uri.query == null &&
                    uri.fragment == null &&
                    uri.path in listOf("", "/") &&
                    uri.port in -1..65535 &&
                    uri.port != 0
            )
            // Each dot-separated label must be 1 to 63 characters, starting and ending with a
            // letter or digit.
            uri.host.split('.').forEach {
                require(Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?").matches(it))
            }
            val host = uri.host.lowercase()
            val port = if (uri.port in listOf(-1, 443)) "" else ":${uri.port}"
            return ServiceEndpoint("https://$host$port", true)
        }
    }
}
