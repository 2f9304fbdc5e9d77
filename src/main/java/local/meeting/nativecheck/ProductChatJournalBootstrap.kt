/*
 * Creates the product chat journal directory on first use and then opens it, returning null when
 * product chat is off or when any step throws.
 */
package local.meeting.nativecheck

import java.io.File

object ProductChatJournalBootstrap {
    @JvmStatic
    fun prepare(suppliedParent: File, profile: MeetingClientDeployment): ProviderGuardJournal? {
        if (!profile.productChatEnabled) return null
        return try {
            val parent = trustedChatStorageDirectory(suppliedParent)
            val root = File(parent, "product-private-chat-v2")
            val claim = File(parent, "product-private-chat-v2.claim")
            val desired = ProductGuardProfile(
                root,
                claim,
                profile.endpoint.origin,
                profile.chatSdkAppId
            )
            // This runs on first use only: the claim is written and synced in the parent before
            // the root exists, and then the root and its marker are created and both directories
            // are synced.
            if (!root.exists()) {
                writeProductExclusive(claim, desired.claimBytes())
                syncProductDirectory(parent)
                // This fails if the directory already exists or if its path resolves differently
                // once canonicalized.
                check(root.mkdir() && root.absoluteFile == root.canonicalFile)
                writeProductExclusive(File(root, "product-profile-v2"), desired.markerBytes(false))
                syncProductDirectory(root)
                syncProductDirectory(parent)
            }
            check(desired.valid())
            val journal = ChatGuardJournal(root)
            journal.authorizeProduct(desired)
            ProviderGuardJournal(root, journal)
        } catch (e: Exception) {
            null
        }
    }
}
