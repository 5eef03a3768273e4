/*
 * Shows an icon button that opens a fixed-width dropdown of ten chat actions, each bound to a
 * callback from the caller. The open or closed flag is held in local remembered state: the button
 * sets it, and a dismissal or any item click clears it. Labels and callbacks are paired in a
 * single list, so list order is the on-screen order. Only the first entry can show a badge, and
 * only when pending requests exist.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.components.ChatFlowFont
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors

import kotlin.ranges.coerceAtLeast

@Composable
fun HomeChatOverflowMenu(
    hasPendingRequests: Boolean,
    onRequests: () -> Unit,
    onNewContact: () -> Unit,
    onNewGroup: () -> Unit,
    onNewBroadcast: () -> Unit,
    onCommunities: () -> Unit,
    onFutureMessage: () -> Unit,
    onLinkDevices: () -> Unit,
    onStarredMessages: () -> Unit,
    onTrashChats: () -> Unit,
    onSettings: () -> Unit,
) {
    // Remembered state survives recomposition but returns to closed if this composable leaves the
    // composition, and callers have no way to open or close the menu themselves.
    var expanded by remember { mutableStateOf(false) }
    // Only fontScale is used from density: a scale of 1.3 gives 44 × 1.3 = 57.2dp rows, while 0.85
    // is raised to 1 and keeps rows at 44dp.
    val density = LocalDensity.current
    // Items grow with larger font scales but never shrink below 44dp
    val itemHeight = 44.dp * density.fontScale.coerceAtLeast(1f)
    // The badge check below tests index 0, so moving "Request Updates" elsewhere in this list
    // moves the badge to whatever entry is first.
    val items = listOf(
        "Request Updates" to onRequests,
        "New Contact" to onNewContact,
        "New Group" to onNewGroup,
        "New Broadcast" to onNewBroadcast,
        "Communities" to onCommunities,
        "Future Message" to onFutureMessage,
        "LetsLink Devices" to onLinkDevices,
        "Starred Messages" to onStarredMessages,
        "Trash Chats" to onTrashChats,
        "Settings" to onSettings,
    )

    // DropdownMenu positions its popup relative to this Box, so the menu opens where the button
    // is.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) {
            chatOverflowMenuIcon()
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.width(180.dp),
            shape = RoundedCornerShape(10.dp),
            containerColor = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
        ) {
            // Each click clears expanded before running the action, so the menu closes even when
            // the action navigates away.
            items.forEachIndexed { index, (title, action) ->
                DropdownMenuItem(
                    modifier = Modifier.height(itemHeight),
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                title,
                                color = AppColors.text,
                                fontSize = 14.sp,
                                fontFamily = ChatFlowFont,
                                letterSpacing = 0.sp,
                            )
                            if (index == 0 && hasPendingRequests) {
                                Spacer(Modifier.width(8.dp))
                                // A Badge with no content is drawn as a small dot after the label.
                                Badge(containerColor = ChatFlowPrimary)
                            }
                        }
                    },
                    onClick = {
                        expanded = false
                        action()
                    },
                )
            }
        }
    }
}
