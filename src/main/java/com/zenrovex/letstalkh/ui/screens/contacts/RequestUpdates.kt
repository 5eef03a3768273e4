/*
 * Lists the user's received and sent contact requests from RequestUpdatesViewModel's flows, one
 * tab at a time. A trimmed search query filters both lists through matching before they reach the
 * LazyColumn. The view model's isLoading drives the pull-to-refresh indicator and holds back the
 * empty text. Pulling down, or resuming the screen after its first showing, calls fetchRequests
 * again. Both kinds of row are drawn by RequestRow, differing only in the fallback PIN and whether
 * the row can be tapped; requestStatusLabel turns a stored status into its label here and on the
 * detail screen.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenrovex.letstalkh.data.contacts.ContactRequestEntity
import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * These are tab indices, and they follow the order of the titles in the tab row, so Received is
 * index 0.
 */
private const val RECEIVED_TAB = 0
private const val SENT_TAB = 1

/**
 * The contact requests the user received and sent, under two tabs, with search and pull to
 * refresh. Each shows where it stands: pending, accepted or declined. Tapping a received request
 * opens its details ([onOpenRequest] gets the request id); sent requests are for reading only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RequestUpdatesScreen(
    onBack: () -> Unit,
    onOpenRequest: (Int) -> Unit,
    viewModel: RequestUpdatesViewModel = hiltViewModel(),
) {
    // Collected with the lifecycle, so the screen stops observing these flows while it is below
    // the started state.
    val receivedRequests by viewModel.receivedRequests.collectAsStateWithLifecycle()
    val sentRequests by viewModel.sentRequests.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    // The tab, search mode and query are saveable, so they come back after rotation or process
    // recreation.
    var selectedTab by rememberSaveable { mutableIntStateOf(RECEIVED_TAB) }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // The view model fetched when it was made; coming back later (from a request's details)
    // fetches again, so an answered request shows its new status.
    var shownBefore by rememberSaveable { mutableStateOf(false) }

    // Keyed on the view model, this block runs on every resume, and the first run only marks the
    // screen as shown. Nothing needs undoing on pause, so onPauseOrDispose is empty.
    LifecycleResumeEffect(viewModel) {
        if (shownBefore) viewModel.fetchRequests() else shownBefore = true
        onPauseOrDispose { }
    }

    // Trimming makes "  ana " search for "ana". A whitespace-only query counts as no search at
    // all, so the full lists and the plain empty text show.
    val trimmedQuery = query.trim()
    // Filtering reruns only when the list or the trimmed query changes, not on every
    // recomposition.
    val shownReceived = remember(receivedRequests, trimmedQuery) { receivedRequests.matching(trimmedQuery) }
    val shownSent = remember(sentRequests, trimmedQuery) { sentRequests.matching(trimmedQuery) }
    // These are built from the same filtered lists that give items its count and keys, and rebuilt
    // when those lists change. That way an index refers to the same request in the count, the key
    // and the content.
    val receivedItem = remember(shownReceived, onOpenRequest) { ReceivedRequestsItemContent(shownReceived, onOpenRequest) }
    val sentItem = remember(shownSent) { SentRequestsItemContent(shownSent) }
    // Leaving search also clears the query, so the lists go back to showing every request.
    val closeSearch = {
        searching = false
        query = ""
    }

    // Back closes the search only while searching; otherwise the system back goes to the usual
    // navigation.
    BackHandler(enabled = searching, onBack = closeSearch)

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        if (searching) {
                            // Each edit goes straight into query, which refilters both lists
                            // through the remembered matching above.
                            TopBarSearchField(query, { query = it }, `ComposableSingletons$RequestUpdatesScreenKt`.searchRequestsPlaceholder)
                        } else {
                            Text("Request Updates", fontFamily = ChatFlowFont, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        }
                    },
                    navigationIcon = {
                        // While searching, back closes the search first.
                        IconButton(
                            onClick = if (searching) closeSearch else onBack,
                            content = `ComposableSingletons$RequestUpdatesScreenKt`.backIcon,
                        )
                    },
                    actions = {
                        if (!searching) {
                            // The search action is hidden while the search field is open.
                            IconButton(
                                onClick = { searching = true },
                                content = `ComposableSingletons$RequestUpdatesScreenKt`.searchIcon,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = ChatFlowPrimary,
                        navigationIconContentColor = Color.White,
                        titleContentColor = Color.White,
                        actionIconContentColor = Color.White,
                    ),
                )
                PrimaryTabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = ChatFlowPrimary,
                    contentColor = Color.White,
                    divider = `ComposableSingletons$RequestUpdatesScreenKt`.noDivider,
                ) {
                    // The index is stored as the selected tab, so these titles must stay in the
                    // order of RECEIVED_TAB and SENT_TAB.
                    listOf("Received", "Sent").forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = { Text(title, fontFamily = ChatFlowFont, fontWeight = FontWeight.SemiBold) },
                            selectedContentColor = Color.White,
                            unselectedContentColor = Color.White.copy(alpha = 0.7f),
                        )
                    }
                }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isLoading,
            onRefresh = viewModel::fetchRequests,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface),
        ) {
            // Items appear in this order: an error line if there is one, then the selected tab's
            // requests, then the empty text when nothing is listed.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The error line stays at the top whichever tab is open, above any requests.
                errorMessage?.let { error ->
                    item(key = "requests_error") {
                        Text(
                            error,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                            color = AppColors.accent,
                            fontFamily = ChatFlowFont,
                            fontSize = 13.sp,
                        )
                    }
                }
                // Only the selected tab's list is placed, so switching tabs swaps the items
                // without fetching again.
                if (selectedTab == RECEIVED_TAB) {
                    // The count, key and content type all read the same filtered list. The key is
                    // built from each request's id, and the default content type it wraps always
                    // returns null.
                    items(
                        count = shownReceived.size,
                        key = ReceivedRequestsKeyAt({ it.id }, shownReceived),
                        contentType = ReceivedRequestsContentTypeAt(ReceivedRequestsDefaultContentType, shownReceived),
                    ) { index ->
                        receivedItem(this, index)
                    }
                } else {
                    items(
                        count = shownSent.size,
                        key = SentRequestsKeyAt({ it.id }, shownSent),
                        contentType = SentRequestsContentTypeAt(SentRequestsDefaultContentType, shownSent),
                    ) { index ->
                        sentItem(this, index)
                    }
                }
                // Empty here means empty after filtering, so a search with no match counts as
                // empty too.
                val empty = if (selectedTab == RECEIVED_TAB) shownReceived.isEmpty() else shownSent.isEmpty()
                // The empty text is held back while loading, so a fetch in progress shows the
                // refresh indicator instead of claiming there are no requests.
                if (empty && !isLoading) {
                    item(key = "requests_empty") {
                        Text(
                            when {
                                // A search takes precedence: searching "zz" with no match on
                                // either tab reads "No requests found" rather than that tab's own
                                // text.
                                trimmedQuery.isNotEmpty() -> "No requests found"
                                selectedTab == RECEIVED_TAB -> "No requests received yet"
                                else -> "No requests sent yet"
                            },
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            color = AppColors.muted,
                            fontFamily = ChatFlowFont,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/** The requests whose name, PINs or message hold [query]; all of them for an empty query. */
private fun List<ContactRequestEntity>.matching(query: String): List<ContactRequestEntity> =
    if (query.isEmpty()) this else filter {
        // This is a case-insensitive substring match on any of the four fields; for example, "ANA"
        // matches the name "Diana". The picture URL and the status are not searched.
        it.peerDisplayName.contains(query, ignoreCase = true) ||
            it.senderPin.contains(query, ignoreCase = true) ||
            it.receiverPin.contains(query, ignoreCase = true) ||
            it.message.contains(query, ignoreCase = true)
    }

/** What a request's stored status reads as; a rejected request shows as declined. */
internal fun requestStatusLabel(status: String): String = when (status.uppercase()) {
    "ACCEPTED" -> "Accepted"
    "REJECTED" -> "Declined"
    else -> "Pending"
}

/** A request someone sent the user; tapping it opens its details. */
@Composable
internal fun ReceivedRequestItem(request: ContactRequestEntity, onClick: () -> Unit) {
    // A received request falls back to the sender's PIN, and it is the only kind of row that can
    // be tapped.
    RequestRow(request, request.senderPin, Modifier.clickable(onClick = onClick))
}

/** A request the user sent, to read only. */
@Composable
internal fun SentRequestItem(request: ContactRequestEntity) {
    // A sent request falls back to the receiver's PIN, and the empty Modifier leaves the row
    // without a click handler.
    RequestRow(request, request.receiverPin, Modifier)
}

/**
 * One request: the other person (a blank name shows their PIN), the request's message and its
 * status.
 */
@Composable
private fun RequestRow(request: ContactRequestEntity, peerPin: String, modifier: Modifier) {
    val name = request.peerDisplayName.ifBlank { peerPin }
    // The caller's modifier comes first, so a clickable covers the whole row, padding included.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatarPrimary(
            profilePicUrl = request.peerProfilePicUrl,
            displayName = name,
            initials = request.peerInitials,
            size = 48.dp,
        )
        Spacer(Modifier.width(14.dp))
        // The weight takes the width left after the avatar and the status, so long names and
        // messages get an ellipsis instead of pushing the status off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = AppColors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = ChatFlowFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank message falls back to the peer's PIN, so the second line is never empty
            // unless the PIN is empty too.
            Text(
                request.message.ifBlank { peerPin },
                color = AppColors.muted,
                fontSize = 13.sp,
                fontFamily = ChatFlowFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // This colour test ignores case, as requestStatusLabel does, so "rejected" is both
        // labelled Declined and drawn in the accent colour.
        Text(
            requestStatusLabel(request.status),
            color = if (request.status.equals("REJECTED", ignoreCase = true)) AppColors.accent else AppColors.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ChatFlowFont,
        )
    }
}
