package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.broadcast.BroadcastEntity
import com.zenrovex.letstalkh.ui.components.chatFlowPrimary
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

// Header of the broadcast chat screen: a back button, the broadcast avatar, the broadcast
// name and its recipients (tapping them opens the sheet), and a menu button with its dropdown.
// The dropdown items are built by dropdownContent.
@Composable
fun BroadcastHeader(
    onBackClick: () -> Unit,
    sheetVisible: MutableState<Boolean>,
    broadcastState: State<BroadcastEntity?>,
    menuVisible: MutableState<Boolean>,
    inviteVisible: MutableState<Boolean>,
    leaveVisible: MutableState<Boolean>
) {
    // The background comes before statusBarsPadding so the color also fills the status bar area,
    // and the 86dp height is measured below that inset.
    Row(
        modifier = Modifier.fillMaxWidth().background(chatFlowPrimary)
            .statusBarsPadding().height(86.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onBackClick) {
            Icon(Icons.Default.ArrowBack, null, tint = Color.White)
        }
        Box(
            Modifier.size(40.dp).background(Color.White.copy(0.15f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Campaign, null, tint = Color.White)
        }
        // weight(1f) gives this column the leftover width and pushes the menu button to the end.
        // clickable sits before padding, so the padded strip is tappable too.
        Column(
            Modifier.weight(1f)
                .clickable { sheetVisible.value = true }
                .padding(start = 12.dp)
        ) {
            // While the broadcast is null, the title falls back to "Broadcast" and the recipients
            // line is empty.
            Text(
                broadcastState.value?.name ?: "Broadcast",
                color = Color.White, style = messageTextStyle(18)
            )
            // Kept to one line so a long recipient list cannot stretch the fixed-height header.
            Text(
                broadcastState.value?.recipientNames.orEmpty(),
                color = Color.White.copy(0.85f), maxLines = 1,
                style = messageTextStyle(11)
            )
        }
        // The Box holds both button and menu so the dropdown is placed against the button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton({ menuVisible.value = true }) { Icon(Icons.Default.MoreVert, null, tint = Color.White) }
            // Visibility follows menuVisible only. Dismissing sets it false, and the button sets
            // it true again.
            DropdownMenu(
                menuVisible.value, { menuVisible.value = false },
                containerColor = AppColors.surface
            ) {
                dropdownContent(menuVisible, sheetVisible, inviteVisible, leaveVisible)
            }
        }
    }
}
