/*
 * Immutable privacy policy content; configured defaults to false and every other field to null or
 * empty, giving an unset policy.
 */
package local.meeting.nativecheck

data class PrivacyPolicy(
  val configured: Boolean = false,
  val productName: String? = null,
  val operator: String? = null,
  val contact: String? = null,
  val sourceUrl: String? = null,
  val version: String? = null,
  val effectiveDate: String? = null,
  val sections: List<PrivacySection> = emptyList(),
)
