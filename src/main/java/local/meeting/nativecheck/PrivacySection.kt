/*
 * Holds one policy section as an id, a title and a body.
 */
package local.meeting.nativecheck

data class PrivacySection(
    val id: String,
    val title: String,
    val body: String,
)
