/*
 * How reconcile settles an unknown outcome: COMPLETED or FAILED phase.
 */
package meeting.contacts

enum class ResolvedOutcome { SUCCEEDED, CONFIRMED_NO_EFFECT }
