/*
 * Pairs a login kind with an optional principal id and cookie.
 */
package local.meeting.nativecheck

data class LocalLoginObservation(
    val kind: LocalLoginKind,
    val principalId: String? = null,
    val cookie: String? = null
)
