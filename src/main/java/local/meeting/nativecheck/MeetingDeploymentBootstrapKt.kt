@file:JvmName("MeetingDeploymentBootstrapKt")

package local.meeting.nativecheck

internal fun canonicalChatNetworkOrigin(value: String): String {
    require(value.length <= 256 && (value.startsWith("https://") || value.startsWith("wss://")))
    val httpsValue = if (value.startsWith("wss://")) "https://${value.removePrefix("wss://")}" else value
    require(ServiceEndpoint.trustedHttps(httpsValue).origin == httpsValue)
    return value
}
