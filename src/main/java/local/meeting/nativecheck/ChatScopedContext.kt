/*
 * Wraps a Context so that app storage resolves inside one scope directory under a fixed
 * "chat-native" parent. Files, cache, databases and external directories all land there. The
 * constructor checks the scope directory first. Each storage getter goes through child, which
 * validates the name, refuses paths that resolve elsewhere and creates the subdirectory on first
 * use. Shared preferences are cached per name as MemoryChatPreferences instances. cleanup drops
 * that cache and deletes the scope tree.
 */
package local.meeting.nativecheck

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import java.io.File

class ChatScopedContext(base: Context, private val scope: File) : ContextWrapper(base) {
    /**
     * cleanup and removeOwnedTree require the scope to be a direct child of this parent.
     */
    private val parent = File(trustedChatStorageDirectory(base.noBackupFilesDir), "chat-native")
    private val preferences = mutableMapOf<String, SharedPreferences>()

    /**
     * For example, "scope-ab12" matches SCOPE_NAME, while "scope-a_b" fails because underscores
     * are not allowed there.
     */
    init {
        // The scope must be an existing, non-symlinked directory directly under the trusted parent.
        require(parent == parent.canonicalFile &&
            scope.absoluteFile == scope.canonicalFile &&
            scope.parentFile == parent &&
            SCOPE_NAME.matches(scope.name) &&
            scope.isDirectory)
    }

    /**
     * Returning this stops callers from reaching the unscoped application context through
     * getApplicationContext.
     */
    override fun getApplicationContext(): Context = this

    /**
     * The copy is edited, so setting dataDir leaves the base context's ApplicationInfo unchanged.
     */
    override fun getApplicationInfo(): ApplicationInfo =
        ApplicationInfo(baseContext.applicationInfo).also { it.dataDir = scope.path }

    override fun getFilesDir(): File = child("files")

    override fun getCacheDir(): File = child("cache")

    override fun getCodeCacheDir(): File = child("code-cache")

    override fun getNoBackupFilesDir(): File = child("no-backup")

    /**
     * The mode is ignored, and the prefix keeps the name inside child's checks: getDir("x", 0)
     * gives scope/dir-x.
     */
    override fun getDir(name: String, mode: Int): File = child("dir-$name")

    /**
     * A null type maps to external-files, and "Pictures" maps to external-Pictures, both inside
     * the scope.
     */
    override fun getExternalFilesDir(type: String?): File = child("external-${type ?: "files"}")

    override fun getExternalFilesDirs(type: String?): Array<File?> = arrayOf(getExternalFilesDir(type))

    override fun getExternalCacheDir(): File = child("external-cache")

    /**
     * externalCacheDir calls the getExternalCacheDir override above.
     */
    override fun getExternalCacheDirs(): Array<File?> = arrayOf(externalCacheDir)

    override fun getDatabasePath(name: String): File {
        require(Regex("[A-Za-z0-9_.-]{1,128}").matches(name) && name != "." && name != "..")
        // This fails if the databases directory is a link that resolves outside the scope.
        return File(child("databases"), name).also { check(it.canonicalFile == it.absoluteFile) }
    }

    /**
     * The mode is ignored; the database opens at the validated scoped path.
     */
    override fun openOrCreateDatabase(name: String, mode: Int, factory: SQLiteDatabase.CursorFactory?): SQLiteDatabase =
        SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory)

    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?,
        handler: DatabaseErrorHandler?
    ): SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).path, factory, handler)

    override fun deleteDatabase(name: String): Boolean =
        SQLiteDatabase.deleteDatabase(getDatabasePath(name))

    /**
     * The lock guards the map. A name returns the same instance until cleanup clears it.
     */
    @Synchronized
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        preferences.getOrPut(name) { MemoryChatPreferences() }

    /**
     * Preferences are dropped even when deletion fails. The result is false if any check or delete
     * fails.
     */
    fun cleanup(): Boolean {
        preferences.clear()
        return removeOwnedTree(scope, parent)
    }

    /**
     * mkdir creates only one level, which relies on the constructor having confirmed that the
     * scope exists. A failed creation throws IllegalStateException.
     */
    private fun child(name: String): File {
        require(Regex("[A-Za-z0-9_.-]{1,128}").matches(name) && name !in setOf(".", ".."))
        return File(scope, name).also {
            check(it.canonicalFile == it.absoluteFile)
            check(it.isDirectory || it.mkdir())
        }
    }

    companion object {
        private val SCOPE_NAME = Regex("scope-[A-Za-z0-9-]{1,64}")

        /**
         * Every exception, including a failed check, becomes false. A root that is already gone
         * counts as success.
         */
        fun removeOwnedTree(root: File, parent: File): Boolean = try {
            check(parent.absoluteFile == parent.canonicalFile && root.absoluteFile == root.canonicalFile &&
                root.parentFile == parent.absoluteFile)
            if (!root.exists()) true else {
                inspect(root)
                erase(root)
            }
        } catch (e: Exception) {
            false
        }

        // Refuses the whole tree if any entry resolves elsewhere (e.g. a symlink).
        private fun inspect(file: File) {
            check(file.absoluteFile == file.canonicalFile)
            // checkNotNull throws when a directory cannot be listed, so removeOwnedTree returns
            // false.
            if (file.isDirectory) checkNotNull(file.listFiles()).forEach(::inspect)
        }

        // Deletes depth-first and stops at the first entry that cannot be removed.
        private fun erase(file: File): Boolean {
            if (file.isDirectory) {
                for (entry in checkNotNull(file.listFiles())) {
                    if (!erase(entry)) {
                        return false
                    }
                }
            }
            // A directory is deleted only after all its entries are removed.
            return file.delete()
        }
    }
}
