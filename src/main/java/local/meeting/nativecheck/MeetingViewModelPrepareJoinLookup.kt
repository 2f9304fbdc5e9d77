package local.meeting.nativecheck

/**
 * Bound reference to MeetingViewModel.prepareJoinLookup. A receiver of any other type fails the
 * cast when invoked.
 */
internal class MeetingViewModelPrepareJoinLookup(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        receiver,
        local.meeting.nativecheck.MeetingViewModel::class.java,
        "prepareJoinLookup",
        "prepareJoinLookup(Llocal/meeting/nativecheck/LocalRequestSession;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<local.meeting.nativecheck.LocalRequestSession, kotlin.Unit> {
    override fun invoke(p1: local.meeting.nativecheck.LocalRequestSession) {
        (receiver as local.meeting.nativecheck.MeetingViewModel).prepareJoinLookup(p1)
    }
}
