/*
 * Creates the native chat login driver when it is enabled. The factory passed to
 * ManagedLoginDriver acquires the shared process lease, makes a new directory with a random name
 * under no-backup storage, and returns a login instance that holds the lease until its cleanup
 * releases it.
 */
package local.meeting.nativecheck

import android.content.Context
import java.io.File
import java.util.UUID
import meeting.tencent.chat.LoginSdkDriver
import meeting.tencent.chat.ManagedLoginDriver
import meeting.tencent.chat.NativeLoginInstance

/** Native chat driver wiring. */
internal object ChatNativeWiring {
    /**
     * One lease shared by every instance this object builds.
     */
    internal val processLease = ChatProcessLease()

    fun create(context: Context, enabled: Boolean, appId: Int): LoginSdkDriver? {
        if (!enabled) return null
        require(appId > 0)
        val base = context.applicationContext
        return ManagedLoginDriver(true, appId) {
            val owner = Any()
            check(processLease.acquire(owner)) { "Chat process SDK is already owned" }
            // A build that fails after the acquire releases the lease, as no instance holds it.
            try {
                val parent = trustedChatStorageDirectory(base.noBackupFilesDir)
                val scopeRoot = File(parent, "chat-native")
                // Throws if the path resolves elsewhere through an alias.
                check(scopeRoot == scopeRoot.canonicalFile) { "Chat scope ancestor alias denied" }
                if (!scopeRoot.isDirectory) check(scopeRoot.mkdirs())
                val scopeDir = File(scopeRoot, "scope-${UUID.randomUUID()}")
                // mkdir fails if the name already exists, and check then throws, which releases
                // the lease.
                check(scopeDir.mkdir())
                val scopedContext = ChatScopedContext(base, scopeDir)
                ChatNativeLoginInstance(base, scopedContext, appId, owner)
            } catch (failure: Exception) {
                processLease.release(owner)
                throw failure
            }
        }
    }
}
