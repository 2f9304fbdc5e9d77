/*
 * Holds the state of one private chat as a single immutable value, with each field defaulted so
 * that a bare snapshot is a ready, idle chat with no peer, draft or messages.
 */
package local.meeting.nativecheck

import meeting.tencent.chat.ProviderVisibleMessage

/**
 * Because this is a data class, a new state is made with copy(), and equality compares every
 * field, so two snapshots with the same values are equal.
 */
data class PrivateChatSnapshot(
    val principalId: String? = null,
    val peerId: String? = null,
    val draft: String = "",
    val messages: List<ChatMessage> = emptyList(),
    val phase: PrivateChatPhase = PrivateChatPhase.READY,
    val busy: Boolean = false,
    val loading: Boolean = false,
    val loadFailed: Boolean = false,
    val invalidInput: Boolean = false,
    val originalId: String? = null,
    val nextCursor: Long? = null,
    val recoveredOriginal: Boolean = false,
    val storageFailed: Boolean = false,
    val historyFailure: ChatHistoryFailure? = null,
    val canReloadRecords: Boolean = false,
    val recordsLoaded: Boolean = false,
    val providerMode: Boolean = false,
    val providerReady: Boolean = false,
    val providerMessages: List<ProviderVisibleMessage> = emptyList(),
    val providerOriginalMatches: Boolean = true,
    val providerSendingEnabled: Boolean = false,
    val providerFirstTest: Boolean = false,
    val providerHasOlder: Boolean = false,
    val providerOlderPage: Boolean = false,
    val providerNewMessages: Boolean = false,
    // Whether the provider path may send now (sending enabled and any first-test permit available).
    val canSend: Boolean = false
)
