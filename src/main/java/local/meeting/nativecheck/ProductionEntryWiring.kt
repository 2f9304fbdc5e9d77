/*
 * Builds the production view models. createRequests binds a request view model to a named received
 * operation whose transport always reports DefinitiveNoEffect, then suspends its authenticated
 * session. createMeeting stacks meeting providers according to the deployment's capabilities. It
 * also picks the media implementation for each grant from the authorization that grant carries.
 */
package local.meeting.nativecheck

import android.content.Context
import meeting.contacts.search.ContactsOwner

internal object ProductionEntryWiring {
    fun createRequests(): RequestViewModel {
        val owner = ContactsOwner()
        // checkNotNull throws IllegalStateException when the owner has no received request by that
        // name.
        return RequestViewModel(
            owner = owner,
            operation = checkNotNull(owner.receivedRequest("unbound-release-request")),
            transport = { _, complete -> complete(RequestResult.DefinitiveNoEffect) },
        ).also(RequestViewModel::suspendAuthenticatedSession)
    }

    fun createMeeting(context: Context, deployment: MeetingClientDeployment?): MeetingViewModel {
        // With meeting media enabled, LiveKit wraps Twilio, which wraps the HTTP provider.
        var provider: MeetingProvider = if (deployment != null && deployment.capabilities?.meetingMedia == true) {
            RealHttpMeetingProvider(
                enabled = true,
                renewable = true,
                expectedSdkAppId = deployment.sdkAppId,
                expectedOrigin = deployment.endpoint.origin,
            )
        } else {
            // A missing deployment or null capabilities counts as meetingMedia false, and the two
            // checks below repeat the same condition, so this provider stays unwrapped.
            UnconfiguredMeetingProvider
        }
        if (deployment != null && deployment.capabilities?.meetingMedia == true) {
            provider = TwilioMeetingProvider(
                legacy = provider,
                serviceOrigin = deployment.endpoint.origin,
            )
        }
        if (deployment != null && deployment.capabilities?.meetingMedia == true) {
            provider = LiveKitMeetingProvider(
                fallback = provider,
                serviceOrigin = deployment.endpoint.origin,
            )
        }
        return MeetingViewModel(
            provider = provider,
            mediaFactory = { TrtcMeetingMedia(context.applicationContext) },
            creationTransport = deployment?.takeIf { it.creationEnabled }?.let {
                HttpMeetingCreationTransport()
            },
            planningTransport = deployment?.takeIf { it.creationEnabled }?.let {
                HttpMeetingPlanningTransport()
            },
            backgroundMicrophoneAvailable = {
                MeetingMicrophoneService.hasActiveRequest
            },
            mediaFactoryForGrant = { grant ->
                when {
                    grant.liveKitAuthorization != null ->
                        LiveKitMeetingMedia(context.applicationContext)
                    grant.twilioAuthorization != null -> {
                        // Each Twilio grant gets its own client, built from the grant's owner.
                        val client = TwilioMeetingClient(grant.owner)
                        // The last positional argument sends other media tasks through the same
                        // HttpMeetingProvider queue as the gateway.
                        TwilioMeetingMedia(
                            context = context.applicationContext,
                            gateway = { request, complete ->
                                // The 8 s budget also counts the time spent waiting in the queue.
                                val started = System.nanoTime()
                                HttpMeetingProvider.enqueue {
                                    // If the task starts 3 000 ms after the request was queued,
                                    // the timeout passed on is SUBSCRIPTION_TIMEOUT_MILLIS minus 3
                                    // 000.
                                    val elapsed = (System.nanoTime() - started) / 1_000_000L
                                    complete(client.applySubscriptions(
                                        request.meetingId,
                                        request.roomSid,
                                        request.subscriberSid,
                                        TwilioMeetingClient.SUBSCRIPTION_TIMEOUT_MILLIS - elapsed,
                                    ))
                                }
                            },
                            { task: () -> Unit -> HttpMeetingProvider.enqueue(task) },
                        )
                    }
                    else -> TrtcMeetingMedia(context.applicationContext)
                }
            },
            microphonePermissionGranted = {
                context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            },
        )
    }
}

fun logTwilioDiagnostic(event: TwilioMediaDiagnostic) {
    // Diagnostics are not recorded.
}
