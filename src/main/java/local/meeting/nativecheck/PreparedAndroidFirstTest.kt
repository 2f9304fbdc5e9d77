/*
 * Bundles a directory with its guard journal and permit as one value.
 */
package local.meeting.nativecheck

import java.io.File

class PreparedAndroidFirstTest(
  val directory: File,
  val store: ProviderGuardJournal,
  val permit: AndroidFirstTestPermit,
)
