/*
 * Sets up the app's view models once through ViewModelProvider factories, wires them to each other
 * according to the resolved deployment profile, and hands them to the Compose UI. Several models
 * are also kept in nullable fields so that pause, stop and resume events can reach them. An
 * authenticated session reaches the feature models only after every one reports it can attach and
 * the pending-requests model attaches first. Suspension detaches them again. Microphone permission
 * requests pass through a single pending callback, so only one request can be outstanding.
 */
package local.meeting.nativecheck

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import meeting.contacts.RequestAction

class MainActivity : ComponentActivity() {
    /**
     * These fields stay null until startBusiness assigns them in onCreate. The lifecycle callbacks
     * call through them with ?. so that an event arriving before assignment does nothing.
     */
    private var meetingController: MeetingViewModel? = null
    private var invitationController: MeetingInvitationsViewModel? = null
    private var privateChat: PrivateChatViewModel? = null
    private var providerChat: ProviderPrivateChatViewModel? = null
    private var chatControls: ChatControlViewModel? = null
    private var accountSafety: AccountSafetyViewModel? = null
    /**
     * Callback for the outstanding microphone permission request. A non-null value means a request
     * is in flight, and the microphone lambda refuses further requests while it is set.
     */
    private var microphoneAnswer: ((Boolean) -> Unit)? = null
    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val microphonePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val answer = microphoneAnswer
            // The field is cleared before the answer is invoked. This lets the answer start a new
            // request without being refused as a duplicate.
            microphoneAnswer = null
            answer?.invoke(granted)
        }

    override fun onPause() {
        // The microphone is paused before super.onPause, while the activity is still considered
        // resumed.
        meetingController?.pauseMicrophone()
        super.onPause()
    }

    override fun onStop() {
        // Stopping retires the invitation continuation and marks the meeting as backgrounded.
        // onResume reverses the foreground flag with foreground(true).
        invitationController?.retireContinuation()
        meetingController?.foreground(false)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Returning to the foreground re-checks chat expiry, chat controls, invitations and
        // account safety, since they may have changed while the app was stopped.
        privateChat?.refreshExpiry()
        providerChat?.refreshExpiry()
        chatControls?.refresh()
        invitationController?.load()
        meetingController?.foreground(true)
        accountSafety?.refresh()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate creates any views, or it would not apply to
        // them.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val privacyPolicy = loadPrivacyPolicy(applicationContext)
        startBusiness(privacyPolicy)
    }

    private fun startBusiness(privacyPolicy: PrivacyPolicy) {
        val requests = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Each factory builds only its one class, and require throws
                // IllegalArgumentException for any other. ViewModelProvider returns the instance
                // already in the activity's ViewModelStore when one exists. The factory therefore
                // runs only on first creation, and values captured then, such as deployment, stay
                // in the retained model.
                require(modelClass == RequestViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return ClientEntryWiring.createRequests() as T
            }
        }).get(RequestViewModel::class.java)
        val deployment = MeetingDeploymentBootstrap.resolve(applicationContext)
        // This is false when the profile is null or its flag is off.
        val productChatSupported = deployment.profile?.productChatEnabled == true
        val productChatJournal = if (productChatSupported) {
            // The journal may come back null, so support alone does not make chat available.
            ProductChatJournalBootstrap.prepare(
                applicationContext.noBackupFilesDir, checkNotNull(deployment.profile)
            )
        } else {
            null
        }
        val productChatAvailable = productChatSupported && productChatJournal != null
        // The origin is taken only from a supplied deployment. A missing profile, endpoint or
        // origin gives an empty origin.
        val meetingHttpOrigin = deployment
            .takeIf { it.supplied }
            ?.profile
            ?.endpoint
            ?.origin
            .orEmpty()
        // Turning off view state saving keeps the view hierarchy's state out of the saved instance
        // bundle.
        window.decorView.isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The autofill importance flag exists only from API 26. It excludes the decor view and
            // all its descendants from autofill.
            window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        val pendingRequests = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == PendingRequestsViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return PendingRequestsViewModel(requests) as T
            }
        }).get(PendingRequestsViewModel::class.java)
        val contacts = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == ContactsViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return ContactsViewModel() as T
            }
        }).get(ContactsViewModel::class.java)
        // The local val shadows the field of the same name, so the assignment in also uses
        // this.privateChat.
        val privateChat = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == PrivateChatViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return PrivateChatViewModel(
                    guardStore = ChatGuardJournal(applicationContext.noBackupFilesDir)
                ) as T
            }
        }).get(PrivateChatViewModel::class.java).also { this.privateChat = it }
        val meetings = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == MeetingViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return ClientEntryWiring.createMeeting(
                    applicationContext, deployment.profile, deployment.supplied
                ) as T
            }
        }).get(MeetingViewModel::class.java).also { meetingController = it }
        // AccountSafetyViewModel is built by the activity's default factory, unlike the models
        // above, which use custom ones.
        val accountSafety = ViewModelProvider(this)
            .get(AccountSafetyViewModel::class.java)
            .also { this.accountSafety = it }
        // The predicate passes when no member is ACTIVE, or when no ACTIVE member is blocked. For
        // example, with A ACTIVE and blocked and B in another state, active is [A], so the result
        // is false. With no ACTIVE members, the result is true.
        meetings.bindAccountSafety { state ->
            val active = state.members.filter { it.state == "ACTIVE" }
            active.isEmpty() || active.none { accountSafety.isBlocked(it.principalId) }
        }
        val guestMeetings = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == GuestMeetingViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return GuestMeetingViewModel(deployment.profile?.endpoint, meetings) as T
            }
        }).get(GuestMeetingViewModel::class.java)
        val meetingInvitations = ViewModelProvider(this)
            .get(MeetingInvitationsViewModel::class.java)
            .also { invitationController = it }
        val meetingText = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == MeetingTextViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return MeetingTextViewModel(
                    deployment.profile?.textEnabled == true
                ) as T
            }
        }).get(MeetingTextViewModel::class.java)
        // Binding links meeting text to meetings so the meeting model can drive it.
        meetings.bindMeetingText(meetingText)
        val chatController = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == ChatControlViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return ChatControlViewModel(
                    enabled = productChatAvailable,
                    sdk = ChatNativeWiring.create(
                        applicationContext,
                        enabled = productChatAvailable,
                        appId = when {
                            // appId is 0 when chat is unsupported. When chat is supported but the
                            // journal is null, the profile's app id is still passed while enabled
                            // is false. Support implies a non-null profile, so checkNotNull holds.
                            !productChatSupported -> 0
                            else -> checkNotNull(deployment.profile).chatSdkAppId
                        }
                    ),
                    renewable = productChatAvailable
                ) as T
            }
        }).get(ChatControlViewModel::class.java).also { chatControls = it }
        val providerPrivateChat = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == ProviderPrivateChatViewModel::class.java)
                // The demo bootstrap runs on every creation of this model, but its result is used
                // only when product chat is unsupported.
                val demo = AndroidFirstTestBootstrap.prepare(
                    applicationContext.noBackupFilesDir,
                    AndroidFirstTestBootstrap.trustedSource,
                    0,
                    false
                ) { System.currentTimeMillis() }
                @Suppress("UNCHECKED_CAST")
                return ProviderPrivateChatViewModel(
                    bindings = chatController::messages,
                    guardStore = when {
                        // With product chat supported, the guard store is the journal, or
                        // MissingChatGuardStore if the journal is null. Otherwise it is the demo
                        // store, or MissingChatGuardStore if there is no demo.
                        productChatSupported -> productChatJournal ?: MissingChatGuardStore
                        else -> demo?.store ?: MissingChatGuardStore
                    },
                    sendEnabled = productChatAvailable || demo != null,
                    firstTestPermit = demo?.permit,
                    renewableBindings = productChatAvailable
                ) as T
            }
        }).get(ProviderPrivateChatViewModel::class.java).also { providerChat = it }
        // Attaching a session only checks the chat model that matches productChatSupported. The &&
        // chain stops at the first model that refuses.
        val authentications = ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                require(modelClass == AuthenticationViewModel::class.java)
                @Suppress("UNCHECKED_CAST")
                return AuthenticationViewModel(
                    handoff = { session, onComplete ->
                        val canAttach = contacts.canAttach(session) &&
                            (if (productChatSupported) providerPrivateChat.canAttach(session)
                            else privateChat.canAttach(session)) &&
                            meetings.canAttach(session) && meetingInvitations.canAttach(session) &&
                            meetingText.canAttach(session)
                        if (!canAttach) {
                            // A refusal is reported without attaching anything, so no model holds
                            // a partial session.
                            onComplete(false)
                        } else {
                            // Pending requests attach first, and the result arrives through a
                            // callback. Only on success do the other models attach, with
                            // accountSafety last. onComplete receives the same result either way.
                            pendingRequests.attachAuthenticated(session) { pendingAttached ->
                                if (pendingAttached) {
                                    contacts.attachAuthenticated(session)
                                    if (productChatSupported) {
                                        providerPrivateChat.attachAuthenticated(session)
                                    } else {
                                        privateChat.attachAuthenticated(session)
                                    }
                                    meetings.attachAuthenticated(session)
                                    meetingInvitations.attachAuthenticated(session)
                                    meetingText.attachAuthenticated(session)
                                    accountSafety.attach(session)
                                }
                                onComplete(pendingAttached)
                            }
                        }
                    },
                    onBusinessSuspended = {
                        chatController.detach()
                        meetings.suspendAuthenticatedSession()
                        meetingInvitations.suspendAuthenticatedSession()
                        meetingText.suspendAuthenticatedSession()
                        contacts.suspendAuthenticatedSession()
                        privateChat.suspendAuthenticatedSession()
                        providerPrivateChat.suspendAuthenticatedSession()
                        pendingRequests.suspendAuthenticatedSession()
                        accountSafety.detach()
                    },
                    configuredEndpoint = deployment.profile?.endpoint,
                    deploymentSupplied = deployment.supplied,
                    accountStorage = deployment.profile?.endpoint
                        ?.let { AccountSessionStorage(this@MainActivity.applicationContext, it) }
                ) as T
            }
        }).get(AuthenticationViewModel::class.java)
        // Both listeners are set before restoreLogin, so that a login it restores can attach chat
        // and a chat revocation can invalidate it.
        chatController.setRevocationListener(authentications::invalidateBusiness)
        authentications.setBusinessAcceptedListener(chatController::attach)
        authentications.restoreLogin()
        val consentPreferences = getSharedPreferences(
            "privacy-consent", Context.MODE_PRIVATE
        )
        // The withdraw action exists only when a policy fingerprint is stored. Otherwise the UI
        // gets null.
        val signOut = if (consentPreferences.contains("policy-fingerprint")) {
            {
                // commit writes synchronously and returns whether it succeeded. Teardown and
                // finish run only on success, and the result is returned to the caller.
                val withdrawn = consentPreferences.edit()
                    .remove("policy-fingerprint")
                    .commit()
                if (withdrawn) {
                    guestMeetings.cancel()
                    authentications.close()
                    chatController.close()
                    finish()
                }
                withdrawn
            }
        } else {
            null
        }
        // The standalone request screen is switched off; the enterprise app is shown instead.
        val requestTest = false
        setContent {
            if (requestTest) {
                val snapshot = requests.snapshot
                RequestScreen(
                    snapshot = snapshot,
                    onAccept = { requests.choose(RequestAction.ACCEPT) },
                    onReject = { requests.choose(RequestAction.REJECT) },
                    onRetry = requests::retry,
                    onBack = ::finish,
                    onTestControls = { ClientEntryWiring.showControls(this, requests) },
                    localHttpConnected = requests.localHttpConnected,
                    connecting = requests.connecting
                )
            } else {
                // productChatAvailable here receives productChatSupported, not the local
                // productChatAvailable that also requires a journal.
                EnterpriseApp(
                    authentication = authentications,
                    pending = pendingRequests,
                    requests = requests,
                    contacts = contacts,
                    chat = privateChat,
                    providerChat = providerPrivateChat,
                    productChatAvailable = productChatSupported,
                    meetings = meetings,
                    meetingInvitations = meetingInvitations,
                    meetingText = meetingText,
                    meetingHttpOrigin = meetingHttpOrigin,
                    privacyPolicy = privacyPolicy,
                    withdrawPrivacyConsent = signOut,
                    guestMeetings = guestMeetings,
                    accountSafety = accountSafety,
                    microphone = {
                        meetings.microphone { answer ->
                            if (meetings.snapshot.simulated || microphoneAnswer != null) {
                                // The request is answered false at once when the meeting is
                                // simulated or a permission request is already pending.
                                answer(false)
                            } else {
                                // The stored answer is consumed and cleared by the
                                // microphonePermission result callback.
                                microphoneAnswer = answer
                                microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        }
                    }
                )
            }
        }
    }
}
