/*
 * Renders the status tab: the user's own status row, a heading and one row per other user's status
 * group, with three round buttons stacked at the bottom end and a banner that slides in from the
 * top. Own statuses and the recent groups come from the view model's flows as Compose state, so
 * new emissions redraw the list. Taps never move data themselves; they call the navigation
 * callbacks passed in, and the only direct change is deleting own statuses through the view model
 * after a confirm dialog. Banner text lives in a MutableState that a toast-event collector writes
 * and the banner reads.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.ui.components.ProfilePhoto
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun StatusTab(
    viewModel: StatusViewModel,
    profilePicUri: String?,
    onOpenCapture: () -> Unit,
    onOpenTextCreator: () -> Unit,
    onOpenAudioCreator: () -> Unit,
    onViewStatusGroup: (List<StatusEntity>, Boolean) -> Unit
) {
    // Both flows are read through collectAsState, so every emission recomposes the list. The
    // header gets the whole own-status list, and each recent group becomes one row.
    val myStatuses       by viewModel.myStatuses.collectAsState()
    val recentStatuses   by viewModel.recentStatusGroups.collectAsState()
    // The MutableState itself is kept, not only its value, because the collector below needs write
    // access; the delegated read on the next line only observes it.
    val toastBanner = remember { mutableStateOf<String?>(null) }
    val toastBannerMessage by toastBanner

    // Keyed on Unit, this collects toast events once for as long as StatusTab stays composed. Each
    // event shows for 3.5 s, then the banner hides.
    LaunchedEffect(Unit) {
        viewModel.toastEvent.collect(ToastBannerCollector(toastBanner))
    }

    // Box children draw in order, so the list is at the bottom, the buttons sit above it and the
    // banner is drawn over both.
    Box(Modifier.fillMaxSize().background(AppColors.surface), contentAlignment = Alignment.TopStart) {

        // Adds 120 dp of empty space after the last row, so the final rows can be scrolled up from
        // the bottom edge where the buttons are stacked.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp)) {
            item {
                StatusHeaderItem(myStatuses, onViewStatusGroup, onOpenCapture, profilePicUri, viewModel)
            }
            item {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 2.dp))
                Text(
                    "MY RECENT STATUS",
                    color = AppColors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.8.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                )
            }
            // One row per group, in the order the view model emits them.
            items(recentStatuses) { group ->
                RecentStatusItem(group, onViewStatusGroup)
            }
        }

        // ── 3 FABs stacked ────────────────────
        Column(
            Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Audio Status
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(LetsTalkhPrimary).clickable(onClick = onOpenAudioCreator),
                contentAlignment = Alignment.Center
            ) {
                Icon(painterResource(R.drawable.sendbutton), contentDescription = "Audio Status", modifier = Modifier.size(24.dp), tint = Color.White)
            }
            // Text Status
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(LetsTalkhPrimary).clickable(onClick = onOpenTextCreator),
                contentAlignment = Alignment.Center
            ) {
                Icon(painterResource(R.drawable.text), contentDescription = "Text Status", modifier = Modifier.size(22.dp), tint = Color.White)
            }
            // Camera Status
            Box(
                Modifier.size(54.dp).clip(CircleShape).background(LetsTalkhPrimary).clickable(onClick = onOpenCapture),
                contentAlignment = Alignment.Center
            ) {
                Icon(painterResource(R.drawable.camerastatus), contentDescription = "Camera Status", modifier = Modifier.size(28.dp), tint = Color.White)
            }
        }

        // ── Toast banner ────────────────────────────────────────
        AnimatedVisibility(
            visible = toastBannerMessage != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
            enter = slideInVertically { -it },
            exit  = slideOutVertically { -it }
        ) {
            Surface(Modifier.padding(horizontal = 24.dp), shape = RoundedCornerShape(20.dp),
                color = Color(0xFF263238), shadowElevation = 4.dp) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(22.dp).clip(CircleShape).background(Color(0xFF1976D2)), contentAlignment = Alignment.Center) {
                        Text("G", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(10.dp))
                    // The fallback matters during the exit animation: the message is already null
                    // while the banner is still sliding out, so it shows an empty string instead
                    // of failing.
                    Text(toastBannerMessage ?: "", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

@Composable
private fun StatusHeaderItem(
    myStatuses: List<StatusEntity>,
    onViewStatusGroup: (List<StatusEntity>, Boolean) -> Unit,
    onOpenCapture: () -> Unit,
    profilePicUri: String?,
    viewModel: StatusViewModel
) {
    // Both values come from the same list. lastStatus is its final element as given, so the avatar
    // preview and the time line both describe that entry.
    val hasStatus    = myStatuses.isNotEmpty()
    val lastStatus   = myStatuses.lastOrNull()

    Row(
        Modifier.fillMaxWidth()
            .clickable { if (hasStatus) onViewStatusGroup(myStatuses, true) else onOpenCapture() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar + "+" badge when empty
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // Avatar with a ring while a status exists
            Box(
                Modifier.size(52.dp).clip(CircleShape)
                    .border(
                        if (hasStatus) 2.5.dp else 0.dp,
                        if (hasStatus) LetsTalkhPrimary else Color.Transparent,
                        CircleShape
                    )
                    .padding(if (hasStatus) 2.dp else 0.dp)
                    .clip(CircleShape)
                    .background(AppColors.soft),
                contentAlignment = Alignment.Center
            ) {
                val previewUri = lastStatus?.mediaUri
                // A media thumbnail is shown only for the types IMAGE, VIDEO or GIF with a
                // non-null mediaUri. Any other type, or a missing URI, falls back to the profile
                // photo.
                val showMediaThumbnail = hasStatus &&
                    previewUri != null &&
                    (lastStatus?.type == "IMAGE" || lastStatus?.type == "VIDEO" || lastStatus?.type == "GIF")

                if (showMediaThumbnail) {
                    AsyncImage(
                        model = if (previewUri.startsWith("/")) File(previewUri) else previewUri,
                        contentDescription = "My Status Preview",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    ProfilePhoto(profilePicUri, "My profile photo", Modifier.fillMaxSize())
                }
            }
            if (!hasStatus) {
                // The 20 dp surface-coloured circle behind the 17 dp badge leaves a 1.5 dp outline
                // that separates the "+" from the avatar.
                Box(Modifier.align(Alignment.BottomEnd).size(20.dp).clip(CircleShape).background(AppColors.surface),
                    contentAlignment = Alignment.Center) {
                    Box(Modifier.size(17.dp).clip(CircleShape).background(LetsTalkhPrimary),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Add, contentDescription = "Add status", modifier = Modifier.size(13.dp), tint = Color.White)
                    }
                }
            }
        }

        Spacer(Modifier.width(16.dp))

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("My Status", color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            val s = if (hasStatus) {
                // The !! relies on hasStatus, which means the list has at least one element, so
                // lastStatus is non-null here.
                val ts = lastStatus!!.timestamp
                val today = java.time.LocalDate.now()
                // The epoch millis are converted to a calendar date in the device zone and
                // compared with today's date. For example, a status from last night at 21:05 gives
                // "Yesterday, 09:05 PM", and an older one gives a label like "Mar 4, 09:05 PM".
                val dayLabel = when (java.time.Instant.ofEpochMilli(ts).atZone(java.time.ZoneId.systemDefault()).toLocalDate()) {
                    today -> "Today, "
                    today.minusDays(1) -> "Yesterday, "
                    else -> java.text.SimpleDateFormat("MMM d, ", java.util.Locale.getDefault()).format(java.util.Date(ts))
                }
                dayLabel + java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault())
                    .format(java.util.Date(ts))
            } else {
                "Tap to add status update"
            }
            Text(s, color = AppColors.muted, fontSize = 13.sp)
        }

        // Overflow menu, only when a status exists
        if (hasStatus) {
            // These states are remembered inside the hasStatus branch. If all statuses disappear,
            // the branch leaves composition and both reset to false when it returns.
            var menuExpanded by remember { mutableStateOf(false) }
            var showDeleteDialog by remember { mutableStateOf(false) }

            Box {
                // The whole dropdown is shown or hidden through menuExpanded. Every item's onClick
                // sets it back to false before acting, so the menu closes on any choice.
                IconButton(onClick = { menuExpanded = true }) {
                    Text("⋮")
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false },
                    modifier = Modifier.background(AppColors.surface)
                ) {
                    DropdownMenuItem(
                        text = ComposableSingletonsStatusTab.viewStatusMenuText,
                        onClick = { menuExpanded = false; onViewStatusGroup(myStatuses, true) },
                        leadingIcon = ComposableSingletonsStatusTab.viewStatusIcon
                    )
                    DropdownMenuItem(
                        text = ComposableSingletonsStatusTab.addStatusUpdateMenuText,
                        onClick = { menuExpanded = false; onOpenCapture() },
                        leadingIcon = ComposableSingletonsStatusTab.addStatusUpdateIcon
                    )
                    DropdownMenuItem(
                        text = ComposableSingletonsStatusTab.deleteStatusMenuText,
                        onClick = { menuExpanded = false; showDeleteDialog = true },
                        leadingIcon = ComposableSingletonsStatusTab.deleteStatusIcon
                    )
                }
            }

            if (showDeleteDialog) {
                AlertDialog(
                    onDismissRequest = { showDeleteDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showDeleteDialog = false
                            myStatuses.forEach { viewModel.deleteStatus(it.id) }
                        }, content = ComposableSingletonsStatusTab.deleteButtonText)
                    },
                    dismissButton = {
                        TextButton(onClick = { showDeleteDialog = false }, content = ComposableSingletonsStatusTab.cancelButtonText)
                    },
                    shape = RoundedCornerShape(16.dp),
                    title = ComposableSingletonsStatusTab.deleteStatusUpdateTitle,
                    text  = ComposableSingletonsStatusTab.deleteStatusUpdateWarningText,
                    containerColor = AppColors.surface
                )
            }
        }
    }
}

@Composable
private fun RecentStatusItem(
    group: UserStatusGroup,
    onViewStatusGroup: (List<StatusEntity>, Boolean) -> Unit
) {
    // The click action is rebuilt only when the callback or the group changes, so recomposing with
    // the same values reuses the same onClick.
    val onClick = remember(onViewStatusGroup, group) { ViewStatusGroupAction(onViewStatusGroup, group) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The ring is in the primary colour while any status is unseen, muted once all are seen.
        Box(
            Modifier.size(52.dp).clip(CircleShape)
                .border(2.5.dp, if (group.allSeen) AppColors.muted else LetsTalkhPrimary, CircleShape)
                .padding(3.dp)
                .clip(CircleShape)
                .background(AppColors.soft),
            contentAlignment = Alignment.Center
        ) {
            ProfilePhoto(group.userAvatarUri, group.userName, Modifier.fillMaxSize())
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(group.userName, color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text(formatDisplayTime(group.latestTimestamp), color = AppColors.muted, fontSize = 13.sp)
        }
    }
}

/**
 * Uses elapsed time rather than calendar days, unlike the header. For example, at 10:00 a status
 * from 23:00 two days earlier is 35 h old and shows "Yesterday". A future timestamp gives a
 * negative diff and takes the clock-time branch.
 */
private fun formatDisplayTime(ts: Long): String {
    val diff = System.currentTimeMillis() - ts
    // 24 h is 86,400,000 ms and 48 h is 172,800,000 ms; both fit in Int, so the products do not
    // overflow.
    return if (diff < 24 * 60 * 60 * 1000) {
        // Uses the 12-hour form lowercased in the default locale, so 21:05 becomes something like
        // "09:05 pm".
        SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(ts)).lowercase(Locale.getDefault())
    } else if (diff < 48 * 60 * 60 * 1000) {
        "Yesterday"
    } else {
        // Anything 48 h old or more shows month and day only, with no year, e.g. "Mar 4".
        SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(ts))
    }
}
