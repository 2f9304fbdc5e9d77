/*
 * Guards a one-time journal in root. valid() requires an origin that ServiceEndpoint.trustedHttps
 * leaves unchanged, a positive chatApp, a canonical root directory, no pending file, a claim equal
 * to claimBytes() and a marker in VIRGIN or USED form. consume() moves the marker from VIRGIN to
 * USED by writing pending and renaming it over marker. Every method holds the instance lock.
 */
package local.meeting.nativecheck

import android.system.Os
import java.io.File

class ProductGuardProfile(
    private val root: File,
    private val claim: File,
    internal val origin: String,
    private val chatApp: Int
) {
    private val marker = File(root, "product-profile-v2")
    private val pending = File(root, "product-profile-v2.new")

    internal fun claimBytes(): ByteArray =
        "v=2\nkind=TRUSTED_PRODUCT_NAMESPACE\norigin=$origin\nchatApp=$chatApp\n"
            .toByteArray(Charsets.US_ASCII)

    internal fun markerBytes(used: Boolean): ByteArray =
        ("v=2\nkind=TRUSTED_PRODUCT_JOURNAL\norigin=$origin\n" +
            "chatApp=$chatApp\nstate=${if (used) "USED" else "VIRGIN"}\n")
            .toByteArray(Charsets.US_ASCII)

    @Synchronized
    internal fun valid(): Boolean =
        try {
            check(
                origin == ServiceEndpoint.trustedHttps(origin).origin &&
                    chatApp > 0 &&
                    root.isDirectory &&
                    root.absoluteFile == root.canonicalFile &&
                    root.list() != null
            )
            // A leftover pending file, such as one left by an interrupted consume(), makes every
            // check below false until it is removed.
            check(
                claim.parentFile.absoluteFile == claim.parentFile.canonicalFile &&
                    !pending.exists()
            )
            check(productBytes(claim).contentEquals(claimBytes()))
            val bytes = productBytes(marker)
            check(
                bytes.contentEquals(markerBytes(false)) ||
                    bytes.contentEquals(markerBytes(true))
            )
            true
        } catch (e: Exception) {
            false
        }

    /**
     * A stray extra entry in root makes this false even when the marker reads VIRGIN.
     */
    @Synchronized
    internal fun fresh(): Boolean =
        valid() && productBytes(marker).contentEquals(markerBytes(false)) &&
            root.list()?.toSet() == setOf(marker.name)

    @Synchronized
    internal fun used(): Boolean = valid() && productBytes(marker).contentEquals(markerBytes(true))

    @Synchronized
    internal fun consume(original: ChatGuard): Boolean =
        try {
            check(original.origin == origin && fresh())
            // The directory sync on each side of the rename orders it against the write. Any
            // failure returns false, and a pending file left behind keeps valid() false.
            writeProductExclusive(pending, markerBytes(true))
            syncProductDirectory(root)
            Os.rename(pending.path, marker.path)
            syncProductDirectory(root)
            check(used())
            true
        } catch (e: Exception) {
            false
        }
}
