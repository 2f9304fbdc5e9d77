package local.meeting.nativecheck

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * The saved sign-in of one https origin: the ASCII record "account\nprincipalId\ncookie" that
 * LocalRequestSession.restoreAccount parses. It lives under noBackupFilesDir, so it never leaves the
 * device in a backup, in a file named after a hash of the origin.
 *
 * Every change bumps the revision. save and clear(revision) take effect only while the revision
 * is still the one the caller read, so a save or clear that raced with a logout or a newer login
 * never resurrects or removes the newer state; clear() always wipes.
 */
internal class AccountSessionStorage(context: Context, endpoint: ServiceEndpoint) {
    private val file: File = File(
        File(context.noBackupFilesDir, "account-session"),
        MessageDigest.getInstance("SHA-256").digest(endpoint.origin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) } + ".record",
    )
    private var revision = 0L

    /** Cheap enough for the main thread: one file-system check. */
    @Synchronized
    fun hasSavedAccount(): Boolean = file.isFile

    @Synchronized
    fun currentRevision(): Long = revision

    /** The saved record, or null when none is saved; the caller zeroes it after use. */
    @Synchronized
    fun load(): ByteArray? {
        if (!file.isFile) return null
        val bytes = file.readBytes()
        // A record is at most 1200 ASCII bytes; anything else is not a record this app wrote.
        check(bytes.size in 1..MAX_RECORD_BYTES && bytes.all { it in 0x0A..0x7E })
        return bytes
    }

    @Synchronized
    fun save(record: ByteArray, expectedRevision: Long) {
        if (expectedRevision != revision || record.size !in 1..MAX_RECORD_BYTES) return
        file.parentFile?.mkdirs()
        // Written beside the record and renamed over it, so a crash never leaves half a record.
        val next = File(file.path + ".new")
        next.writeBytes(record)
        check(next.renameTo(file))
        revision += 1
    }

    @Synchronized
    fun clear() {
        file.delete()
        revision += 1
    }

    @Synchronized
    fun clear(expectedRevision: Long) {
        if (expectedRevision == revision) clear()
    }

    private companion object {
        const val MAX_RECORD_BYTES = 1200
    }
}
