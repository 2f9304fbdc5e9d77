/*
 * Keeps one ChatGuard record on disk as a strict nine-line ASCII file, with sibling files for
 * staged writes (.new), a candidate record (.clear), a forbidden backup (.bak) and a fixed history
 * marker. Every read rebuilds state from the directory, the optional proofs and the guard most
 * recently cleared. Writes go create, fsync, rename, then directory fsync. persist writes only
 * when read reports Empty, and clear settles leftovers so later reads report Empty. Public calls
 * share a lock per path, and any exception becomes Blocked or false.
 */
package local.meeting.nativecheck

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

internal class ChatGuardJournal(root: File) : ChatGuardStore {
    /**
     * boundary() later requires this path to already be canonical, so a fallback path that differs
     * fails every operation.
     */
    private val directory = try { root.canonicalFile } catch (_: Exception) { root.absoluteFile }
    private val file = File(directory, "private-chat-original-v1")
    private val pending = File(directory, "${file.name}.new")
    private val clearing = File(directory, "${file.name}.clear")
    private val backup = File(directory, "${file.name}.bak")
    private val history = File(directory, "${file.name}.history")
    private val historyBytes = "v=1\nscope=LOCAL_TEST\nhistory=used\n".toByteArray(Charsets.US_ASCII)
    private var product: ProductGuardProfile? = null
    private var firstUse: FirstTestProfileProof? = null
    /**
     * Guard last cleared. While it equals the on-disk record, the marker exists and no .new or
     * .clear remains, reads report Empty.
     */
    private var released: ChatGuard? = null

    // One shared lock per journal file, so every instance on the same path serializes its access.
    private val lock = locks.getOrPut(file.absolutePath) { Any() }

    /**
     * Each proof can be set only once, and an invalid or repeated one throws
     * IllegalStateException.
     */
    internal fun authorizeProduct(proof: ProductGuardProfile) {
        synchronized(lock) {
            check(product == null && proof.valid())
            product = proof
        }
    }

    internal fun authorizeFirstUse(proof: FirstTestProfileProof) {
        synchronized(lock) {
            // A first-use proof is accepted only while the disk holds no record and no history
            // marker.
            check(firstUse == null && diskOriginal() == ChatGuardRead.NotVerified && proof.fresh())
            firstUse = proof
        }
    }

    override fun read(): ChatGuardRead = synchronized(lock) { readLocked() }

    /**
     * Consulting the listing first avoids stat on absent names. lstat does not follow links, so a
     * symlink or directory fails the regular-file check, and an ENOENT race reads as absent.
     */
    private fun exists(path: File): Boolean {
        return try {
            val names = checkNotNull(directory.list())
            if (path.name !in names) return false
            check(OsConstants.S_ISREG(Os.lstat(path.path).st_mode))
            true
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) {
                false
            } else {
                throw error
            }
        }
    }

    private fun boundary() {
        // Equal canonical and absolute paths rule out symlinked or relative directory components.
        check(directory.isDirectory && directory.canonicalFile == directory.absoluteFile)
        check(directory.list() != null)
    }
    /**
     * The main file wins over .clear, which wins over .new, and main and .clear must agree; a .bak
     * throws. With no record, the marker or a used product gives Blocked, otherwise NotVerified;
     * with only .new present, that record is returned.
     */
    private fun diskOriginal(): ChatGuardRead {
        boundary(); val activeProduct = product; check(activeProduct == null || activeProduct.valid())
        val hasHistory = exists(history); if (hasHistory) check(readBytes(history).contentEquals(historyBytes))
        check(!exists(backup)); val originalRecord = if (exists(file)) decode(readBytes(file)) else null
        val candidateRecord = if (exists(clearing)) decode(readBytes(clearing)) else null
        if (originalRecord != null) {
            check(candidateRecord == null || candidateRecord == originalRecord)
            if (exists(pending)) Unit
            return ChatGuardRead.Original(originalRecord)
        }
        if (candidateRecord != null) return ChatGuardRead.Original(candidateRecord)
        if (exists(pending)) return ChatGuardRead.Original(decode(readBytes(pending)))
        return if (hasHistory || activeProduct?.used() == true) ChatGuardRead.Blocked else ChatGuardRead.NotVerified
    }

    private fun readLocked(): ChatGuardRead {
        try {
            val disk = diskOriginal()
            // A fresh proof turns an untouched store into a writable Empty.
            if (disk == ChatGuardRead.NotVerified &&
                    (firstUse?.fresh() == true || product?.fresh() == true)) return ChatGuardRead.Empty
            if (disk is ChatGuardRead.Original && disk.guard == released &&
                    exists(history) && !exists(pending) && !exists(clearing)) return ChatGuardRead.Empty
            // Any other outcome forgets the released guard so it cannot hide a later record.
            released = null
            return disk
        } catch (_: Exception) {
            released = null
            return ChatGuardRead.Blocked
        }
    }

    private fun ensureHistory() {
        if (!exists(history)) writeSynced(history, historyBytes)
        // The marker is created only once but is verified byte for byte each time.
        check(readBytes(history).contentEquals(historyBytes)); syncDirectory()
    }

    private fun readBytes(path: File): ByteArray = path.inputStream().use { stream ->
        val bytes = stream.readBytesBounded(); check(bytes.isNotEmpty()); bytes
    }

    // Reads at most 2048 bytes; a longer file fails the check.
    private fun FileInputStream.readBytesBounded(): ByteArray {
        // One spare byte detects oversize input: a 3000-byte file fills 2049 bytes and fails the
        // 1..2048 check.
        val output = ByteArray(2049)
        var written = 0
        while (written < output.size) {
            val read = read(output, written, output.size - written)
            if (read < 0) break
            written += read
        }
        check(written in 1..2048)
        return output.copyOf(written)
    }

    private fun syncDirectory() {
        // Syncing the directory makes creates and renames durable, not only file contents.
        val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
        try { check(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)); Os.fsync(descriptor) } finally { Os.close(descriptor) }
    }

    private fun writeSynced(path: File, bytes: ByteArray) {
        // createNewFile fails on an existing path, so a leftover .new stops persist instead of
        // being overwritten.
        check(path.createNewFile())
        path.outputStream().use { stream -> stream.write(bytes); stream.flush(); stream.fd.sync() }
        check(readBytes(path).contentEquals(bytes))
    }

    override fun persist(original: ChatGuard): Boolean = synchronized(lock) {
        try {
            if (readLocked() != ChatGuardRead.Empty) return@synchronized false
            // The proof is cleared before consumption, so it is single use even when consumeGuard
            // fails.
            firstUse?.let { proof -> firstUse = null; if (!proof.consumeGuard(original)) return@synchronized false }
            product?.let { proof -> check(original.origin == proof.origin)
                if (proof.fresh() && !proof.consume(original)) return@synchronized false }
            // The marker is written before the record, so a later state without a record reads
            // Blocked, not NotVerified.
            released = null; ensureHistory(); val encoded = encode(original)
            writeSynced(pending, encoded); syncDirectory(); Os.rename(pending.path, file.path); syncDirectory()
            // Success requires the reread state and the exact bytes to match.
            diskOriginal() == ChatGuardRead.Original(original) && readBytes(file).contentEquals(encoded)
        } catch (_: Exception) {
            released = null
            false
        }
    }

    /**
     * Fails unless the disk already reports this guard. If the main file is missing, .clear, or
     * else .new, is renamed into place; leftovers are removed and the guard is marked released.
     */
    override fun clear(original: ChatGuard): Boolean = synchronized(lock) {
        released = null
        try {
            if (diskOriginal() != ChatGuardRead.Original(original)) return@synchronized false
            if (!exists(file)) {
                Os.rename(if (exists(clearing)) clearing.path else pending.path, file.path); syncDirectory()
            }
            if (!exists(history)) ensureHistory()
            if (exists(clearing)) check(decode(readBytes(clearing)) == original && clearing.delete())
            if (exists(pending)) check(pending.delete()); syncDirectory()
            check(diskOriginal() == ChatGuardRead.Original(original) &&
                readBytes(file).contentEquals(encode(original)))
            released = original
            true
        } catch (_: Exception) {
            false
        }
    }
    /**
     * The origin must match the product's origin or, without a product, its canonical form.
     */
    private fun encode(original: ChatGuard): ByteArray {
        check(original.origin == (product?.origin ?:
            canonicalChatOrigin(original.origin)))
        val ticket = original.ticket
        return listOf("v=1", "scope=LOCAL_TEST", "origin=${original.origin}", "principal=${ticket.principalId}",
            "peer=${ticket.peerId}", "operation=${ticket.operationId}", "sha256=${ticket.textHash}",
            "issued=${ticket.sentAtMs}", "expires=${ticket.expiresAtMs}").joinToString("\n", postfix = "\n")
            .toByteArray(Charsets.US_ASCII)
    }

    private fun decode(bytes: ByteArray): ChatGuard {
        fun String.timestamp(): Long {
            // Positive decimal, no leading zero, at most 16 digits and no more than
            // CHAT_MAX_SAFE_INTEGER.
            check(matches(Regex("[1-9][0-9]{0,15}")))
            return toLong().also { check(it <= CHAT_MAX_SAFE_INTEGER) }
        }

        check(bytes.all { it == '\n'.code.toByte() || it.toInt() in 32..126 })
        // Nine newline-terminated lines split into ten parts, the last empty.
        val lines = String(bytes, Charsets.US_ASCII).split('\n'); check(lines.size == 10 && lines.last().isEmpty())
        val fields = listOf("v", "scope", "origin", "principal", "peer", "operation", "sha256", "issued", "expires")
            .mapIndexed { index, name -> lines[index].also { check(it.startsWith("$name=")) }.substring(name.length + 1) }
        check(fields[0] == "1" && fields[1] == "LOCAL_TEST"); val value = ChatGuard(fields[2], ChatTicket(fields[3],
            fields[4], fields[5], fields[6], fields[7].timestamp(), fields[8].timestamp()))
        // Only the exact canonical encoding is accepted.
        check(encode(value).contentEquals(bytes)); return value
    }

    companion object {
        /**
         * Entries are keyed by absolute path and never removed.
         */
        private val locks = ConcurrentHashMap<String, Any>()
    }
}

fun canonicalChatOrigin(endpoint: String): String {
    val uri = URI(endpoint); require(uri.scheme == "http" && uri.host == "127.0.0.1" &&
        uri.port in 1..65535 && uri.userInfo == null && uri.query == null &&
        uri.fragment == null && uri.path in listOf("", "/")); return "http://127.0.0.1:${uri.port}"
}
