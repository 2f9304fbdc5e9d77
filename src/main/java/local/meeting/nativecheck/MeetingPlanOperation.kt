package local.meeting.nativecheck

/**
 * One create request, kept until its outcome is confirmed so that a receipt can ask for it by the
 * same operationId. startTime 0 (with endTime 0) means an immediate meeting; peers are at most two
 * other principals, sorted.
 */
data class MeetingPlanOperation(
    val principalId: String,
    val operationId: String,
    val title: String,
    val peers: List<String>,
    val startTime: Long,
    val endTime: Long,
    val waitingRoom: Boolean,
) {
    fun valid(): Boolean =
        MeetingPlanningClient.id(principalId) && MeetingPlanningClient.id(operationId) &&
            MeetingPlanningClient.title(title) &&
            peers.size <= 2 && peers == peers.sorted() && peers.distinct().size == peers.size &&
            peers.all { MeetingPlanningClient.id(it) } && principalId !in peers &&
            (startTime == 0L && endTime == 0L || MeetingPlanningClient.times(startTime, endTime))
}
