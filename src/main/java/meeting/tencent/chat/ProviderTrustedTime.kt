package meeting.tencent.chat

interface ProviderTrustedTime {
    /**
     * Returns null when no time bounds are available.
     */
    fun bounds(): ProviderBounds?
}
