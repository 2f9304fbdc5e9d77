package local.meeting.nativecheck

/**
 * Bound reference to joinCreatedMeeting, using its JVM name joinCreatedMeeting$app. invoke casts
 * the receiver to MeetingViewModel.
 */
internal class MeetingViewModelJoinCreatedMeeting(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        receiver,
        local.meeting.nativecheck.MeetingViewModel::class.java,
        "joinCreatedMeeting",
        "joinCreatedMeeting\$app(Ljava/lang/String;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {
    override fun invoke(p1: kotlin.String) {
        (receiver as local.meeting.nativecheck.MeetingViewModel).joinCreatedMeeting(p1)
    }
}
