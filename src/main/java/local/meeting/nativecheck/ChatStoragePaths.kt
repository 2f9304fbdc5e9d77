/*
 * Returns the canonical form of an absolute directory path with no "." or ".." segments that
 * exists and can be listed, otherwise throws.
 */
package local.meeting.nativecheck

import java.io.File

internal fun trustedChatStorageDirectory(directory: File): File {
    // A bad path fails here with IllegalArgumentException, while a missing or unreadable directory
    // fails the later check with IllegalStateException.
    require(
        directory.isAbsolute &&
            directory.path.split(File.separatorChar).none {
                it == "." || it == ".."
            },
    )
    val canonical = directory.canonicalFile
    check(canonical.isDirectory && canonical.list() != null)
    return canonical
}
