package local.meeting.nativecheck

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to MeetingViewModel.back().
internal class MeetingPlanBackAction(receiver: Any) : FunctionReferenceImpl(0, receiver, MeetingViewModel::class.java, "back", "back()V", 0), () -> Unit{
    /**
     * Casts the bound receiver; a non-MeetingViewModel receiver throws ClassCastException here.
     */
    override fun invoke(){
        (receiver as MeetingViewModel).back()
    }
}
