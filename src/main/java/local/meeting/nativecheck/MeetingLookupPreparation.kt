/*
 * Describes a cancellable meeting lookup whose result arrives through a completion callback.
 */
package local.meeting.nativecheck

interface MeetingLookupPreparation {
    fun lookup(input: String, complete: (MeetingLookup) -> Unit)
    fun cancel()
}
