/*
 * Three-way outcome that a transport reports for one sent request attempt.
 */
package local.meeting.nativecheck

public sealed interface RequestResult {
    data object Succeeded : RequestResult
    data object DefinitiveNoEffect : RequestResult
    data object Unknown : RequestResult
}
