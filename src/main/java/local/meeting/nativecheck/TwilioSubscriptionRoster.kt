package local.meeting.nativecheck

/**
 * The service's answer to a subscription request: who may be heard and seen in the Twilio room,
 * keyed by media user id in the order the service listed them. A higher revision replaces a lower.
 */
class TwilioSubscriptionRoster(
    val revision: Long,
    val members: Map<String, TwilioRosterMember>,
)
