/*
 * Renders the calls tab: filter chips that switch between all and missed calls, a favourites list
 * with call buttons, the call log, and a floating button that opens a searchable contact picker in
 * a bottom sheet. Data comes from CallsViewModel through lifecycle-aware collection, and the
 * missed filter is stored there. The only local UI state is whether the picker is open and the
 * picker's search text. Calls started from a contact fall back to the contact's PIN when userId or
 * displayName is blank. Every call is handed to the caller's callbacks rather than started here.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.ui.screens.calls.CallLogDisplayItem
import com.zenrovex.letstalkh.ui.screens.calls.CallsViewModel
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

@Composable
fun CallsTab(
    onNavigateToCallDetail: (String) -> Unit,
    onStartVoiceCall: (String, String) -> Unit,
    onStartVideoCall: (String, String) -> Unit,
    onStartGroupCall: (String, Boolean) -> Unit,
    viewModel: CallsViewModel = hiltViewModel(),
) {
    // Each flow is collected only while the lifecycle is at least STARTED, so the list stops
    // updating when the screen is in the background.
    val callLogs by viewModel.callLogs.collectAsStateWithLifecycle()
    val favourites by viewModel.favouriteContacts.collectAsStateWithLifecycle()
    val missedOnly by viewModel.missedOnly.collectAsStateWithLifecycle()
    val totalMissed by viewModel.totalMissedCount.collectAsStateWithLifecycle()
    // rememberSaveable keeps the picker open across configuration changes such as rotation.
    var showContactPicker by rememberSaveable { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize().background(AppColors.surface)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 104.dp),
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The two chips are mutually exclusive views of the same missedOnly flag, and
                    // each click writes the flag through the view model.
                    FilterChip(
                        selected = !missedOnly,
                        onClick = { viewModel.setMissedOnly(false) },
                        label = { Text("All") },
                    )
                    FilterChip(
                        selected = missedOnly,
                        onClick = { viewModel.setMissedOnly(true) },
                        label = { Text("Missed ($totalMissed)") },
                    )
                }
            }
            // Favourites appear only in the All view. Selecting Missed hides the header and all
            // favourite rows.
            if (!missedOnly && favourites.isNotEmpty()) {
                item(content = callsTabFavouritesHeader)
                // Favourite keys get a "fav_" prefix and log keys a "log_" prefix, so a PIN equal
                // to a peerId cannot collide. LazyColumn rejects duplicate keys, so PINs must be
                // unique within favourites.
                items(favourites, key = { "fav_${it.pin}" }) { contact ->
                    CallContactRow(
                        contact = contact,
                        onVoiceCall = { onStartVoiceCall(contact.userId.ifBlank { contact.pin }, contact.displayName.ifBlank { contact.pin }) },
                        onVideoCall = { onStartVideoCall(contact.userId.ifBlank { contact.pin }, contact.displayName.ifBlank { contact.pin }) },
                    )
                }
            }
            item(content = callLogsHeader)
            // The empty message depends on the filter. With Missed selected it says there are no
            // missed calls; otherwise it explains that calls will appear here.
            if (callLogs.isEmpty()) {
                item {
                    Text(
                        text = if (missedOnly) "No missed calls." else "Your voice and video calls will appear here.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
                        color = AppColors.muted,
                    )
                }
            }
            // Keyed by peerId, so each peer must appear at most once in callLogs. The count field
            // on each item shows how many calls a row stands for.
            items(callLogs, key = { "log_${it.peerId}" }) { log ->
                CallLogRow(
                    log = log,
                    onClick = { onNavigateToCallDetail(log.peerId) },
                    onActionCall = {
                        if (log.isGroup) onStartGroupCall(log.peerId, log.isVideo)
                        else if (log.isVideo) onStartVideoCall(log.peerId, log.displayName)
                        else onStartVoiceCall(log.peerId, log.displayName)
                    },
                )
            }
        }
        FloatingActionButton(
            onClick = { showContactPicker = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp).size(60.dp),
            shape = CircleShape,
            containerColor = LetsTalkhPrimary,
            content = newCallIcon,
        )
    }

    // The picker is only composed while open, so callContacts is collected only then.
    if (showContactPicker) {
        // With initialValue empty, the sheet first shows the "Add a LetsTalkh contact" message
        // until the flow's first value arrives.
        val contacts by viewModel.callContacts.collectAsStateWithLifecycle(initialValue = emptyList())
        CallContactPicker(
            contacts = contacts,
            onDismiss = { showContactPicker = false },
            onCall = { contact, video ->
                showContactPicker = false
                val peerId = contact.userId.ifBlank { contact.pin }
                val name = contact.displayName.ifBlank { contact.pin }
                if (video) onStartVideoCall(peerId, name) else onStartVoiceCall(peerId, name)
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CallContactPicker(
    contacts: List<ContactEntity>,
    onDismiss: () -> Unit,
    onCall: (ContactEntity, Boolean) -> Unit,
) {
    // An empty or whitespace-only query trims to "". Every string contains "", so the whole
    // contact list is shown.
    var query by rememberSaveable { mutableStateOf("") }
    // Matches the trimmed query against display name or PIN, ignoring case
    val filtered = remember(contacts, query) {
        val trimmed = query.trim()
        contacts.filter {
            it.displayName.contains(trimmed, ignoreCase = true) || it.pin.contains(trimmed, ignoreCase = true)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Limits the sheet content to 80% of the available height, so the list scrolls inside that
        // area.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.8f)) {
            Text(
                "New call",
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                label = { Text("Search") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
            )
            if (filtered.isEmpty()) {
                // Tells apart having no contacts at all from having contacts that none match the
                // query.
                Text(
                    text = if (contacts.isEmpty()) "Add a LetsTalkh contact to start a call." else "No matching contacts.",
                    modifier = Modifier.padding(16.dp),
                    color = AppColors.muted,
                )
            } else {
                LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                    // Keyed by PIN, so PINs must be unique in the contact list.
                    items(filtered, key = { it.pin }) { contact ->
                        CallContactRow(
                            contact = contact,
                            onVoiceCall = { onCall(contact, false) },
                            onVideoCall = { onCall(contact, true) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Used both for favourites and for picker entries. The caller decides what the voice and video
 * buttons do.
 */
@Composable
internal fun CallContactRow(
    contact: ContactEntity,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
) {
    // If both displayName and pin are blank, name is empty and the avatar letter below is empty
    // too.
    val name = contact.displayName.ifBlank { contact.pin }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(AppColors.soft),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the profile picture, cropped to the circle, when a URL is present. Otherwise
            // it shows the uppercased first letter of the name.
            if (contact.profilePicUrl.isNotBlank()) {
                AsyncImage(model = contact.profilePicUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else Text(name.take(1).uppercase(), color = AppColors.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the name all width left after the avatar and buttons, and it is cut
        // with an ellipsis on one line.
        Text(name, modifier = Modifier.weight(1f), color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            IconButton(onClick = onVideoCall) { Icon(Icons.Default.Videocam, contentDescription = "Video call $name", modifier = Modifier.size(24.dp), tint = AppColors.text) }
            IconButton(onClick = onVoiceCall) { Icon(Icons.Default.Phone, contentDescription = "Voice call $name", modifier = Modifier.size(22.dp), tint = AppColors.text) }
        }
    }
}

@Composable
internal fun CallLogRow(
    log: CallLogDisplayItem,
    onClick: () -> Unit,
    onActionCall: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(AppColors.soft),
            contentAlignment = Alignment.Center,
        ) {
            // Same avatar rule as CallContactRow, but here a null URL also falls back to the
            // initial.
            if (!log.profilePicUrl.isNullOrBlank()) {
                AsyncImage(model = log.profilePicUrl, contentDescription = log.displayName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else Text(log.displayName.take(1).uppercase(), color = AppColors.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A grouped entry shows its count, for example count 3 gives "Name (3)". A single call
            // shows the bare name.
            val label = if (log.count > 1) "${log.displayName} (${log.count})" else log.displayName
            Text(label, color = if (log.isMissed) Color(0xFFC62828) else AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Missed takes priority over direction. Otherwise INCOMING shows the received
                // arrow and any other direction shows the outgoing arrow.
                val icon = if (log.isMissed) Icons.AutoMirrored.Filled.CallMissed else if (log.direction == CallDirection.INCOMING) Icons.AutoMirrored.Filled.CallReceived else Icons.AutoMirrored.Filled.CallMade
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (log.isMissed) Color(0xFFC62828) else AppColors.muted)
                Spacer(modifier = Modifier.width(6.dp))
                Text(log.statusText, color = AppColors.muted, fontSize = 13.sp)
            }
            Text(log.formattedTime, color = AppColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        // The icon and its description follow isVideo, the same flag CallsTab uses to choose
        // between a video and a voice call.
        IconButton(onClick = onActionCall, modifier = Modifier.size(36.dp)) {
            Icon(if (log.isVideo) Icons.Default.Videocam else Icons.Default.Phone, contentDescription = if (log.isVideo) "Video call ${log.displayName}" else "Voice call ${log.displayName}", modifier = Modifier.size(22.dp), tint = AppColors.text)
        }
    }
}
