package local.meeting.nativecheck

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to MeetingPlanning.reconcile().
internal class MeetingPlanReconcileAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MeetingPlanning::class.java, "reconcile", "reconcile()V", 0), () -> Unit{
    /**
     * Casts the bound receiver; a receiver that is not MeetingPlanning throws ClassCastException.
     */
    override fun invoke(){
        (receiver as MeetingPlanning).reconcile()
    }
}
