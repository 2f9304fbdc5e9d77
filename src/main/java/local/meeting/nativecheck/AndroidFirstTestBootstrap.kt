/*
 * Checks an approved first-test plan from the given source and then claims a new profile directory
 * on disk. It writes a claim file next to the directory and an owner marker inside it, each
 * holding the same ASCII contract, and syncs the files in between. The result is wrapped in a
 * profile proof, which must report fresh before the chat journal authorizes first use and a permit
 * is built. Once the proof exists, any later failure revokes it. Ordinary exceptions end in null,
 * while other Throwables are rethrown.
 */
package local.meeting.nativecheck

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal object AndroidFirstTestBootstrap {
    @Volatile
    var trustedSource: TrustedFirstTestApprovalSource? = null

    @JvmStatic
    fun prepare(
        parent: File,
        source: TrustedFirstTestApprovalSource?,
        sdkAppId: Int,
        nativeEnabled: Boolean,
        clock: FirstTestClock
    ): PreparedAndroidFirstTest? {
        // Returns null without asking the source when native mode is off, the app id is not
        // positive or no source is given.
        if (!nativeEnabled || sdkAppId <= 0 || source == null) return null
        return try {
            val plan = source.approvedFirstTest() ?: return null
            // A failed check throws IllegalStateException, and the outer catch turns it into null.
            // The window must lie below 2^53 and last at most 900_000 ms; for example, notBefore
            // 1000 with expires 901000 passes, but 901001 fails.
            check(plan.runId.matches(Regex("[0-9a-f]{32}")) &&
                    plan.profileId.matches(Regex("[A-Za-z0-9_-]{1,64}")) &&
                    plan.origin == canonicalChatOrigin(plan.origin) &&
                    plan.sdkAppId == sdkAppId &&
                    plan.principalId.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                    plan.peerId.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                    plan.principalId != plan.peerId &&
                    plan.notBeforeMs in 1..<(1L shl 53) &&
                    plan.expiresAtMs > plan.notBeforeMs &&
                    plan.expiresAtMs <= 9007199254740991L &&
                    plan.expiresAtMs - plan.notBeforeMs <= 900_000L
            )
            // The clock is read once, and the same instant becomes the proof's initialNow. The
            // range is half-open, so a time equal to expiresAtMs is rejected.
            val verifiedAtMs = clock.nowMs()
            check(verifiedAtMs in plan.notBeforeMs..<plan.expiresAtMs)
            // The parent must be a listable directory whose absolute path already equals its
            // canonical path.
            check(
                parent.absoluteFile == parent.canonicalFile &&
                        parent.isDirectory &&
                        parent.list() != null
            )
            val profileDir = File(parent, "first-test-${plan.runId}-${plan.profileId}")
            val witness = File(parent, "${profileDir.name}.claim")
            // An existing directory, or an existing claim file found by createNewFile, rejects a
            // second prepare for the same run and profile.
            check(!profileDir.exists())
            // The random owner UUID makes the contract bytes differ between claims of an identical
            // plan.
            val contract = listOf(
                "v=1",
                "run=${plan.runId}",
                "profile=${plan.profileId}",
                "origin=${plan.origin}",
                "principal=${plan.principalId}",
                "peer=${plan.peerId}",
                "app=${plan.sdkAppId}",
                "notBefore=${plan.notBeforeMs}",
                "expires=${plan.expiresAtMs}",
                "owner=${UUID.randomUUID()}"
            ).joinToString("\n", postfix = "\n").toByteArray(Charsets.US_ASCII)
            // The claim is written and the parent synced before mkdir, so the claim is on disk
            // before the directory appears.
            writeExclusive(witness, contract)
            syncProductDirectory(parent)
            // mkdir fails if the directory already exists, and the canonical comparison rejects a
            // result that resolves elsewhere.
            check(profileDir.mkdir() && profileDir.canonicalFile == profileDir.absoluteFile)
            val ownerFile = File(profileDir, "first-test-owner-v1")
            writeExclusive(ownerFile, contract)
            // The new directory is synced first, then the parent, so both the marker entry and the
            // directory entry are persisted.
            syncProductDirectory(profileDir)
            syncProductDirectory(parent)
            val fileProof = FirstTestProfileProof(
                plan = plan,
                directory = profileDir,
                claim = witness,
                marker = ownerFile,
                bytes = contract,
                clock = clock,
                initialNow = verifiedAtMs
            )
            // A stale proof is revoked and null is returned. An Error also revokes the proof but
            // still reaches the caller, because the outer catch handles only Exception.
            try {
                check(fileProof.fresh())
            } catch (_: Exception) {
                fileProof.revoke()
                return null
            } catch (e: Throwable) {
                fileProof.revoke()
                throw e
            }
            try {
                val chatJournal = ChatGuardJournal(profileDir)
                chatJournal.authorizeFirstUse(fileProof)
                val permit = AndroidFirstTestPermit(fileProof)
                PreparedAndroidFirstTest(
                    profileDir,
                    ProviderGuardJournal(profileDir, chatJournal),
                    permit
                )
            } catch (_: Exception) {
                fileProof.revoke()
                null
            } catch (e: Throwable) {
                fileProof.revoke()
                throw e
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * createNewFile gives exclusive creation, and fd.sync forces the bytes to storage. Reading the
     * file back and finding different content throws.
     */
    private fun writeExclusive(file: File, bytes: ByteArray) {
        check(file.createNewFile())
        FileOutputStream(file).use {
            it.write(bytes)
            it.flush()
            it.fd.sync()
        }
        check(file.readBytes().contentEquals(bytes))
    }
}
