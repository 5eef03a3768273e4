/*
 * Builds the app's home: a top bar that switches between a selection toolbar, a search field and
 * the normal title with menus, a three-tab row, and a pager with the chat list, statuses and
 * calls. HomeScreen collects flows from HomeViewModel, StatusViewModel and CallsViewModel. It
 * derives the visible chat lists from the conversations plus flags read from SecurePreferences,
 * and works them out again whenever the preferences version changes. Selection, search and the
 * archived view are screen-local state, and the back handler undoes them one level at a time.
 * ChatsTab draws the derived lists, CallsMenu holds the call-log clearing dialog, and hide or
 * unhide requests open HideChatSheet.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.HideChatSheet
import com.zenrovex.letstalkh.ui.components.ProfilePhoto
import com.zenrovex.letstalkh.ui.components.rememberProfilePhoto
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel
import com.zenrovex.letstalkh.ui.screens.status.StatusTab
import com.zenrovex.letstalkh.ui.screens.status.StatusViewModel
import com.zenrovex.letstalkh.ui.theme.AppColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Pager page indices; the tab title list below is walked with forEachIndexed and compared to
 * these, so the title order must match these values.
 */
private const val CHATS_PAGE = 0
private const val STATUS_PAGE = 1
private const val CALLS_PAGE = 2

/** The thread key of the notes the user keeps for themselves. */
private const val LETS_NOTE_ID = "letsnote"

/**
 * The app's home: the Chats, Status and Calls tabs under one top bar. The chat list has search,
 * an archived view and a selection mode (SelectedChatToolbar); the menus lead to the rest of the
 * app through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNavigateToChat: (String) -> Unit,
    onNavigateToGroupChat: (String) -> Unit,
    onNavigateToBroadcastChat: (String) -> Unit,
    onNavigateToContactInfo: (String) -> Unit,
    onRequests: () -> Unit,
    onNewContact: () -> Unit,
    onCommunities: () -> Unit,
    onFutureMessage: () -> Unit,
    onLinkDevices: () -> Unit,
    onStarredMessages: () -> Unit,
    onTrashChats: () -> Unit,
    onSettings: () -> Unit,
    onOpenStatusCapture: () -> Unit,
    onOpenTextStatus: () -> Unit,
    onOpenAudioStatus: () -> Unit,
    onOpenStatusViewer: (String) -> Unit,
    onNavigateToCallDetail: (String) -> Unit,
    onStartVoiceCall: (String, String) -> Unit,
    onStartVideoCall: (String, String) -> Unit,
    onStartGroupCall: (String, Boolean) -> Unit,
    onClearCallLog: () -> Unit,
    onNewGroup: () -> Unit = {},
    onNewBroadcast: () -> Unit = {},
    viewModel: HomeViewModel = hiltViewModel(),
) {
    // Chat flags are read straight from this object during composition rather than from a flow of
    // values, which is why each derived list below also keys its remember on prefsVersion.
    val prefs = viewModel.securePreferences
    val conversations by viewModel.conversations.collectAsStateWithLifecycle()
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    // Nullable; when it is null, the notes row leaves out its time.
    val letsNoteTimestamp by viewModel.letsNoteTimestamp.collectAsStateWithLifecycle()
    val hasPendingRequests by viewModel.hasPendingRequests.collectAsStateWithLifecycle()
    // Drives the pull-to-refresh indicator in ChatsTab.
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    // Same owner as the tabs' own hiltViewModel() calls, so these are the tabs' instances.
    val statusViewModel: StatusViewModel = hiltViewModel()
    val callsViewModel: CallsViewModel = hiltViewModel()
    val statusGroups by statusViewModel.recentStatusGroups.collectAsStateWithLifecycle()
    // Feeds the number badge on the Calls tab, which only shows while the count is above zero.
    val unreadMissedCalls by callsViewModel.unreadMissedCount.collectAsStateWithLifecycle()
    // Pinned, muted, archived, hidden and the rest live in preferences; every change bumps this,
    // so the lists below are worked out again.
    val prefsVersion by remember(prefs) { prefs.observeChatPreferences() }.collectAsState(initial = 0L)
    val profilePhoto = rememberProfilePhoto(prefs)

    // The page count is fixed at 3, one page for each of CHATS_PAGE, STATUS_PAGE and CALLS_PAGE.
    val pagerState = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()
    // Plain remember, unlike search and archive state, so the selection is lost on configuration
    // change while the query and the archived view survive.
    var selectedChatIds by remember { mutableStateOf(emptySet<String>()) }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var showArchived by rememberSaveable { mutableStateOf(false) }
    // The chats waiting for the hide sheet, and the hidden chat waiting for the unhide sheet.
    var hideRequest by remember { mutableStateOf<List<ConversationItem>?>(null) }
    var unhideRequest by remember { mutableStateOf<ConversationItem?>(null) }

    // Contact requests are watched while the screen is resumed; the watch feeds the badge on
    // "Request Updates".
    LifecycleResumeEffect(viewModel) {
        // The block has to end with a LifecycleResumeEffectResult; HomeScreenPauseCancel builds it
        // from the effect scope and this watch, and a new watch is opened on each resume.
        val requests = viewModel.observeContactRequests()
        HomeScreenPauseCancel(this, requests)
    }
    // Showing the Calls tab marks its missed calls read.
    LifecycleResumeEffect(pagerState.currentPage) {
        // Keyed on the current page, so the effect reruns on every page change as well as on each
        // resume; coming back to the app while on Calls marks the missed calls read again.
        if (pagerState.currentPage == CALLS_PAGE) callsViewModel.markMissedRead()
        HomeScreenPauseNoop(this)
    }
    // Selection belongs to the chat list, so it ends when another tab is shown.
    LaunchedEffect(pagerState.currentPage) {
        // Keeps the selection toolbar from staying up over the Status or Calls tab.
        if (pagerState.currentPage != CHATS_PAGE) selectedChatIds = emptySet()
    }

    // Trashed and hidden chats stay off the list; pinned chats go first, the rest keep the
    // newest-first order of the view model.
    val liveChats = remember(conversations, prefsVersion) {
        // A chat is dropped if it is hidden under either its peerId or its peerPin.
        // sortedByDescending on a Boolean puts true first and is stable, so [A, B(pinned), C]
        // becomes [B, A, C].
        conversations
            .filter { !prefs.isChatTrashed(it.peerId) && !prefs.isChatHidden(it.peerId) && !prefs.isChatHidden(it.peerPin) }
            .sortedByDescending { prefs.isChatPinned(it.peerId) }
    }
    // Taken from liveChats, so trashed or hidden chats never count toward the Archived row.
    val archivedChats = remember(liveChats, prefsVersion) { liveChats.filter { prefs.isChatArchived(it.peerId) } }
    // Trimming makes a query of only spaces count as no search; for example "  " leaves the normal
    // list.
    val trimmedQuery = query.trim()
    // A search looks through every live chat, archived or not.
    val shownChats = remember(liveChats, archivedChats, trimmedQuery, showArchived) {
        // Branch order matters: a non-empty query wins over the archived view, so typing inside
        // Archived still searches all live chats. With neither, archived chats are removed from
        // the main list.
        when {
            trimmedQuery.isNotEmpty() -> liveChats.filter {
                it.displayName.contains(trimmedQuery, ignoreCase = true) ||
                    it.peerPin.contains(trimmedQuery, ignoreCase = true) ||
                    it.lastMessage.contains(trimmedQuery, ignoreCase = true)
            }
            showArchived -> archivedChats
            else -> liveChats - archivedChats.toSet()
        }
    }
    // Favourites are picked from the chats already shown, so they follow search and the archived
    // view; otherChats is the remainder, so no chat appears in both sections.
    val favouriteChats = remember(shownChats, prefsVersion) { shownChats.filter { prefs.isFavourite(it.peerId) } }
    val otherChats = remember(shownChats, favouriteChats) { shownChats - favouriteChats.toSet() }
    // A hidden chat shows up only when its exact PIN is searched, and only to be unhidden.
    val hiddenMatches = remember(conversations, trimmedQuery, prefsVersion) {
        // Unlike the search above, this scans all conversations, because hidden ones are not in
        // liveChats, and it compares whole keys with equals rather than contains; a hidden chat
        // with PIN "AB12" matches "ab12" but not "AB1".
        if (trimmedQuery.isEmpty()) emptyList() else conversations.filter {
            (prefs.isChatHidden(it.peerId) || prefs.isChatHidden(it.peerPin)) &&
                (it.peerPin.equals(trimmedQuery, ignoreCase = true) || it.peerId.equals(trimmedQuery, ignoreCase = true))
        }
    }
    // Built from liveChats rather than shownChats, so selected chats keep their entries when a
    // search change takes them off screen, and ids that have left liveChats drop out.
    val selectedChats = liveChats.filter { it.peerId in selectedChatIds }

    // Statuses are kept by their owner's user id, chats by PIN: the contacts join the two.
    val unseenStatuses = remember(statusGroups, contacts) {
        // Collects owners with at least one unseen status. A contact counts if either its userId
        // or its pin is such an owner, and the map is keyed by the contact's pin, which
        // chatsTabStatusAction looks up by a chat's peerId.
        val unseenOwners = statusGroups.filter { !it.allSeen }.map { it.userId }.toSet()
        contacts.filter { it.userId in unseenOwners || it.pin in unseenOwners }.associate { it.pin to true }
    }
    // Tries the chat's peerId and the matching contact's non-blank userId as owner ids; the first
    // status group owned by either opens the viewer, and if none is found the tap does nothing.
    val onViewStatuses: (ConversationItem) -> Unit = { conv ->
        val contact = contacts.firstOrNull { it.pin == conv.peerId }
        val owners = setOfNotNull(conv.peerId, contact?.userId?.takeIf { it.isNotBlank() })
        statusGroups.firstOrNull { it.userId in owners }?.let { onOpenStatusViewer(it.userId) }
    }
    // Remembered against the three callbacks, so ChatsTab gets the same lambda instance while they
    // stay unchanged.
    val onOpenConversation = remember(onNavigateToBroadcastChat, onNavigateToGroupChat, onNavigateToChat) {
        HomeScreenOpenConversation(onNavigateToBroadcastChat, onNavigateToGroupChat, onNavigateToChat)
    }
    // Toggles one chat: a selected id is removed, any other is added. Removing the last id ends
    // selection mode, because the toolbar only shows while the set is non-empty.
    val onSelectChat: (String) -> Unit = { peerId ->
        selectedChatIds = if (peerId in selectedChatIds) selectedChatIds - peerId else selectedChatIds + peerId
    }

    // Back leaves the innermost state first: the selection, then the search, then the archived
    // view.
    BackHandler(enabled = selectedChatIds.isNotEmpty() || searching || showArchived) {
        // Each press undoes one level. With a selection made during a search inside Archived,
        // three presses clear the selection, then the search and its query, then the archived
        // view.
        when {
            selectedChatIds.isNotEmpty() -> selectedChatIds = emptySet()
            searching -> { searching = false; query = "" }
            else -> showArchived = false
        }
    }

    Scaffold(
        topBar = {
            Column {
                when {
                    // Selection takes priority over search, so the toolbar replaces the search
                    // field while any chat is selected and the query stays as it was. Select all
                    // takes every shown chat, favourites included, but not the hidden matches.
                    selectedChatIds.isNotEmpty() -> SelectedChatToolbar(
                        selectedChats = selectedChats,
                        preferences = prefs,
                        onBack = { selectedChatIds = emptySet() },
                        onHide = { hideRequest = selectedChats },
                        onSelectAll = { selectedChatIds = shownChats.map { it.peerId }.toSet() },
                        onOpenContact = {
                            selectedChats.singleOrNull()?.let { conv ->
                                when {
                                    // Groups are tested before broadcasts here. Anything else goes
                                    // to contact info. singleOrNull gives null for zero or several
                                    // chats, so nothing opens then, but the selection still ends.
                                    conv.isGroup -> onNavigateToGroupChat(conv.peerId)
                                    conv.isBroadcast -> onNavigateToBroadcastChat(conv.peerId)
                                    else -> onNavigateToContactInfo(conv.peerId)
                                }
                            }
                            selectedChatIds = emptySet()
                        },
                        onMarkUnread = {
                            viewModel.markUnread(selectedChatIds)
                            selectedChatIds = emptySet()
                        },
                        onDeleteWithMedia = { clearMedia -> viewModel.trashChats(selectedChatIds, clearMedia) },
                    )
                    // Closing the search also empties the query, so the list goes back to its
                    // unfiltered form.
                    searching -> TopAppBar(
                        title = {
                            TextField(
                                value = query,
                                onValueChange = { query = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = searchChatsPlaceholder,
                                singleLine = true,
                                textStyle = TextStyle(fontFamily = ChatFlowFont, fontSize = 16.sp),
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    cursorColor = Color.White,
                                    focusedIndicatorColor = Color.White,
                                    unfocusedIndicatorColor = Color.White.copy(alpha = 0.7f),
                                ),
                            )
                        },
                        actions = {
                            IconButton(onClick = { searching = false; query = "" }, content = closeSearchIcon)
                        },
                        expandedHeight = 76.dp,
                        colors = homeTopBarColors(),
                    )
                    else -> TopAppBar(
                        title = {
                            if (showArchived && pagerState.currentPage == CHATS_PAGE) {
                                // The archived title only replaces the app name on Chats;
                                // showArchived stays set on other tabs and the title returns when
                                // Chats is shown again.
                                archivedText()
                            } else {
                                Text(
                                    stringResource(R.string.app_name),
                                    fontFamily = ChatFlowFont,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 20.sp,
                                )
                            }
                        },
                        navigationIcon = {
                            if (showArchived && pagerState.currentPage == CHATS_PAGE) {
                                IconButton(onClick = { showArchived = false }, content = backToChatsIcon)
                            }
                        },
                        actions = {
                            if (pagerState.currentPage == CHATS_PAGE) {
                                // Search is only offered on Chats, but searching is not tied to a
                                // page, so an open search field stays when the pager is swiped to
                                // another tab.
                                IconButton(onClick = { searching = true }, content = searchIcon)
                            }
                            if (pagerState.currentPage == CALLS_PAGE) {
                                // On Calls this menu replaces the chat overflow menu; Chats and
                                // Status share the chat menu.
                                CallsMenu(callsViewModel, onClearCallLog = onClearCallLog, onSettings = onSettings)
                            } else {
                                HomeChatOverflowMenu(
                                    hasPendingRequests = hasPendingRequests,
                                    onRequests = onRequests,
                                    onNewContact = onNewContact,
                                    onNewGroup = onNewGroup,
                                    onNewBroadcast = onNewBroadcast,
                                    onCommunities = onCommunities,
                                    onFutureMessage = onFutureMessage,
                                    onLinkDevices = onLinkDevices,
                                    onStarredMessages = onStarredMessages,
                                    onTrashChats = onTrashChats,
                                    onSettings = onSettings,
                                )
                            }
                        },
                        expandedHeight = 76.dp,
                        colors = homeTopBarColors(),
                    )
                }
                PrimaryTabRow(
                    selectedTabIndex = pagerState.currentPage,
                    containerColor = ChatFlowPrimary,
                    contentColor = Color.White,
                ) {
                    // forEachIndexed gives each title its page index, which is compared both to
                    // currentPage and to CALLS_PAGE for the badge.
                    listOf(R.string.home_chats, R.string.home_status, R.string.home_calls).forEachIndexed { index, title ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = { scope.launch { homeScreenScrollToPage(pagerState, index) } },
                            text = {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(stringResource(title), fontFamily = ChatFlowFont, fontWeight = FontWeight.SemiBold)
                                    // The badge shows the raw count, so three unread missed calls
                                    // read "3".
                                    if (index == CALLS_PAGE && unreadMissedCalls > 0) {
                                        Badge(containerColor = Color.White, contentColor = ChatFlowPrimary) {
                                            Text("$unreadMissedCalls")
                                        }
                                    }
                                }
                            },
                            selectedContentColor = Color.White,
                            unselectedContentColor = Color.White.copy(alpha = 0.7f),
                        )
                    }
                }
            }
        },
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) { page ->
            when (page) {
                // archivedCount is forced to 0 inside the archived view or during a search, which
                // hides the Archived row in both.
                CHATS_PAGE -> ChatsTab(
                    favouriteChats = favouriteChats,
                    otherChats = otherChats,
                    hiddenChats = hiddenMatches,
                    archivedCount = if (showArchived || trimmedQuery.isNotEmpty()) 0 else archivedChats.size,
                    // The notes row shows on the main list only, unless the notes are hidden.
                    showLetsNote = !showArchived && trimmedQuery.isEmpty() && !prefs.isChatHidden(LETS_NOTE_ID),
                    letsNoteTimestamp = letsNoteTimestamp,
                    // The hint is for a new account's main list, not for an empty search.
                    showEmptyHint = !showArchived && trimmedQuery.isEmpty() && liveChats.isEmpty(),
                    profilePhoto = profilePhoto,
                    isRefreshing = isRefreshing,
                    onRefresh = viewModel::refreshSession,
                    securePreferences = prefs,
                    selectedChatIds = selectedChatIds,
                    onSelectChat = onSelectChat,
                    onOpenConversation = onOpenConversation,
                    unseenStatuses = unseenStatuses,
                    onViewStatuses = onViewStatuses,
                    onOpenArchived = { showArchived = true },
                    onOpenLetsNote = { onNavigateToChat(LETS_NOTE_ID) },
                    onUnhide = { unhideRequest = it },
                )
                STATUS_PAGE -> StatusTab(
                    viewModel = statusViewModel,
                    profilePicUri = profilePhoto,
                    onOpenCapture = onOpenStatusCapture,
                    onOpenTextCreator = onOpenTextStatus,
                    onOpenAudioCreator = onOpenAudioStatus,
                    // A group's statuses share one owner id ("MY_STATUS" for the user's own), which
                    // is what the viewer is opened with.
                    onViewStatusGroup = { statuses, _ -> statuses.firstOrNull()?.let { onOpenStatusViewer(it.userId) } },
                )
                else -> CallsTab(
                    onNavigateToCallDetail = onNavigateToCallDetail,
                    onStartVoiceCall = onStartVoiceCall,
                    onStartVideoCall = onStartVideoCall,
                    onStartGroupCall = onStartGroupCall,
                    viewModel = callsViewModel,
                )
            }
        }
    }

    // All selected ids go to the sheet, with names and PINs joined by commas, such as "Ann, Bob".
    // Dismissing only closes the sheet and keeps the selection; success clears both.
    hideRequest?.let { chats ->
        HideChatSheet(
            peerIds = chats.map { it.peerId }.toSet(),
            displayName = chats.joinToString(", ") { it.displayName },
            peerPin = chats.joinToString(", ") { it.peerPin },
            onDismiss = { hideRequest = null },
            onSuccess = {
                hideRequest = null
                selectedChatIds = emptySet()
            },
        )
    }
    // Opened through onUnhide from a hidden search match; either outcome simply clears the
    // request.
    unhideRequest?.let { chat ->
        HideChatSheet(
            peerIds = setOf(chat.peerId),
            displayName = chat.displayName,
            peerPin = chat.peerPin,
            unhide = true,
            onDismiss = { unhideRequest = null },
            onSuccess = { unhideRequest = null },
        )
    }
}

/**
 * Opens a conversation where it lives: broadcasts and groups have screens of their own, everything
 * else is a one-to-one chat. Each is opened by its thread key.
 */
internal fun openConversation(
    onNavigateToBroadcastChat: (String) -> Unit,
    onNavigateToGroupChat: (String) -> Unit,
    onNavigateToChat: (String) -> Unit,
    conversation: ConversationItem,
) {
    // Broadcast is tested before group, so a conversation flagged as both opens the broadcast
    // screen.
    when {
        conversation.isBroadcast -> onNavigateToBroadcastChat(conversation.peerId)
        conversation.isGroup -> onNavigateToGroupChat(conversation.peerId)
        else -> onNavigateToChat(conversation.peerId)
    }
}

/**
 * The tap on a chat's status ring: there is one only while no chat is selected and the chat's
 * contact has a status not yet seen.
 */
internal fun chatsTabStatusAction(
    selectedChatIds: Set<String>,
    unseenStatuses: Map<String, Any?>,
    onViewStatuses: (ConversationItem) -> Unit,
    item: ConversationItem,
): (() -> Unit)? =
    if (selectedChatIds.isEmpty() && unseenStatuses[item.peerId] == true) {
        { onViewStatuses(item) }
    } else {
        // Returning null instead of a no-op means there is no status tap at all, so while any chat
        // is selected a ring tap cannot open statuses. The lookup is by peerId and only a value
        // equal to true counts, so a missing key gives null.
        null
    }

/**
 * Shared by the search bar and the normal top bar so both use the primary colour with white
 * content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun homeTopBarColors() = TopAppBarDefaults.topAppBarColors(
    containerColor = ChatFlowPrimary,
    navigationIconContentColor = Color.White,
    titleContentColor = Color.White,
    actionIconContentColor = Color.White,
)

/** The Calls tab's menu, in place of the chat menu; Clear Call log clears all calls, the last 24 hours' or picked contacts'. */
@Composable
private fun CallsMenu(viewModel: CallsViewModel, onClearCallLog: () -> Unit, onSettings: () -> Unit) {
    // expanded controls the dropdown and choosing the clear dialog; both are local to this menu
    // and reset when it leaves composition.
    var expanded by remember { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }
    // The chosen clear option is a string held in CallsViewModel, so it persists across openings
    // of the dialog and the radio buttons read it from there.
    val option by viewModel.selectedClearOption.collectAsStateWithLifecycle()
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }, content = menuIcon)
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = AppColors.surface,
        ) {
            DropdownMenuItem(text = clearCallLogText, onClick = { expanded = false; choosing = true })
            DropdownMenuItem(text = settingsText, onClick = { expanded = false; onSettings() })
        }
    }
    // Confirm acts on the stored option: "ALL" and "LAST_24_HOURS" clear through the view model.
    // Any other value, "CLEAR_ONLY" included, calls onClearCallLog.
    if (choosing) AlertDialog(
        onDismissRequest = { choosing = false },
        title = clearCallLogText,
        text = {
            Column {
                // Tapping a row stores its value. RadioButton has a null onClick, so the whole row
                // takes the click, and a button shows as selected when the stored option equals
                // its value.
                listOf("ALL" to "All calls", "LAST_24_HOURS" to "Last 24 hours", "CLEAR_ONLY" to "Selected contacts").forEach { (value, label) ->
                    Row(Modifier.fillMaxWidth().clickable { viewModel.setSelectedClearOption(value) }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = option == value, onClick = null)
                        Text(label, Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                choosing = false
                when (option) { "ALL" -> viewModel.clearAllCalls(); "LAST_24_HOURS" -> viewModel.clearCallsWithin24Hours(); else -> onClearCallLog() }
            }) { Text("Clear") }
        },
        dismissButton = { TextButton(onClick = { choosing = false }) { Text("Cancel") } },
    )
}

/**
 * Draws the chat list as one LazyColumn in a fixed order: the Archived row, the notes row,
 * favourites between their two headers, the other chats, hidden search matches, then the empty
 * hint. Each section is optional, and the other chats may be an empty list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatsTab(
    favouriteChats: List<ConversationItem>,
    otherChats: List<ConversationItem>,
    hiddenChats: List<ConversationItem>,
    archivedCount: Int,
    showLetsNote: Boolean,
    letsNoteTimestamp: Long?,
    showEmptyHint: Boolean,
    profilePhoto: String?,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    securePreferences: SecurePreferences,
    selectedChatIds: Set<String>,
    onSelectChat: (String) -> Unit,
    onOpenConversation: (ConversationItem) -> Unit,
    unseenStatuses: Map<String, Boolean>,
    onViewStatuses: (ConversationItem) -> Unit,
    onOpenArchived: () -> Unit,
    onOpenLetsNote: () -> Unit,
    onUnhide: (ConversationItem) -> Unit,
) {
    // Row builders are made once for each list and called by index from the items blocks below;
    // favourites and the other chats get the same selection, status and open callbacks.
    val favouriteItem = ChatsTabConversationItem(
        favouriteChats, securePreferences, selectedChatIds, onSelectChat, onOpenConversation, unseenStatuses, onViewStatuses,
    )
    val otherItem = ChatsTabItemContent(
        otherChats, securePreferences, selectedChatIds, onSelectChat, onOpenConversation, unseenStatuses, onViewStatuses,
    )
    val hiddenItem = ChatsTabHiddenItem(hiddenChats, onUnhide)

    // Pulling down runs the session refresh (requests and groups).
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize().background(AppColors.surface),
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Fixed string keys for the special rows, kept apart from the chat rows, which are
            // keyed by peerId.
            if (archivedCount > 0) {
                item(key = "home_archived") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenArchived)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(58.dp), contentAlignment = Alignment.Center) {
                            CompositionLocalProvider(LocalContentColor provides AppColors.muted, content = archiveIcon)
                        }
                        Spacer(Modifier.width(12.dp))
                        Box(Modifier.weight(1f)) {
                            ProvideTextStyle(
                                TextStyle(color = AppColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = ChatFlowFont),
                                content = archivedText,
                            )
                        }
                        // The count at the end of the row; four archived chats show "4".
                        Text("$archivedCount", color = AppColors.muted, fontSize = 12.sp, fontFamily = ChatFlowFont)
                    }
                }
            }
            if (showLetsNote) {
                item(key = "home_letsnote") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenLetsNote)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(58.dp), contentAlignment = Alignment.Center) {
                            // The user's own profile photo is shown, since the notes thread is
                            // with oneself.
                            ProfilePhoto(profilePhoto, "My profile photo", Modifier.size(52.dp).clip(CircleShape))
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "LetsNote (You)",
                                color = AppColors.text,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = ChatFlowFont,
                            )
                            notesSubtitle()
                        }
                        // Shows only the time in a 12-hour pattern with the device locale, so a
                        // timestamp at 14:05 local time prints as 2:05 PM; the date is not shown.
                        letsNoteTimestamp?.let { ts ->
                            Text(
                                SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(ts)),
                                color = AppColors.muted,
                                fontSize = 11.sp,
                                fontFamily = ChatFlowFont,
                            )
                        }
                    }
                }
            }
            // Both headers appear only when there is at least one favourite; with none, the other
            // chats are listed without headers.
            if (favouriteChats.isNotEmpty()) {
                item(key = "home_favourites", content = favouritesHeader)
                items(
                    count = favouriteChats.size,
                    key = ChatsTabKeyAt({ (it as ConversationItem).peerId }, favouriteChats),
                    contentType = ChatsTabTypeAt(ChatsTabNullLambdaA, favouriteChats),
                ) { index ->
                    with(favouriteItem) { invoke(index) }
                }
                item(key = "home_all_messages", content = allMessagesHeader)
            }
            // Keyed by peerId. Favourites and other chats cannot clash because otherChats is
            // shownChats minus the favourites.
            items(
                count = otherChats.size,
                key = ChatsTabKeyAtAlt({ (it as ConversationItem).peerId }, otherChats),
                contentType = ChatsTabItemContentType(ChatsTabNullLambdaB, otherChats),
            ) { index ->
                otherItem(this, index)
            }
            // Hidden rows are keyed apart from the live rows above.
            items(
                count = hiddenChats.size,
                key = LazyItemKeyAt({ "hidden_${it.peerId}" }, hiddenChats),
                contentType = ChatsTabTypeAtAlt(ChatsTabNullLambdaA, hiddenChats),
            ) { index ->
                with(hiddenItem) { invoke(index) }
            }
            // Placed after all rows and shown only on the main list when liveChats is empty, so
            // the hint never sits under real chats.
            if (showEmptyHint) {
                item(key = "home_empty") {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(R.string.no_conversations_title),
                            color = AppColors.text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = ChatFlowFont,
                        )
                        Text(
                            stringResource(R.string.no_conversations_desc),
                            color = AppColors.muted,
                            fontSize = 13.sp,
                            fontFamily = ChatFlowFont,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
    }
}
