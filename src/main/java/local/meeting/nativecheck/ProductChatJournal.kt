/*
 * Provides bounded reads of small files whose inode must not change, create-only writes that sync
 * and read back their bytes, and directory fsyncs that make new entries durable.
 */
package local.meeting.nativecheck

import java.io.File

// Reads a small regular file, rejecting empty or oversized content and a file swapped during the read.
internal fun productBytes(file: File): ByteArray {
    val before = android.system.Os.lstat(file.path)
    check(android.system.OsConstants.S_ISREG(before.st_mode))
    val bytes = file.inputStream().use { input ->
        val out = ByteArray(2049)
        var used = 0
        while (used < out.size) {
            val read = input.read(out, used, out.size - used)
            if (read < 0) break
            // A zero-byte read would loop forever, so it counts as an error.
            check(read > 0)
            used += read
        }
        check(used in 1..2048)
        out.copyOf(used)
    }
    val after = android.system.Os.lstat(file.path)
    check(android.system.OsConstants.S_ISREG(after.st_mode))
    // A matching device and inode show that the path was not replaced during the read.
    check(after.st_dev == before.st_dev && after.st_ino == before.st_ino)
    return bytes
}

internal fun writeProductExclusive(file: File, bytes: ByteArray) {
    check(file.createNewFile())
    file.outputStream().use { output ->
        output.write(bytes)
        output.flush()
        output.fd.sync()
    }
    // The read-back also enforces the 1..2048 byte size rule.
    check(productBytes(file).contentEquals(bytes))
}

internal fun syncProductDirectory(root: File) {
    val fd = android.system.Os.open(
        root.path,
        android.system.OsConstants.O_RDONLY,
        0
    )
    try {
        check(android.system.OsConstants.S_ISDIR(android.system.Os.fstat(fd).st_mode))
        android.system.Os.fsync(fd)
    } finally {
        android.system.Os.close(fd)
    }
}
