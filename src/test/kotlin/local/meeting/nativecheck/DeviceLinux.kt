package local.meeting.nativecheck

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * What a device's kernel does and Robolectric's ShadowLinux leaves out (registered in
 * robolectric.properties): the chat journals open a directory read-only to fstat and fsync it,
 * and publish files with rename. ShadowLinux opens only files (a directory fails with EIO), answers
 * fstat on a descriptor with no file type, and leaves rename a silent no-op.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class DeviceLinux : ShadowLinux() {
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory && flags and OsConstants.O_ACCMODE == OsConstants.O_RDONLY) FileDescriptor().also { directories[it] = path }
        else super.open(path, flags, mode)

    @Implementation
    public override fun fstat(fd: FileDescriptor): StructStat = directories[fd]?.let(::stat) ?: super.fstat(fd)

    @Implementation
    fun rename(oldPath: String, newPath: String) {
        try {
            Files.move(File(oldPath).toPath(), File(newPath).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Exception) {
            throw ErrnoException("rename", OsConstants.ENOENT)
        }
    }

    private companion object {
        val directories: MutableMap<FileDescriptor, String> = Collections.synchronizedMap(WeakHashMap())
    }
}
