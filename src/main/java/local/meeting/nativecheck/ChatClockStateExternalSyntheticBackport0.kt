package local.meeting.nativecheck

/**
 * Declares no members, so it holds no state or behaviour.
 */
internal /* synthetic */ class ChatClockStateExternalSyntheticBackport0
