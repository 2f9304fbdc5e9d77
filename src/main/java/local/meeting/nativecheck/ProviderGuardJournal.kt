/*
 * Serializes a wrapped chat guard store behind a per-path lock and keeps one SDK ID beside it,
 * bound to a digest of the current original guard. Each ID read or write first checks through the
 * wrapped store that the given guard is the current Original, then works on a small ASCII record
 * file in the same directory. A new record goes to a pending file, which is synced and verified;
 * the guard is re-checked, the file is renamed over the record, and the result is read back. A
 * failed check throws inside the try blocks, so a read becomes Blocked and a write becomes false.
 */
package local.meeting.nativecheck

import android.system.Os
import android.system.OsConstants
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap

class ProviderGuardJournal(
    root: File,
    private val guards: ChatGuardStore = ChatGuardJournal(root),
) : ChatGuardStore, ProviderSdkIdStore {
    /**
     * Resolved once here; boundary later fails if the path stops being canonical, for example when
     * a symbolic link appears along it.
     */
    private val directory = root.let { value ->
        try {
            value.canonicalFile
        } catch (_: Exception) {
            value.absoluteFile
        }
    }
    private val file = File(directory, "$FILE_NAME$VERSION")
    private val pending = File(directory, "${file.name}$PENDING_SUFFIX")
    /**
     * Monitors come from a process-wide map keyed by the record path, so every instance for the
     * same root shares one lock.
     */
    private val lock = locks.getOrPut(file.absolutePath) { Any() }

    /**
     * Guard calls hold the same lock as the SDK ID methods, so in this process a guard change
     * cannot interleave with an ID read or write.
     */
    override fun read(): ChatGuardRead = synchronized(lock) { guards.read() }

    override fun persist(original: ChatGuard): Boolean = synchronized(lock) {
        guards.persist(original)
    }

    override fun clear(original: ChatGuard): Boolean = synchronized(lock) {
        guards.clear(original)
    }

    /**
     * A record made for a different original reads as Missing, not Blocked, because only the
     * digest comparison rejects it.
     */
    override fun readSdkId(original: ChatGuard): ProviderIdRead = try {
        synchronized(lock) {
            when (val guard = guards.read()) {
                is ChatGuardRead.Original ->
                    if (guard.guard != original) {
                        ProviderIdRead.Missing
                    } else {
                        boundary()
                        // A leftover pending file means an unfinished write; refuse to trust the record.
                        check(!exists(pending))
                        val record = if (exists(file)) decode(bytes(file)) else null
                        if (record != null && record.first == digest(original)) {
                            ProviderIdRead.Recorded(record.second)
                        } else {
                            ProviderIdRead.Missing
                        }
                    }
                ChatGuardRead.Blocked, ChatGuardRead.NotVerified -> ProviderIdRead.Blocked
                ChatGuardRead.Empty -> ProviderIdRead.Missing
            }
        }
    } catch (error: Exception) {
        ProviderIdRead.Blocked
    }

    /**
     * An existing record for the same original is never overwritten: this returns true only if it
     * already holds this sdkId. A record for another original is replaced.
     */
    override fun recordSdkId(original: ChatGuard, sdkId: String): Boolean = try {
        synchronized(lock) {
            if (!valid(sdkId) || guards.read() != ChatGuardRead.Original(original)) {
                false
            } else {
                boundary()
                check(!exists(pending))
                val hash = digest(original)
                if (exists(file)) {
                    val record = decode(bytes(file))
                    if (record.first == hash) {
                        record.second == sdkId
                    } else {
                        install(original, hash, sdkId)
                    }
                } else {
                    install(original, hash, sdkId)
                }
            }
        }
    } catch (error: Exception) {
        false
    }

    private fun install(original: ChatGuard, hash: String, sdkId: String): Boolean {
        val record = encode(hash, sdkId)
        // createNewFile returns false when the pending name already exists, so this check fails
        // instead of reusing that file.
        check(pending.createNewFile())
        FileOutputStream(pending).use { stream ->
            stream.write(record)
            stream.flush()
            stream.fd.sync()
        }
        // Reading the file back makes a short or altered write fail here. The directory sync that
        // follows makes the pending entry durable before the rename.
        check(bytes(pending).contentEquals(record))
        flush()
        // The guard is re-read just before the rename, so no record is installed for an original
        // that stopped being current.
        check(guards.read() == ChatGuardRead.Original(original))
        Os.rename(pending.path, file.path)
        flush()
        // The result comes from a full read-back. The nested synchronized on the same lock is
        // reentrant, so it does not deadlock.
        return readSdkId(original) == ProviderIdRead.Recorded(sdkId)
    }

    /**
     * Fields are joined with newlines in this fixed order. encode then requires the hash to be 64
     * lowercase hex characters.
     */
    private fun digest(guard: ChatGuard): String = exactChatTextHash(
        listOf(
            guard.origin,
            guard.ticket.principalId,
            guard.ticket.peerId,
            guard.ticket.operationId,
            guard.ticket.textHash,
            guard.ticket.sentAtMs.toString(),
            guard.ticket.expiresAtMs.toString(),
        ).joinToString("\n"),
    )

    /**
     * The length limit counts UTF-16 units. Control characters and DEL are refused, and the strict
     * encoder rejects unpaired surrogates.
     */
    private fun valid(sdkId: String): Boolean = sdkId.isNotBlank() &&
        sdkId.length <= 256 &&
        sdkId.none { it < ' ' || it == '\u007f' } &&
        runCatching {
            Charsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(sdkId))
        }.isSuccess

    private fun encode(hash: String, sdkId: String): ByteArray {
        check(Regex("[0-9a-f]{64}").matches(hash) && valid(sdkId))
        // Example: sdkId "ab" is the bytes 61 62, which encode to YWI with no padding, giving the
        // line sdk_id_b64=YWI.
        val encoded = Base64.encodeToString(
            sdkId.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        return (
            "v=1\nkind=SDK_ORIGINAL_ID\noriginal_sha256=$hash\n" +
                "sdk_id_b64=$encoded\n"
            ).toByteArray(Charsets.US_ASCII)
    }

    private fun decode(raw: ByteArray): Pair<String, String> {
        check(raw.all { it == '\n'.code.toByte() || it in ' '.code.toByte()..'~'.code.toByte() })
        // Because of the trailing newline, split yields an empty fifth element, so exactly five
        // parts are required.
        val lines = raw.toString(Charsets.US_ASCII).split('\n')
        check(
            lines.size == 5 &&
                lines[0] == "v=1" &&
                lines[1] == "kind=SDK_ORIGINAL_ID" &&
                lines[2].startsWith("original_sha256=") &&
                lines[3].startsWith("sdk_id_b64=") &&
                lines[4].isEmpty(),
        )
        val hash = lines[2].substringAfter('=')
        val encoded = lines[3].substringAfter('=')
        check(Regex("[A-Za-z0-9_-]+").matches(encoded))
        val sdkId = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(
                ByteBuffer.wrap(
                    Base64.decode(
                        encoded,
                        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
                    ),
                ),
            )
            .toString()
        // Only the canonical encoding of the decoded values is accepted.
        check(encode(hash, sdkId).contentEquals(raw))
        return hash to sdkId
    }

    private fun boundary() {
        check(
            directory.isDirectory &&
                directory.absoluteFile == directory.canonicalFile &&
                directory.list() != null,
        )
    }

    // Looks the name up in the directory listing and requires a regular file, without following links.
    private fun exists(target: File): Boolean {
        if (checkNotNull(directory.list()).none { it == target.name }) {
            return false
        }
        val stat = Os.lstat(target.path)
        check(OsConstants.S_ISREG(stat.st_mode))
        return true
    }

    private fun bytes(target: File): ByteArray =
        FileInputStream(target).use { stream ->
            val bytes = ByteArray(MAX_BYTES + 1)
            var size = 0
            while (size < bytes.size) {
                val read = stream.read(bytes, size, bytes.size - size)
                if (read < 0) {
                    break
                }
                size += read
            }
            check(size in 1..MAX_BYTES)
            bytes.copyOf(size)
        }

    private fun flush() {
        // The fstat check confirms the opened path is still a directory before fsync makes created
        // or renamed entries durable.
        val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
        try {
            check(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode))
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    companion object {
        private const val FILE_NAME = "provider-original-sdk-id"
        private const val VERSION = "-v1"
        private const val PENDING_SUFFIX = ".new"
        private const val MAX_BYTES = 2048
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
