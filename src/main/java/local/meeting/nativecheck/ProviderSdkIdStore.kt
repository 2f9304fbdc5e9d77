package local.meeting.nativecheck

/**
 * Records the provider's SDK id for a persisted guard, so a send whose outcome is unknown can be
 * found again with the provider after a restart.
 */
interface ProviderSdkIdStore {
    fun readSdkId(original: ChatGuard): ProviderIdRead

    /** True only when the store then holds exactly this id for this guard. */
    fun recordSdkId(original: ChatGuard, sdkId: String): Boolean
}
