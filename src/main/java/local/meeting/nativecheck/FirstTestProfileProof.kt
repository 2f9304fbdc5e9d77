/*
 * Guards a single use of a plan. On each call it checks that the time falls within the plan's
 * window and that a directory and two files still match what was recorded at construction. live()
 * rechecks the wall clock, elapsed time, path identities and file contents, and any failure
 * revokes permanently. fresh() also needs the directory to list only the marker. consumeGuard()
 * marks first use and then compares the guard with the plan, and revoke() closes the directory
 * descriptor.
 */
package local.meeting.nativecheck

import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor

class FirstTestProfileProof(
    val plan: AndroidFirstTestPlan,
    private val directory: File,
    private val claim: File,
    private val marker: File,
    private val bytes: ByteArray,
    private val clock: FirstTestClock,
    initialNow: Long,
) {
    /**
     * lstat does not follow links, so a file or link swapped in later has a different device/inode
     * pair and fails the check.
     */
    private val fileIdentities = listOf(claim, marker).associateWith { Os.lstat(it.path) }
    private var highest = initialNow
    private val start = SystemClock.elapsedRealtime()
    /**
     * Turns the wall-clock time left into an elapsed-realtime bound. For example, expiresAt 10000,
     * now 4000 and start 500 give a deadline of 6500, so moving the wall clock cannot extend it.
     */
    private val deadline = start + plan.expiresAtMs - initialNow
    private var firstUsed = false
    private var revoked = false
    private val directoryFd: FileDescriptor =
        Os.open(directory.path, OsConstants.O_RDONLY, 0)
    private val directoryIdentity: StructStat
    init {
        try {
            directoryIdentity = Os.fstat(directoryFd)
            check(OsConstants.S_ISDIR(directoryIdentity.st_mode))
        } catch (error: Exception) {
            // Closes the descriptor just opened, so a failed constructor does not leak it.
            runCatching { Os.close(directoryFd) }
            throw error
        }
    }

    @Synchronized
    fun live(): Boolean {
        if (revoked) return false
        return try {
            val now = clock.nowMs()
            val nowElapsed = SystemClock.elapsedRealtime()
            check(
                now >= highest &&
                    now >= plan.notBeforeMs &&
                    now < plan.expiresAtMs &&
                    nowElapsed >= start &&
                    nowElapsed < deadline
            )
            // Raising this watermark makes any later backward clock step fail the check.
            highest = now
            check(
                directory.absoluteFile == directory.canonicalFile &&
                    directory.isDirectory && directory.list() != null
            )
            val liveDirectory = directory.path.let(Os::lstat)
            val openedDirectory = Os.fstat(directoryFd)
            check(
                OsConstants.S_ISDIR(liveDirectory.st_mode) &&
                    liveDirectory.sameIdentity(directoryIdentity) &&
                    openedDirectory.sameIdentity(directoryIdentity)
            )
            check(claim.parentFile.canonicalFile == claim.parentFile.absoluteFile)
            listOf(claim, marker).forEach { file ->
                val stat = file.path.let(Os::lstat)
                check(
                    OsConstants.S_ISREG(stat.st_mode) &&
                        stat.sameIdentity(fileIdentities.getValue(file)) &&
                        file.length() == bytes.size.toLong() &&
                        file.readBytes().contentEquals(bytes)
                )
            }
            true
        } catch (_: Exception) {
            false.also { revoke() }
        }
    }

    @Synchronized
    fun fresh(): Boolean =
        !firstUsed && live() && directory.list()?.toSet() == setOf(marker.name)

    @Synchronized
    fun consumeGuard(guard: ChatGuard): Boolean {
        if (!fresh()) return false
        // Set before the comparison, so a guard that does not match still uses up the single
        // attempt.
        firstUsed = true
        return guard.origin == plan.origin &&
            guard.ticket.principalId == plan.principalId &&
            guard.ticket.peerId == plan.peerId
    }

    private fun StructStat.sameIdentity(other: StructStat) =
        st_dev == other.st_dev && st_ino == other.st_ino

    @Synchronized
    fun revoke() {
        if (!revoked) {
            revoked = true
            runCatching { Os.close(directoryFd) }
        }
    }
}
