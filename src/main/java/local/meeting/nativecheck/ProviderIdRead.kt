/*
 * Result of reading the SDK ID stored for an original guard.
 */
package local.meeting.nativecheck

sealed class ProviderIdRead {
    data class Recorded(val sdkId: String) : ProviderIdRead()
    data object Missing : ProviderIdRead()
    data object Blocked : ProviderIdRead()
}
