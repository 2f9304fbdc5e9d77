/*
 * Decides the app's single visible screen: an open overlay first; otherwise, in this order,
 * privacy consent, an active meeting, guest entry or lobby, the signed-in shell, account
 * restoration, or sign-in. EnterpriseApp keeps the overlay, the guest-entry flag and the selected
 * tab in remembered state and hands setters down, so BusinessShell and MeSection open overlays
 * through onOverlay while the root alone closes them. Consent is stored in shared preferences as a
 * SHA-256 fingerprint of the privacy policy and compared when the state is first created.
 * BusinessShell then chooses between a chat, a request detail and the tabbed sections above a
 * bottom tab row.
 */
package local.meeting.nativecheck

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.security.MessageDigest
import meeting.contacts.RequestAction

/** The overlays that cover the whole app and close with back. */
private sealed class AppOverlay {
    object Terms : AppOverlay()
    object Privacy : AppOverlay()
    object ThirdParty : AppOverlay()
    object SafetyCenter : AppOverlay()
    /**
     * Carries the target id, report context and deletion flag through to SafetySubmissionScreen
     * unchanged; as a data class, two submissions with equal fields compare equal.
     */
    data class SafetySubmission(val targetId: String, val context: String, val deletion: Boolean) : AppOverlay()
}

/**
 * Declaration order is the tab order, because the tab row iterates entries; title is the tab label
 * and icon is the name passed to UiIcon.
 */
private enum class AppSection(val title: String, val icon: String) {
    MEETINGS("会议", "video"),
    CONTACTS("通讯录", "members"),
    MESSAGES("消息", "chat"),
    ME("我的", "person"),
}

/**
 * The consent covers one version of the privacy document: any change to it asks again. An
 * unconfigured document still needs consent to the terms that the entry screens show.
 */
private fun policyFingerprint(policy: PrivacyPolicy): String {
    // Fields are appended in a fixed order with newline separators. A change to the configured
    // flag, version, effective date, or any section's id, title or body therefore yields a
    // different digest.
    val text = buildString {
        append(policy.configured).append('\n').append(policy.version).append('\n').append(policy.effectiveDate)
        policy.sections.forEach { append('\n').append(it.id).append('\n').append(it.title).append('\n').append(it.body) }
    }
    // Each digest byte becomes two lowercase hex digits, with negative bytes formatted as
    // unsigned, so 0x0a gives "0a" and -1 gives "ff". The 32 bytes of SHA-256 give a 64-character
    // string.
    return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}

/**
 * Without a deployment the account screen signs in against the local diagnostic service on this
 * machine; its port is a JVM setting with the local service's default.
 */
private val diagnosticEndpoint: String
    get() = "http://127.0.0.1:" + (System.getProperty("local.service.httpPort") ?: "8080")

@Composable
internal fun EnterpriseApp(
    authentication: AuthenticationViewModel,
    pending: PendingRequestsViewModel,
    requests: RequestViewModel,
    contacts: ContactsViewModel,
    chat: PrivateChatViewModel,
    providerChat: ProviderPrivateChatViewModel,
    productChatAvailable: Boolean,
    meetings: MeetingViewModel,
    meetingInvitations: MeetingInvitationsViewModel,
    meetingText: MeetingTextViewModel,
    meetingHttpOrigin: String,
    privacyPolicy: PrivacyPolicy,
    withdrawPrivacyConsent: (() -> Boolean)?,
    guestMeetings: GuestMeetingViewModel,
    accountSafety: AccountSafetyViewModel,
    microphone: () -> Unit,
) {
    val context = LocalContext.current
    // Opens the app-private preference file once and keeps the same instance across
    // recompositions.
    val consent = remember { context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE) }
    // Keyed on privacyPolicy, so the digest is recomputed only when a policy that is not equal to
    // the previous one arrives.
    val fingerprint = remember(privacyPolicy) { policyFingerprint(privacyPolicy) }
    // A missing key reads as null, which never equals a hex digest, so a first launch always
    // starts unconsented.
    var consented by remember { mutableStateOf(consent.getString("policy-fingerprint", null) == fingerprint) }
    var overlay by remember { mutableStateOf<AppOverlay?>(null) }
    var guestEntry by remember { mutableStateOf(false) }
    var section by remember { mutableStateOf(AppSection.MEETINGS) }
    // One shared close action, used both as each overlay's dismiss callback and as its back
    // handler.
    val closeOverlay = { overlay = null }
    // Composed ahead of the Box, so it stays in composition whichever screen or overlay is
    // showing.
    SyncInvitationMeeting(meetings, meetingInvitations)

    Box(Modifier.fillMaxSize().background(Ui.bg)) {
        // Binding the value to shown lets the SafetySubmission branch read its fields through a
        // smart cast.
        when (val shown = overlay) {
            AppOverlay.Terms -> AndroidTermsScreen(privacyPolicy, closeOverlay)
            AppOverlay.Privacy -> PrivacyPolicyScreen(privacyPolicy, closeOverlay)
            AppOverlay.ThirdParty -> ThirdPartyInformationScreen(closeOverlay)
            AppOverlay.SafetyCenter -> {
                // Only the two safety overlays register a BackHandler here; the terms, privacy and
                // third-party screens receive closeOverlay as a parameter instead.
                BackHandler(onBack = closeOverlay)
                SafetyCenterScreen(accountSafety, closeOverlay)
            }
            is AppOverlay.SafetySubmission -> {
                BackHandler(onBack = closeOverlay)
                SafetySubmissionScreen(accountSafety, shown.targetId, closeOverlay, shown.context, shown.deletion)
            }
            // Branch order is priority. Nothing else shows until consent is given, and a visible
            // meeting outranks both the guest and the account screens.
            null -> when {
                // onAgree stores the result of commit(), which writes synchronously and returns
                // false on failure, so consent counts only once it has been persisted. Declining
                // finishes the Activity when the context is one and does nothing otherwise.
                !consented -> ConsentScreen(
                    onPrivacy = { overlay = AppOverlay.Privacy },
                    onTerms = { overlay = AppOverlay.Terms },
                    onAgree = {
                        consented = consent.edit().putString("policy-fingerprint", fingerprint).commit()
                    },
                    onDecline = { (context as? Activity)?.finish() },
                )
                meetings.visible -> {
                    // A guest's meeting that ended for the guest (left, removed, refused or over)
                    // ends the guest session too, with the room's reason as its notice.
                    if (meetings.isGuestMeeting && meetings.snapshot.phase == MeetingPhase.HOME) {
                        // Keyed on Unit, the effect runs once while this branch stays composed, so
                        // recomposition does not repeat the cancel. It passes the exit reason read
                        // when the effect launches.
                        LaunchedEffect(Unit) { guestMeetings.cancel(meetings.snapshot.exitReason) }
                    }
                    // Extends the inherited display accounts with the meeting's own for
                    // MeetingScreen and everything below it.
                    CompositionLocalProvider(LocalDisplayAccounts provides LocalDisplayAccounts.current + meetingDisplayAccounts(meetings)) {
                        MeetingScreen(meetings, meetingText, microphone)
                    }
                }
                // A guest meeting id keeps this flow showing even after guestEntry is false. The
                // id decides between the lobby and the entry form.
                guestEntry || guestMeetings.snapshot.meetingId != null -> {
                    val guest = guestMeetings.snapshot
                    if (guest.meetingId != null) {
                        // Cancelling from the lobby passes no reason, unlike the automatic cancel
                        // when a guest meeting returns to HOME.
                        GuestLobbyScreen(guest, guest.busy, guestMeetings::retry) { guestMeetings.cancel() }
                    } else {
                        // Back and the entry screen's close action do the same two things: they
                        // leave guest entry and clear any notice left from an earlier attempt.
                        BackHandler { guestEntry = false; guestMeetings.clearNotice() }
                        GuestEntryScreen(guest, { guestEntry = false; guestMeetings.clearNotice() }, guestMeetings::start)
                    }
                }
                // The selected tab is held in EnterpriseApp rather than in the shell, so it
                // survives the shell leaving composition while an overlay or meeting is shown.
                authentication.snapshot.phase == AuthenticationPhase.BUSINESS -> BusinessShell(
                    section = section,
                    onSection = { section = it },
                    authentication = authentication,
                    pending = pending,
                    requests = requests,
                    contacts = contacts,
                    chat = chat,
                    providerChat = providerChat,
                    productChatAvailable = productChatAvailable,
                    meetings = meetings,
                    meetingInvitations = meetingInvitations,
                    accountSafety = accountSafety,
                    withdrawPrivacyConsent = withdrawPrivacyConsent,
                    onOverlay = { overlay = it },
                )
                // The three listed restoration states show the restoration screen. Its trailing
                // lambda opens guest entry, just as the sign-in screen's guest action does.
                authentication.snapshot.restoration in setOf(
                    AccountRestoration.NOT_STARTED, AccountRestoration.RESTORING, AccountRestoration.RETRY,
                ) -> AccountRestorationScreen(
                    authentication.snapshot.restoration,
                    authentication::restoreLogin,
                    authentication::backToLogin,
                ) { guestEntry = true }
                else -> AccountEntryScreen(
                    authentication.snapshot,
                    onLogin = { authentication.login(diagnosticEndpoint, it) },
                    onGuest = { guestEntry = true },
                )
            }
        }
    }
}

@Composable
private fun ConsentScreen(onPrivacy: () -> Unit, onTerms: () -> Unit, onAgree: () -> Unit, onDecline: () -> Unit) {
    // Insets and scrolling keep the agree and decline buttons reachable on short screens and under
    // system bars.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Label("隐私保护提示", Modifier.testTag("consent_title"), size = 22, line = 30, bold = true)
        UiCard {
            Label("使用企业会议前，请阅读并同意隐私政策和服务说明。我们仅为提供登录、联系人、私聊和会议功能处理必要的信息；麦克风和屏幕共享只在您主动开启后使用。", color = Ui.sub)
            // Both links set an overlay, which outranks the consent branch; closing it therefore
            // returns here with consent still pending.
            Label("查看《隐私政策》", Modifier.testTag("consent_privacy").clickable(role = Role.Button, onClick = onPrivacy), color = Ui.blue)
            Label("查看《服务说明》", Modifier.testTag("consent_terms").clickable(role = Role.Button, onClick = onTerms), color = Ui.blue)
        }
        UiButton("同意并继续", "consent_agree", onClick = onAgree, modifier = Modifier.fillMaxWidth())
        UiButton("不同意", "consent_decline", secondary = true, onClick = onDecline, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun BusinessShell(
    section: AppSection,
    onSection: (AppSection) -> Unit,
    authentication: AuthenticationViewModel,
    pending: PendingRequestsViewModel,
    requests: RequestViewModel,
    contacts: ContactsViewModel,
    chat: PrivateChatViewModel,
    providerChat: ProviderPrivateChatViewModel,
    productChatAvailable: Boolean,
    meetings: MeetingViewModel,
    meetingInvitations: MeetingInvitationsViewModel,
    accountSafety: AccountSafetyViewModel,
    withdrawPrivacyConsent: (() -> Boolean)?,
    onOverlay: (AppOverlay) -> Unit,
) {
    // productChatAvailable picks which chat model's visibility decides whether the chat shows. The
    // same flag picks the model in ContactsScreen's peer selection and in ChatOverlay, so
    // selecting a peer and showing the chat always use one model.
    val chatVisible = if (productChatAvailable) providerChat.visible else chat.visible
    run {
        when {
            // The chat gets contacts.displayAccounts in place of the inherited value, whereas the
            // invitation list below adds contacts to the inherited accounts.
            chatVisible -> CompositionLocalProvider(LocalDisplayAccounts provides contacts.displayAccounts) {
                ChatOverlay(chat, providerChat, productChatAvailable, accountSafety)
            }
            // A request detail takes precedence over the tabs. Both its back button and system
            // back return to the pending list through pending::backToList.
            pending.snapshot.phase == PendingRequestsPhase.DETAIL -> RequestScreen(
                snapshot = requests.snapshot,
                onAccept = { requests.choose(RequestAction.ACCEPT) },
                onReject = { requests.choose(RequestAction.REJECT) },
                onRetry = requests::retry,
                onBack = pending::backToList,
                onTestControls = requests::reconcileLocalTest,
                localHttpConnected = requests.localHttpConnected,
                connecting = requests.connecting,
                selectedRow = pending.snapshot.selectedRow,
                showFixtureContent = false,
            ).also { BackHandler(onBack = pending::backToList) }
            else -> Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                // weight(1f) gives the section all the height the tab row leaves free, so the tab
                // row stays at the bottom.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (section) {
                        AppSection.MEETINGS -> MeetingsSection(meetings)
                        AppSection.CONTACTS -> ContactsScreen(
                            contacts,
                            accountSafety,
                            meetingInvitations.snapshot,
                            onSelectPeer = { peer -> if (productChatAvailable) providerChat.selectPeer(peer) else chat.selectPeer(peer) },
                            onInvite = meetingInvitations::send,
                        )
                        AppSection.MESSAGES -> PendingRequestsScreen(
                            pending.snapshot,
                            requests.retainedRequestId,
                            requests.snapshot.phase,
                            onSelect = pending::select,
                            onReload = pending::reload,
                            onNext = pending::nextPage,
                            onLogout = authentication::backToLogin,
                            invitationContent = {
                                CompositionLocalProvider(LocalDisplayAccounts provides LocalDisplayAccounts.current + contacts.displayAccounts) {
                                    MeetingInvitationList(meetingInvitations, meetings)
                                }
                            },
                        )
                        AppSection.ME -> MeSection(authentication, accountSafety, withdrawPrivacyConsent, onOverlay)
                    }
                }
                Row(Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 56.dp)) {
                    // Each tab's test tag comes from the lowercased entry name, for example
                    // "shell_tab_contacts" for CONTACTS.
                    AppSection.entries.forEach { item ->
                        val current = item == section
                        // The selected semantics mark the current tab for accessibility services,
                        // matching the blue icon and label drawn below.
                        Column(
                            Modifier.weight(1f).testTag("shell_tab_${item.name.lowercase()}")
                                .semantics { selected = current }
                                .clickable(role = Role.Tab) { onSection(item) }
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            UiIcon(item.icon, if (current) Ui.blue else Ui.sub, Modifier.size(22.dp))
                            Label(item.title, size = 11, line = 14, color = if (current) Ui.blue else Ui.sub)
                        }
                    }
                }
            }
        }
    }
}

/** The conversation of whichever chat model the deployment chose, with report and block per message. */
@Composable
private fun ChatOverlay(
    chat: PrivateChatViewModel,
    providerChat: ProviderPrivateChatViewModel,
    productChatAvailable: Boolean,
    accountSafety: AccountSafetyViewModel,
) {
    // A null message context is passed to the safety actions as an empty report context.
    val safetyActions: @Composable (String, String?) -> Unit = { id, context ->
        SafetyPeerActions(accountSafety, id, reportContext = context.orEmpty())
    }
    // Both branches fill the same PrivateChatScreen slots. The only difference in the
    // older-history slot is that the provider model uses loadOlder where the other model uses
    // nextPage.
    if (productChatAvailable) {
        PrivateChatScreen(
            providerChat.snapshot, providerChat::editDraft, providerChat::send, providerChat::reconcile,
            providerChat::loadOlder, providerChat::reload, providerChat::back, safetyActions,
        )
    } else {
        PrivateChatScreen(
            chat.snapshot, chat::editDraft, chat::send, chat::reconcile, chat::nextPage, chat::reload, chat::back,
            safetyActions,
        )
    }
}

@Composable
private fun MeetingsSection(meetings: MeetingViewModel) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Label("会议", size = 22, line = 30, bold = true)
        UiCard {
            Label("加入、发起或预约会议，管理您创建的会议。", color = Ui.sub)
            // Opening goes through the meeting model's show; EnterpriseApp switches to
            // MeetingScreen whenever meetings.visible holds.
            UiButton("进入会议", "shell_meetings_open", onClick = meetings::show, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun MeSection(
    authentication: AuthenticationViewModel,
    accountSafety: AccountSafetyViewModel,
    withdrawPrivacyConsent: (() -> Boolean)?,
    onOverlay: (AppOverlay) -> Unit,
) {
    val safety = accountSafety.snapshot
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Label("我的", size = 22, line = 30, bold = true)
        UiCard(Modifier.testTag("me_account")) {
            // Without an account the label shows the prefix with nothing after it.
            Label("账号 ${safety.account ?: ""}", bold = true)
            Label("账号由管理员分配，同一账号同时仅支持一台设备在线。", color = Ui.sub)
        }
        UiButton("安全中心", "me_safety", secondary = true, modifier = Modifier.fillMaxWidth()) { onOverlay(AppOverlay.SafetyCenter) }
        UiButton("服务说明", "me_terms", secondary = true, modifier = Modifier.fillMaxWidth()) { onOverlay(AppOverlay.Terms) }
        UiButton("隐私政策", "me_privacy", secondary = true, modifier = Modifier.fillMaxWidth()) { onOverlay(AppOverlay.Privacy) }
        UiButton("第三方 SDK 信息", "me_third_party", secondary = true, modifier = Modifier.fillMaxWidth()) { onOverlay(AppOverlay.ThirdParty) }
        // Withdrawal is offered only when the caller supplies a withdrawal callback.
        if (withdrawPrivacyConsent != null) {
            UiButton("撤回隐私同意", "me_withdraw_consent", secondary = true, destructive = true, modifier = Modifier.fillMaxWidth()) {
                withdrawPrivacyConsent()
            }
        }
        // Signing out uses the same backToLogin action as the logout in the messages tab.
        UiButton("退出登录", "me_logout", destructive = true, modifier = Modifier.fillMaxWidth(), onClick = authentication::backToLogin)
    }
}
