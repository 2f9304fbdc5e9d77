/*
 * Resolves the meeting client deployment profile, either from the injected trustedSource function
 * or from a JSON descriptor read from app assets. Every path returns a
 * MeetingDeploymentResolution: supplied says whether any source existed, and profile is null when
 * that source failed or was rejected. The asset path reads at most 4096 bytes and decodes them as
 * strict UTF-8. It accepts only two exact key layouts and builds the chat-capable profile only for
 * the second one.
 */
package local.meeting.nativecheck

import android.content.Context
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONObject

object MeetingDeploymentBootstrap {
    @Volatile
    var trustedSource: (() -> MeetingClientDeployment?)? = null

    fun resolve(): MeetingDeploymentResolution {
        val source = trustedSource ?: return MeetingDeploymentResolution(
            supplied = false,
            profile = null
        )
        return MeetingDeploymentResolution(
            supplied = true,
            profile = try { source() } catch (e: Exception) { null }
        )
    }

    /**
     * Opens the descriptor from app assets. A missing asset raises FileNotFoundException, which
     * counts as not supplied.
     */
    fun resolve(context: Context): MeetingDeploymentResolution =
        resolveInstalled { context.assets.open("meeting-deployment.json") }

    fun resolveInstalled(reader: () -> InputStream?): MeetingDeploymentResolution {
        // The reader is never opened while a source is injected.
        trustedSource?.let { source ->
            return MeetingDeploymentResolution(
                supplied = true,
                profile = try { source() } catch (e: Exception) { null }
            )
        }
        // A null stream or FileNotFoundException means no descriptor was supplied. Any other
        // failure while opening counts as supplied but unusable, so callers can tell the two cases
        // apart.
        val stream = try { reader() ?: return MeetingDeploymentResolution(false, null) }
        catch (e: FileNotFoundException) { return MeetingDeploymentResolution(false, null) }
        catch (e: Exception) { return MeetingDeploymentResolution(true, null) }
        // One byte past the 4096-byte limit so oversized descriptors are detected.
        val raw = ByteArray(4_097)
        return try {
            stream.use { input ->
                var length = 0
                while (length < raw.size) {
                    val read = input.read(raw, length, raw.size - length)
                    if (read < 0) break
                    // A zero-byte read would never advance length and the loop would spin forever,
                    // so parsing aborts instead.
                    check(read != 0) { "Unreadable descriptor" }
                    length += read
                }
                // Filling all 4097 bytes means the input was too large. For example, a 5000-byte
                // file stops at 4097 bytes and is rejected here.
                require(length <= 4_096)
                val root = JSONObject(
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(raw, 0, length)).toString()
                )
                // Plain equality with strings, so a numeric v such as 2 is not treated as "2".
                val chat = root.opt("v") == "2" && root.opt("kind") == "TRUSTED_CLIENT_V2"
                // The key sets must match exactly, so a missing or extra key in either layout is
                // rejected.
                require(root.keys().asSequence().toSet() == if (chat) setOf(
                    "v", "kind", "origin", "sdkAppId", "chatSdkAppId", "capabilities", "chatNetworkOrigins"
                ) else {
                    setOf("v", "kind", "origin", "sdkAppId")
                })
                require(chat || root.opt("v") == "1" && root.opt("kind") == "TRUSTED_HTTPS_V1")
                require(root.opt("origin") is String)
                val sdkAppId = root.opt("sdkAppId")
                // JSONObject returns Int or Long only for whole numbers, so 1.5 or "7" fails here.
                // The upper bound keeps toInt lossless: 2147483648 parses as a Long and is
                // rejected.
                require((sdkAppId is Int || sdkAppId is Long) && (sdkAppId as Number).toLong() in 1L..0x7fff_ffffL)
                val endpoint = ServiceEndpoint.trustedHttps(root.getString("origin"))
                if (!chat) return@use MeetingClientDeployment(endpoint, (sdkAppId as Number).toInt())
                val capObject = root.getJSONObject("capabilities")
                val names = listOf("meetingMedia", "meetingCreation", "meetingText", "privateChat")
                require(capObject.keys().asSequence().toSet() == names.toSet() &&
                    names.all { capObject.opt(it) is Boolean })
                val capabilities = MeetingClientCapabilities(
                    capObject.getBoolean("meetingMedia"),
                    capObject.getBoolean("meetingCreation"),
                    capObject.getBoolean("meetingText"),
                    capObject.getBoolean("privateChat")
                )
                val chatSdkAppId = root.opt("chatSdkAppId")
                // Unlike sdkAppId, this value may be zero.
                require(
                    (chatSdkAppId is Int || chatSdkAppId is Long) &&
                        (chatSdkAppId as Number).toLong() in 0L..0x7fff_ffffL
                )
                val chatOrigins = root.getJSONArray("chatNetworkOrigins")
                require(chatOrigins.length() <= 16)
                val networkOrigins = (0 until chatOrigins.length()).map { index ->
                    require(chatOrigins.get(index) is String)
                    canonicalChatNetworkOrigin(chatOrigins.getString(index))
                }
                MeetingClientDeployment(
                    endpoint, (sdkAppId as Number).toInt(), capabilities,
                    (chatSdkAppId as Number).toInt(), networkOrigins
                )
            }.let { MeetingDeploymentResolution(true, it) }
        } catch (e: Exception) {
            MeetingDeploymentResolution(true, null)
        } finally {
            // Clears the buffer whether parsing succeeded or threw.
            raw.fill(0)
        }
    }
}

internal fun canonicalChatNetworkOrigin(value: String): String {
    require(value.length <= 256 && (value.startsWith("https://") || value.startsWith("wss://")))
    val httpsValue = if (value.startsWith("wss://")) "https://${value.removePrefix("wss://")}" else value
    require(ServiceEndpoint.trustedHttps(httpsValue).origin == httpsValue)
    return value
}
