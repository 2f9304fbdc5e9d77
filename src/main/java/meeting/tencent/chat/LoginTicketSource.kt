package meeting.tencent.chat

/** 不接收 SDKAppID 输入；SDKAppID 随 ticket 返回。 */
fun interface LoginTicketSource {
    /**
     * done may receive null, so callers must handle having no ticket.
     */
    fun request(owner: ChatLoginOwner, done: (ChatLoginTicket?) -> Unit)
}
