// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: the media providers' capability answers, as LiveKitMeetingClient and TwilioMeetingClient
// check them. Neither LiveKit nor Twilio is offered yet, so the app joins through TRTC
// (/v1/meetings/real-lookup); the media group adds their leases and the provider setting here.
package local.meeting.service

fun mediaRoutes(state: ServiceState): List<Route> = listOf(
    get("/v2/meetings/livekit/capabilities") { capabilities("LIVEKIT_MEETING", "livekit") },
    get("/v2/meetings/media-capabilities") { capabilities("TWILIO_MEETING", "twilio") },
)

/** 200 {v=2, scope, outcome=MEDIA_CAPABILITIES, <provider>=0}: the provider is not offered. */
private fun capabilities(scope: String, provider: String) =
    Reply(200, listOf("v" to "2", "scope" to scope, "outcome" to "MEDIA_CAPABILITIES", provider to "0"))
