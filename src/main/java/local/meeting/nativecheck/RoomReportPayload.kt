/*
 * Holds a room report's category, detail text and operation id.
 */
package local.meeting.nativecheck

internal data class RoomReportPayload(
    val category: String,
    val detail: String,
    val operationId: String,
)
