/*
 * Builds the app's NavHost and feeds it the requests that arrive from outside. Routes holds the
 * route patterns together with builders that fill them, encoding free-form ids so that a slash or
 * a question mark cannot break a pattern. LetsTalkhNavGraph acts on the invitation, call-history,
 * open-peer and share parameters only once HOME is on the back stack; it navigates first and then
 * calls the matching consume callback, so each request is handled once. A pending share or
 * diagnostic report is kept as peer-keyed state until the chat picked for it becomes current and
 * takes it. Every call start goes through CallAccess, and CallOverlays is composed next to the
 * NavHost so calls stay visible whatever the route.
 */
package com.zenrovex.letstalkh.ui.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zenrovex.letstalkh.ui.ChatScreen
import com.zenrovex.letstalkh.ui.ChatViewModel
import com.zenrovex.letstalkh.ui.ShareRecipientPicker
import com.zenrovex.letstalkh.ui.screens.auth.AppLanguagesScreen
import com.zenrovex.letstalkh.ui.screens.auth.DisplayPictureScreen
import com.zenrovex.letstalkh.ui.screens.broadcast.BroadcastChatScreen
import com.zenrovex.letstalkh.ui.screens.broadcast.NewBroadcastScreen
import com.zenrovex.letstalkh.ui.screens.community.CommunitiesScreen
import com.zenrovex.letstalkh.ui.screens.community.CommunityDetailScreen
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.FadeMessagesScreen
import com.zenrovex.letstalkh.ui.screens.call.GroupCallViewModel
import com.zenrovex.letstalkh.ui.screens.group.AddMembersScreen
import com.zenrovex.letstalkh.ui.screens.group.GroupChatScreen
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoScreen
import com.zenrovex.letstalkh.ui.screens.group.GroupInfoViewModel
import com.zenrovex.letstalkh.ui.screens.group.SetFadeReference
import com.zenrovex.letstalkh.ui.screens.group.GroupSettingsScreen
import com.zenrovex.letstalkh.ui.screens.group.NewGroupScreen
import com.zenrovex.letstalkh.ui.screens.auth.ExistingUserRecoveryScreen
import com.zenrovex.letstalkh.ui.screens.auth.PinEntryScreen
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationScreen
import com.zenrovex.letstalkh.ui.screens.auth.RegistrationViewModel
import com.zenrovex.letstalkh.ui.screens.auth.SelectLanguageScreen
import com.zenrovex.letstalkh.ui.screens.auth.SetBioScreen
import com.zenrovex.letstalkh.ui.screens.auth.SplashScreen
import com.zenrovex.letstalkh.ui.screens.auth.WelcomeScreen
import com.zenrovex.letstalkh.ui.screens.calls.CallDetailScreen
import com.zenrovex.letstalkh.ui.screens.calls.ClearCallLogContactsScreen
import com.zenrovex.letstalkh.ui.screens.contacts.AddContactScreen
import com.zenrovex.letstalkh.ui.screens.contacts.ContactNfcScreen
import com.zenrovex.letstalkh.ui.screens.contacts.ContactQrScreen
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsListScreen
import com.zenrovex.letstalkh.ui.screens.contacts.ContactsViewModel
import com.zenrovex.letstalkh.ui.screens.contacts.IncomingRequestDetailScreen
import com.zenrovex.letstalkh.ui.screens.contacts.RequestUpdatesScreen
import com.zenrovex.letstalkh.ui.screens.elite.EliteCongratulationsScreen
import com.zenrovex.letstalkh.ui.screens.elite.UpgradeToEliteScreen
import com.zenrovex.letstalkh.ui.screens.home.FutureMessageScreen
import com.zenrovex.letstalkh.ui.screens.home.HomeScreen
import com.zenrovex.letstalkh.ui.screens.home.LetsLinkDevicesScreen
import com.zenrovex.letstalkh.ui.screens.home.StarredMessagesScreen
import com.zenrovex.letstalkh.ui.screens.home.TrashChatsScreen
import com.zenrovex.letstalkh.ui.screens.home.HomeScreenLikedStatus
import com.zenrovex.letstalkh.ui.screens.home.HomeScreenMarkSeen
import com.zenrovex.letstalkh.ui.screens.home.HomeScreenObserveStatus
import com.zenrovex.letstalkh.ui.screens.home.HomeScreenStatusReaction
import com.zenrovex.letstalkh.ui.screens.home.HomeScreenStatusViewers
import com.zenrovex.letstalkh.ui.screens.status.AudioStatusCreatorScreen
import com.zenrovex.letstalkh.ui.screens.status.StatusCaptureScreen
import com.zenrovex.letstalkh.ui.screens.status.StatusMediaEditorScreen
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel
import com.zenrovex.letstalkh.ui.screens.status.StatusViewerScreen
import com.zenrovex.letstalkh.ui.screens.status.TextStatusCreatorScreen
import com.zenrovex.letstalkh.data.status.statusMediaType
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.ui.screens.placeholder.PlaceholderScreen
import com.zenrovex.letstalkh.ui.screens.settings.DataMigrationScreen
import com.zenrovex.letstalkh.ui.screens.settings.DeleteAccountSettingsScreen
import com.zenrovex.letstalkh.ui.screens.settings.DiagnosticsSettings
import com.zenrovex.letstalkh.ui.screens.settings.MigrationImportScreen
import com.zenrovex.letstalkh.ui.screens.settings.SettingsScreen
import java.io.File

/** The graph's routes. A screen's route is added with the screen. */
internal object Routes {
    const val SPLASH = "splash"
    const val LANGUAGE = "language"
    const val WELCOME = "welcome"
    const val REGISTRATION = "registration"
    const val RECOVERY = "recovery"
    const val DISPLAY_PICTURE = "display_picture"
    const val SET_BIO = "set_bio"
    const val ELITE_CONGRATS = "elite_congrats"
    const val UPGRADE_ELITE = "upgrade_elite"
    const val REFERRAL_CODE = "referral_code"
    const val PIN_ENTRY = "pin_entry"
    const val HOME = "home"
    const val STARRED = "starred"
    const val TRASH = "trash"
    const val LINK_DEVICES = "link_devices"
    const val FUTURE_MESSAGE = "future_message"
    const val CONTACTS = "contacts"
    /**
     * invitation is an optional query argument, declared nullable below, so plain "add_contact"
     * matches this route too.
     */
    const val ADD_CONTACT = "add_contact?invitation={invitation}"
    /**
     * The scan argument is declared with a default of false, so the route also works without it.
     */
    const val CONTACT_QR = "contact_qr?scan={scan}"
    const val CONTACT_NFC = "contact_nfc"
    const val REQUEST_UPDATES = "request_updates"
    /**
     * requestId is declared as an IntType argument, which is why request() takes an Int.
     */
    const val REQUEST = "request/{requestId}"
    const val CHAT = "chat/{peerId}"
    const val CALL_DETAIL = "call_detail/{peerId}"
    const val CLEAR_CALL_LOG = "clear_call_log"
    const val STATUS_CAPTURE = "status_capture"
    /**
     * uris carries several URIs in a single query value, joined by newlines.
     */
    const val STATUS_EDITOR = "status_editor?uris={uris}&type={type}"
    const val TEXT_STATUS = "text_status"
    const val AUDIO_STATUS = "audio_status"
    const val STATUS_VIEWER = "status_viewer/{userId}"
    const val SETTINGS = "settings"
    const val APP_LANGUAGES = "app_languages"
    const val DATA_MIGRATION = "data_migration"
    const val DELETE_ACCOUNT = "delete_account"
    const val DIAGNOSTICS = "diagnostics"
    const val MIGRATION_IMPORT = "migration_import"
    const val PLACEHOLDER = "placeholder/{title}"
    const val NEW_GROUP = "new_group"
    const val GROUP_CHAT = "group_chat/{groupId}"
    const val GROUP_FADE = "group_fade/{groupId}"
    const val GROUP_INFO = "group_info/{groupId}"
    const val GROUP_SETTINGS = "group_settings/{groupId}"
    const val ADD_MEMBERS = "add_members/{groupId}"
    const val NEW_BROADCAST = "new_broadcast"
    const val BROADCAST = "broadcast/{broadcastId}"
    const val COMMUNITIES = "communities"
    const val COMMUNITY = "community/{communityId}"

    /**
     * Without an invitation the route is plain "add_contact". With one, the value is encoded, for
     * example "a b" becomes "add_contact?invitation=a%20b".
     */
    fun addContact(invitation: String? = null) = "add_contact" + (invitation?.let { "?invitation=" + Uri.encode(it) } ?: "")
    fun contactQr(scan: Boolean) = "contact_qr?scan=$scan"
    fun request(id: Int) = "request/$id"
    /**
     * Uri.encode stops a peer id that contains "/" from splitting into another path segment, for
     * example "x/y" becomes "call_detail/x%2Fy".
     */
    fun callDetail(peerId: String) = "call_detail/" + Uri.encode(peerId)
    /**
     * The URIs are joined with "\n" and the whole list is encoded as one value, so the editor
     * splits on "\n" after decoding. type is appended without encoding.
     */
    fun statusEditor(uris: List<Uri>, type: String) = "status_editor?uris=" + Uri.encode(uris.joinToString("\n")) + "&type=" + type
    fun statusViewer(userId: String) = "status_viewer/" + Uri.encode(userId)
    fun chat(peerId: String) = "chat/" + Uri.encode(peerId)
    fun placeholder(title: String) = "placeholder/" + Uri.encode(title)
    /**
     * Group, community and broadcast ids are inserted without encoding, unlike peer ids, titles
     * and invitations.
     */
    fun groupChat(groupId: String) = "group_chat/$groupId"
    fun groupInfo(groupId: String) = "group_info/$groupId"
    fun groupFade(groupId: String) = "group_fade/$groupId"
    fun groupSettings(groupId: String) = "group_settings/$groupId"
    fun addMembers(groupId: String) = "add_members/$groupId"
    fun community(communityId: String) = "community/$communityId"
    fun broadcast(broadcastId: String) = "broadcast/$broadcastId"
}

/** Ends the onboarding: home becomes the only screen on the back stack. */
fun NavController.openHomeAfterRegistration() {
    // Popping up to the graph's own id, inclusive, removes every entry below, so pressing back on
    // home leaves the graph.
    navigate(Routes.HOME) { popUpTo(graph.id) { inclusive = true } }
}

/** The home screen's status view model, which the status screens share with it; home must be on the back stack. */
@Composable
private fun NavController.sharedStatusViewModel(): StatusViewModel {
    // getBackStackEntry throws IllegalArgumentException when HOME is not on the back stack.
    // Scoping the view model to home's entry gives every caller the same instance.
    return hiltViewModel(getBackStackEntry(Routes.HOME))
}

/** Leaves the current screen for [route] and drops it from the back stack. */
private fun NavController.replace(route: String) {
    // The current route pattern is read before navigating, and popping it inclusive removes the
    // current entry. For example, on splash, replace(LANGUAGE) leaves language alone on the stack.
    // With no current destination it simply navigates.
    val current = currentDestination?.route
    navigate(route) { if (current != null) popUpTo(current) { inclusive = true } }
}

/**
 * The app's screens. The arguments come from MainActivity's intents: a chat or the request list to
 * open, a contact's call history, an invitation link and a share from another app; each is handed to
 * its screen once and then consumed.
 */
@Composable
fun LetsTalkhNavGraph(
    openCallHistoryPeer: String?,
    consumeCallHistoryPeer: () -> Unit,
    openPeer: String?,
    consumeOpenPeer: () -> Unit,
    invitedContactPin: String?,
    consumeInvitedContact: () -> Unit,
    incomingShare: Intent?,
    consumeIncomingShare: () -> Unit,
) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // The back stack is read as state, so every navigation recomposes this and re-evaluates
    // unlocked.
    val current by navController.currentBackStackEntryAsState()
    // Past the splash and the app lock: home is on the back stack.
    val unlocked = current != null && navController.currentBackStack.value.any { it.destination.route == Routes.HOME }

    // The status view model is the home screen's: the status tab, capture, editor, creators and viewer share
    // it, and its messages are shown as toasts wherever the user is while home is on the back stack.
    if (unlocked) {
        // Only requested once unlocked, because sharedStatusViewModel needs home's entry.
        val statusViewModel = navController.sharedStatusViewModel()
        // Keyed on the view model, so collection restarts only when the instance changes and keeps
        // running while any screen lies above home.
        LaunchedEffect(statusViewModel) { statusViewModel.toastEvent.collect(StatusPostingFeedbackCollector(context)) }
    }

    // While splash or the PIN screen shows, these effects do nothing, and they run again once
    // unlocked turns true. Consuming after navigating stops a later run from navigating a second
    // time.
    LaunchedEffect(unlocked, invitedContactPin) {
        if (unlocked && invitedContactPin != null) {
            navController.navigate(Routes.addContact(invitedContactPin))
            consumeInvitedContact()
        }
    }
    LaunchedEffect(unlocked, openCallHistoryPeer) {
        if (unlocked && openCallHistoryPeer != null) {
            navController.navigate(Routes.callDetail(openCallHistoryPeer))
            consumeCallHistoryPeer()
        }
    }
    LaunchedEffect(unlocked, openPeer) {
        // openPeer holds one of three kinds of value. The REQUEST_UPDATES route name opens the
        // request list; a "group:" prefix opens a group chat with the rest as its id, for example
        // "group:42" opens group_chat/42; anything else opens a 1:1 chat.
        if (unlocked && openPeer == Routes.REQUEST_UPDATES) {
            navController.navigate(Routes.REQUEST_UPDATES)
            consumeOpenPeer()
        } else if (unlocked && openPeer != null && openPeer.startsWith("group:")) {
            navController.navigate(Routes.groupChat(openPeer.removePrefix("group:")))
            consumeOpenPeer()
        } else if (unlocked && openPeer != null && !openPeer.startsWith("group:")) {
            navController.navigate(Routes.chat(openPeer))
            consumeOpenPeer()
        }
    }
    // A share from another app, or the diagnostic report, waits for its chat to be picked, then for that chat to
    // take it in.
    var chatShare by remember { mutableStateOf<Pair<String, Intent>?>(null) }
    // The report picked in diagnostics, waiting for a recipient. Picking a recipient moves it into
    // chatReport.
    var reportToShare by remember { mutableStateOf<File?>(null) }
    // The chat's peer and its pending report. The chat screen takes the report and clears this
    // through onIncomingShareConsumed.
    var chatReport by remember { mutableStateOf<Pair<String, File>?>(null) }
    // The picker shows above whatever screen is current. Picking records the peer with the intent,
    // consumes the activity's share and opens that chat; cancelling only consumes the share.
    if (unlocked && incomingShare != null) {
        ShareRecipientPicker(
            onPick = { peer ->
                chatShare = peer to incomingShare
                consumeIncomingShare()
                navController.navigate(Routes.chat(peer))
            },
            cancel = consumeIncomingShare,
            vm = hiltViewModel(),
        )
    }
    // The same picker for a diagnostic report. Cancelling just forgets the report.
    reportToShare?.let { report ->
        ShareRecipientPicker(
            onPick = { peer ->
                chatReport = peer to report
                reportToShare = null
                navController.navigate(Routes.chat(peer))
            },
            cancel = { reportToShare = null },
            vm = hiltViewModel(),
        )
    }

    // Requested outside the NavHost, so these are scoped to the enclosing ViewModelStoreOwner
    // rather than to any destination's entry.
    val calls: GlobalCallViewModel = hiltViewModel()
    val groupCalls: GroupCallViewModel = hiltViewModel()
    val callAccess = rememberCallAccess()
    // Every call start passes the permission gate, and the camera is requested only when video is
    // true. Once granted, the call starts and the call UI is restored, so the call screen opens.
    val startCall: (String, String, Boolean) -> Unit = { peerId, name, video ->
        callAccess.withPermissions(video) {
            calls.callManager.initiateCall(peerId, name, video)
            calls.callUi.restore()
        }
    }

    // Splash is the start destination and replaces itself with language, PIN entry or home.
    NavHost(navController = navController, startDestination = Routes.SPLASH) {
        composable(Routes.SPLASH) {
            SplashScreen(
                onNavigateToRegistration = { navController.replace(Routes.LANGUAGE) },
                onNavigateToPinEntry = { navController.replace(Routes.PIN_ENTRY) },
                onNavigateToHome = { navController.replace(Routes.HOME) },
            )
        }
        composable(Routes.LANGUAGE) {
            SelectLanguageScreen(onContinue = { navController.replace(Routes.WELCOME) })
        }
        composable(Routes.WELCOME) {
            // hasSavedSignup reflects pendingSignupPin as it stands when welcome composes, and
            // decides whether a saved sign-up is offered.
            val registration: RegistrationViewModel = hiltViewModel()
            WelcomeScreen(
                onContinue = { navController.navigate(Routes.REGISTRATION) },
                onRecover = { navController.navigate(Routes.RECOVERY) },
                hasSavedSignup = registration.pendingSignupPin != null,
            )
        }
        composable(Routes.HOME) {
            // The screens that the home screen's other ways lead to come with their own routes; until then they
            // lead nowhere.
            HomeScreen(
                onNavigateToChat = { navController.navigate(Routes.chat(it)) },
                onNavigateToGroupChat = { navController.navigate(Routes.groupChat(it)) },
                onNavigateToBroadcastChat = { navController.navigate(Routes.broadcast(it)) },
                onNavigateToContactInfo = {},
                onRequests = { navController.navigate(Routes.REQUEST_UPDATES) },
                onNewContact = { navController.navigate(Routes.CONTACTS) },
                onCommunities = { navController.navigate(Routes.COMMUNITIES) },
                onFutureMessage = { navController.navigate(Routes.FUTURE_MESSAGE) },
                onLinkDevices = { navController.navigate(Routes.LINK_DEVICES) },
                onStarredMessages = { navController.navigate(Routes.STARRED) },
                onTrashChats = { navController.navigate(Routes.TRASH) },
                onSettings = { navController.navigate(Routes.SETTINGS) },
                onOpenStatusCapture = { navController.navigate(Routes.STATUS_CAPTURE) },
                onOpenTextStatus = { navController.navigate(Routes.TEXT_STATUS) },
                onOpenAudioStatus = { navController.navigate(Routes.AUDIO_STATUS) },
                onOpenStatusViewer = { navController.navigate(Routes.statusViewer(it)) },
                onNavigateToCallDetail = { navController.navigate(Routes.callDetail(it)) },
                onStartVoiceCall = { peerId, name -> startCall(peerId, name, false) },
                onStartVideoCall = { peerId, name -> startCall(peerId, name, true) },
                onStartGroupCall = GroupCallStartReference49(groupCalls.manager),
                onClearCallLog = { navController.navigate(Routes.CLEAR_CALL_LOG) },
                onNewGroup = { navController.navigate(Routes.NEW_GROUP) },
                onNewBroadcast = { navController.navigate(Routes.NEW_BROADCAST) },
            )
        }
        // Calls started from here go through the same startCall gate as calls started from home.
        composable(Routes.CALL_DETAIL, arguments = listOf(navArgument("peerId") { type = NavType.StringType })) {
            CallDetailScreen(
                onBack = { navController.popBackStack() },
                onNavigateToChat = { navController.navigate(Routes.chat(it)) },
                onStartVoiceCall = { peerId, name -> startCall(peerId, name, false) },
                onStartVideoCall = { peerId, name -> startCall(peerId, name, true) },
                onStartGroupCall = GroupCallStartReference51(groupCalls.manager),
                onNavigateToGroupChat = { navController.navigate(Routes.groupChat(it)) },
            )
        }
        composable(Routes.CLEAR_CALL_LOG) {
            ClearCallLogContactsScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.STATUS_CAPTURE) {
            // Capture replaces itself with the editor or a creator, so back from those skips the
            // camera and returns to the screen below capture.
            StatusCaptureScreen(
                onNavigateBack = { navController.popBackStack() },
                onMediaCaptured = { uri, type -> navController.replace(Routes.statusEditor(listOf(uri), type)) },
                onGallerySelected = { uris -> navController.replace(Routes.statusEditor(uris, statusMediaType(context, uris.first()))) },
                onOpenTextStatus = { navController.replace(Routes.TEXT_STATUS) },
                onOpenAudioStatus = { navController.replace(Routes.AUDIO_STATUS) },
            )
        }
        composable(
            Routes.STATUS_EDITOR,
            arguments = listOf(
                navArgument("uris") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType },
            ),
        ) { entry ->
            val statusViewModel = navController.sharedStatusViewModel()
            // Splits the list back apart on "\n" and drops empty pieces, for example "a\nb"
            // becomes [a, b]. The editor needs at least one URI, because first() throws on an
            // empty list.
            val uris = remember(entry) { entry.arguments?.getString("uris").orEmpty().split("\n").filter { it.isNotEmpty() }.map(Uri::parse) }
            // A missing type falls back to "IMAGE". After a successful post, the back stack pops
            // to home, which stays, and every screen above it is dropped.
            StatusMediaEditorScreen(
                uri = uris.first(),
                type = entry.arguments?.getString("type") ?: "IMAGE",
                onDismiss = { navController.popBackStack() },
                initialUris = uris,
                forChat = false,
            ) { caption, hd, items ->
                statusViewModel.postMediaBatch(items, caption, hd) { navController.popBackStack(Routes.HOME, inclusive = false) }
            }
        }
        composable(Routes.TEXT_STATUS) {
            TextStatusCreatorScreen(viewModel = navController.sharedStatusViewModel(), onBack = { navController.popBackStack() })
        }
        composable(Routes.AUDIO_STATUS) {
            AudioStatusCreatorScreen(viewModel = navController.sharedStatusViewModel(), onBack = { navController.popBackStack() })
        }
        composable(Routes.STATUS_VIEWER, arguments = listOf(navArgument("userId") { type = NavType.StringType })) { entry ->
            val statusViewModel = navController.sharedStatusViewModel()
            val userId = entry.arguments?.getString("userId").orEmpty()
            // The literal "MY_STATUS" selects the user's own statuses. Any other id selects that
            // contact's group from recentStatusGroups, or an empty list when no group matches.
            val isMine = userId == "MY_STATUS"
            val myStatuses by statusViewModel.myStatuses.collectAsStateWithLifecycle()
            val groups by statusViewModel.recentStatusGroups.collectAsStateWithLifecycle()
            val statuses = if (isMine) myStatuses else groups.firstOrNull { it.userId == userId }?.statuses.orEmpty()
            // A contact's statuses open at the first one not yet seen.
            val initialIndex = remember(entry) { statuses.indexOfFirst { !it.seen }.coerceAtLeast(0) }
            // initialIndex is remembered per entry, so statuses marked seen while viewing don't
            // move the start. When all are seen, indexOfFirst returns -1, which is coerced to 0.
            StatusViewerScreen(
                statuses = statuses,
                initialIndex = initialIndex,
                isMyStatus = isMine,
                onClose = { navController.popBackStack(Routes.STATUS_VIEWER, inclusive = true) }, // once, however many ways it closes
                onDeleteStatus = { statusViewModel.deleteStatus(it) },
                hasLikedStatus = HomeScreenLikedStatus(statusViewModel),
                onLikeStatus = { id, done -> statusViewModel.likeStatus(id, done) },
                onViewedStatus = HomeScreenMarkSeen(statusViewModel),
                statusViewers = HomeScreenStatusViewers(statusViewModel),
                observeStatus = HomeScreenObserveStatus(statusViewModel),
                statusReaction = HomeScreenStatusReaction(statusViewModel),
                onReplyStatus = { id, text, reaction, done -> statusViewModel.replyStatus(id, text, reaction, done) },
                onScreenshotStatus = { statusViewModel.screenshot(it) },
            )
        }
        composable(Routes.STARRED) {
            StarredMessagesScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.TRASH) {
            TrashChatsScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.FUTURE_MESSAGE) {
            FutureMessageScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.LINK_DEVICES) {
            LetsLinkDevicesScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.CONTACTS) {
            ContactsListScreen(
                onBack = { navController.popBackStack() },
                onOpenChat = { navController.navigate(Routes.chat(it)) },
                onAddByQr = { navController.navigate(Routes.contactQr(scan = true)) },
                onAddByPin = { navController.navigate(Routes.addContact()) },
                onAddByNfc = { navController.navigate(Routes.CONTACT_NFC) },
            )
        }
        // initialInvitation is null when the screen is opened without an invitation, as from the
        // contacts list.
        composable(
            Routes.ADD_CONTACT,
            arguments = listOf(navArgument("invitation") { type = NavType.StringType; nullable = true }),
        ) { entry ->
            AddContactScreen(
                onBack = { navController.popBackStack() },
                onRequestSent = { navController.popBackStack() },
                onScanQr = { navController.replace(Routes.contactQr(scan = true)) },
                onConnectByNfc = { navController.replace(Routes.CONTACT_NFC) },
                initialInvitation = entry.arguments?.getString("invitation"),
            )
        }
        // QR, NFC and add-contact replace one another, so only one of them stays on the stack
        // above contacts.
        composable(
            Routes.CONTACT_QR,
            arguments = listOf(navArgument("scan") { type = NavType.BoolType; defaultValue = false }),
        ) { entry ->
            ContactQrScreen(
                onBack = { navController.popBackStack() },
                onContactScanned = { navController.replace(Routes.addContact(it)) },
                onConnectByNfc = { navController.replace(Routes.CONTACT_NFC) },
                startWithScanner = entry.arguments?.getBoolean("scan") == true,
            )
        }
        composable(Routes.CONTACT_NFC) {
            ContactNfcScreen(
                onBack = { navController.popBackStack() },
                onInvitationReceived = { navController.replace(Routes.addContact(it)) },
                onScanQr = { navController.replace(Routes.contactQr(scan = true)) },
                onShowQr = { navController.replace(Routes.contactQr(scan = false)) },
            )
        }
        composable(Routes.REQUEST_UPDATES) {
            RequestUpdatesScreen(
                onBack = { navController.popBackStack() },
                onOpenRequest = { navController.navigate(Routes.request(it)) },
            )
        }
        // Opening the chat replaces the request detail, so back from the chat skips the handled
        // request.
        composable(Routes.REQUEST, arguments = listOf(navArgument("requestId") { type = NavType.IntType })) {
            IncomingRequestDetailScreen(
                onBack = { navController.popBackStack() },
                onOpenChat = { navController.replace(Routes.chat(it)) },
            )
        }
        composable(Routes.CHAT, arguments = listOf(navArgument("peerId") { type = NavType.StringType })) { entry ->
            val peerId = entry.arguments?.getString("peerId").orEmpty()
            val contacts: ContactsViewModel = hiltViewModel()
            val chat: ChatViewModel = hiltViewModel()
            // Only the chat that shows takes a share: the same chat may lie under it on the back stack.
            val forThisChat = { sharedWith: String -> sharedWith == peerId && entry == navController.currentBackStackEntry }
            // The title is "LetsNote" for the peer id letsnote and empty otherwise. A shared
            // contact opens its chat when a contact with that pin exists, compared ignoring case,
            // and otherwise opens add-contact with the pin as the invitation. Consuming clears
            // both the share and the report.
            ChatScreen(
                model = chat,
                callManager = hiltViewModel<GlobalCallViewModel>().callManager,
                title = if (peerId == "letsnote") "LetsNote" else "",
                onBack = { navController.popBackStack() },
                onStartCall = { video -> startCall(peerId, chat.peerDisplayName.value, video) },
                onOpenSharedContact = { pin, _ ->
                    val known = contacts.contacts.value.any { it.pin.equals(pin, ignoreCase = true) }
                    navController.navigate(if (known) Routes.chat(pin) else Routes.addContact(pin))
                },
                incomingShare = chatShare?.takeIf { forThisChat(it.first) }?.second,
                incomingDiagnosticReport = chatReport?.takeIf { forThisChat(it.first) }?.second,
                onIncomingShareConsumed = { chatShare = null; chatReport = null },
                onOpenGroup = { navController.navigate(Routes.groupChat(it)) },
            )
        }
        // A successful PIN replaces the PIN screen with home, which unlocks the deep-link effects.
        composable(Routes.PIN_ENTRY) {
            PinEntryScreen(onAuthSuccess = { navController.replace(Routes.HOME) })
        }
        // Each onboarding step replaces the one before it, so back never returns into a finished
        // step. Recovery is pushed, so back returns to registration.
        composable(Routes.REGISTRATION) {
            RegistrationScreen(
                onNext = { navController.replace(Routes.DISPLAY_PICTURE) },
                onRecover = { navController.navigate(Routes.RECOVERY) },
            )
        }
        composable(Routes.RECOVERY) {
            ExistingUserRecoveryScreen(
                onBack = { navController.popBackStack() },
                onRecovered = OpenHomeAfterRegistrationReference(navController),
                onOpenMigration = { navController.navigate(Routes.MIGRATION_IMPORT) },
            )
        }
        composable(Routes.DISPLAY_PICTURE) {
            DisplayPictureScreen(
                onNext = { navController.replace(Routes.SET_BIO) },
                onSkip = { navController.replace(Routes.SET_BIO) },
            )
        }
        composable(Routes.SET_BIO) {
            SetBioScreen(onNextClicked = { navController.replace(Routes.ELITE_CONGRATS) })
        }
        composable(Routes.ELITE_CONGRATS) {
            EliteCongratulationsScreen(onNextClicked = { navController.replace(Routes.UPGRADE_ELITE) })
        }
        composable(Routes.UPGRADE_ELITE) {
            UpgradeToEliteScreen(
                onReferralCode = { navController.navigate(Routes.REFERRAL_CODE) },
                onSkip = OpenHomeAfterRegistrationReference(navController),
            )
        }
        composable(Routes.REFERRAL_CODE, content = referralCodeScreen)
        composable(Routes.NEW_GROUP) {
            NewGroupScreen(
                onBack = { navController.popBackStack() },
                onGroupCreated = { navController.replace(Routes.groupChat(it)) },
            )
        }
        // Group calls from a group chat use the same group manager as the home screen. Shared
        // contacts resolve just as in a 1:1 chat.
        composable(Routes.GROUP_CHAT, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            val contacts: ContactsViewModel = hiltViewModel()
            GroupChatScreen(
                onBack = { navController.popBackStack() },
                onNavigateToGroupInfo = { navController.navigate(Routes.groupInfo(it)) },
                onNavigateToGroupSettings = { navController.navigate(Routes.groupSettings(it)) },
                onAddMembers = { navController.navigate(Routes.addMembers(it)) },
                callManager = hiltViewModel<GlobalCallViewModel>().callManager,
                onGroupCall = GroupCallStartReference49(groupCalls.manager),
                onOpenSharedContact = { pin, _ ->
                    val known = contacts.contacts.value.any { it.pin.equals(pin, ignoreCase = true) }
                    navController.navigate(if (known) Routes.chat(pin) else Routes.addContact(pin))
                },
            )
        }
        composable(Routes.GROUP_FADE, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) { entry ->
            val groupId = entry.arguments?.getString("groupId").orEmpty()
            val info: GroupInfoViewModel = hiltViewModel()
            // remember keeps one SecurePreferences for this entry's composition.
            val prefs = remember { SecurePreferences(navController.context) }
            // The stored hours become milliseconds, for example 24 becomes 86 400 000. Zero or a
            // negative result becomes null.
            FadeMessagesScreen(
                initialDuration = (prefs.getFadeDurationHours(groupId) * 3_600_000f).toLong().takeIf { it > 0 },
                onBack = { navController.popBackStack() },
                onActivate = SetFadeReference(info),
            )
        }
        composable(Routes.GROUP_INFO, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            // Exiting pops back to home, dropping the info screen and the group chat below it.
            GroupInfoScreen(
                onBack = { navController.popBackStack() },
                onGroupSettings = { navController.navigate(Routes.groupSettings(it)) },
                onAddMembers = { navController.navigate(Routes.addMembers(it)) },
                onFadeMessages = { navController.navigate(Routes.groupFade(it)) },
                onExit = { navController.popBackStack(Routes.HOME, inclusive = false) },
            )
        }
        composable(Routes.GROUP_SETTINGS, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            GroupSettingsScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.ADD_MEMBERS, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            AddMembersScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.NEW_BROADCAST) {
            NewBroadcastScreen(
                onBack = { navController.popBackStack() },
                onBroadcastCreated = { navController.replace(Routes.broadcast(it)) },
            )
        }
        composable(Routes.BROADCAST, arguments = listOf(navArgument("broadcastId") { type = NavType.StringType })) {
            BroadcastChatScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.COMMUNITIES) {
            CommunitiesScreen(
                onBack = { navController.popBackStack() },
                onOpenCommunity = { navController.navigate(Routes.community(it)) },
            )
        }
        composable(Routes.COMMUNITY, arguments = listOf(navArgument("communityId") { type = NavType.StringType })) {
            CommunityDetailScreen(
                onBack = { navController.popBackStack() },
                onOpenGroup = { navController.navigate(Routes.groupChat(it)) },
            )
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onMyQrCode = { navController.navigate(Routes.contactQr(scan = false)) },
                onLanguage = { navController.navigate(Routes.APP_LANGUAGES) },
                onDataMigration = { navController.navigate(Routes.DATA_MIGRATION) },
                onDeleteAccount = { navController.navigate(Routes.DELETE_ACCOUNT) },
                onDiagnostics = { navController.navigate(Routes.DIAGNOSTICS) },
                onPlaceholder = { navController.navigate(Routes.placeholder(it)) },
            )
        }
        composable(Routes.APP_LANGUAGES) {
            AppLanguagesScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.DATA_MIGRATION) {
            DataMigrationScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.DELETE_ACCOUNT) {
            // The settings' own view model, from the settings entry below this one.
            val settingsEntry = remember(it) { navController.getBackStackEntry(Routes.SETTINGS) }
            // getBackStackEntry throws when settings is not on the stack. In this graph, delete
            // account is reached only from the settings screen.
            DeleteAccountSettingsScreen(settings = hiltViewModel(settingsEntry), onBack = { navController.popBackStack() })
        }
        composable(Routes.DIAGNOSTICS) {
            // The report goes into reportToShare, which shows the recipient picker above the
            // graph.
            DiagnosticsSettings(onBack = { navController.popBackStack() }, onShareInChat = { reportToShare = it })
        }
        composable(Routes.MIGRATION_IMPORT) {
            MigrationImportScreen(
                onBack = { navController.popBackStack() },
                onImported = OpenHomeAfterRegistrationReference(navController),
            )
        }
        // The title is declared as a string argument and shown as received, or empty when missing.
        composable(Routes.PLACEHOLDER, arguments = listOf(navArgument("title") { type = NavType.StringType })) { entry ->
            PlaceholderScreen(entry.arguments?.getString("title").orEmpty(), onBack = { navController.popBackStack() })
        }
    }
    // Composed outside the NavHost, so calls and their dialogs stay visible whatever route is
    // current.
    CallOverlays(calls, groupCalls, callAccess)
}
