/*
 * Holds an immutable picture of a meeting's state. Being a data class, it compares by value and
 * changes only through copy, which yields a new snapshot.
 */
package local.meeting.nativecheck

/**
 * Defaults: home phase, empty text, microphone and sharing off, speaker on, no permissions,
 * nullable results unset.
 */
data class MeetingSnapshot(
    val phase: MeetingPhase = MeetingPhase.HOME,
    val principalId: String? = null,
    val input: String = "",
    val title: String = "",
    val meetingId: String = "",
    val microphone: MicrophoneState = MicrophoneState.OFF,
    val share: ShareState = ShareState.OFF,
    val simulated: Boolean = false,
    val code: Int? = null,
    val mayUseMicrophone: Boolean = false,
    val mayShareScreen: Boolean = false,
    val feedback: String? = null,
    val exitReason: String? = null,
    val exitCode: Int? = null,
    val rejoinLocator: String? = null,
    val firstMediaFailure: MediaFailureRecord? = null,
    val localAudioLevel: Int = 0,
    val sendingAudio: Boolean = false,
    val receivingAudio: Boolean = false,
    val speakerEnabled: Boolean = true,
)
