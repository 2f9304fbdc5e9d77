package local.meeting.nativecheck

/**
 * Immutable planning state published by MeetingPlanning. available is false only for the empty
 * snapshot shown when no planning transport is configured. plansLoading stays true while the plans
 * list is on screen (loadPlans sets it, hide and openForm clear it). createPhase is INPUT,
 * SUBMITTING, UNKNOWN (outcome not confirmed; only reconcile is offered), FOREIGN (another
 * principal's operation is pending) or CREATED, with created holding the confirmed result.
 */
data class MeetingPlanningSnapshot(
    val available: Boolean = false,
    val createPhase: String = "INPUT",
    val formVisible: Boolean = false,
    val plansLoading: Boolean = false,
    val created: MeetingPlanResult.Planned? = null,
    val message: String = "",
    val busy: Boolean = false,
    val management: MeetingManagement? = null,
    val controls: MeetingControls? = null,
    val controlsVerified: Boolean = false,
    val admission: MeetingAdmission? = null,
    val admissionBusy: Boolean = false,
    val cursor: String = "",
    val rows: List<MeetingPlanRow> = emptyList(),
    val mutationUnconfirmed: Boolean = false,
)
