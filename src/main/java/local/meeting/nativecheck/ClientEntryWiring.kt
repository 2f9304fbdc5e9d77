/*
 * A single entry object that hands out request and meeting view models by forwarding to
 * ProductionEntryWiring.
 */
package local.meeting.nativecheck

import android.app.Activity
import android.content.Context

object ClientEntryWiring {
    fun createRequests(): RequestViewModel =
        ProductionEntryWiring.createRequests()

    /**
     * A null deployment is passed on unchanged to ProductionEntryWiring.createMeeting.
     */
    internal fun createMeeting(
        context: Context,
        deployment: MeetingClientDeployment?,
        supplied: Boolean,
    ): MeetingViewModel = ProductionEntryWiring.createMeeting(context, deployment)

    fun showControls(activity: Activity, model: RequestViewModel) = Unit
}
