/*
 * Three outcomes of an owner resume: nothing done, resumed, or rejected.
 */
package local.meeting.nativecheck

enum class OwnerResumeResult { NONE, RESUMED, REJECTED }
