/*
 * One contact search hit, including whether a request to targetId is allowed.
 */
package local.meeting.nativecheck

data class ContactLookup(
    val account: String,
    val targetId: String,
    val relationship: String,
    val canRequest: Boolean,
)
