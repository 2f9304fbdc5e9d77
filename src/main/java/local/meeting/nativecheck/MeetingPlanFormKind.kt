package local.meeting.nativecheck

/** The three designs of the planning form: start now, reserve a time, or choose freely. */
enum class MeetingPlanFormKind { IMMEDIATE, RESERVATION, CUSTOM }
