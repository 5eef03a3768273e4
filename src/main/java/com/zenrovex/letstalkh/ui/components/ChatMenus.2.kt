package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * With a null message, pin and copy default to unavailable because the comparison with true turns
 * null into false.
 */
@Composable
fun MessageSelectionMenu(
    message: MessageEntity?,
    pinned: Boolean,
    onEdit: () -> Unit,
    onCopy: () -> Unit,
    onStar: () -> Unit,
    onPin: () -> Unit,
    onReport: () -> Unit,
    onDetails: () -> Unit,
    onDownload: () -> Unit = {},
    pinAvailable: Boolean = message?.let(MessagePrivacy::canExport) == true,
    copyAvailable: Boolean = message?.let(::canCopyMessage) == true
) {
    // The menu starts closed each time this composable enters composition.
    val expanded = remember { mutableStateOf(false) }
    // Scale the message action buttons with the font scale, never below their base size.
    val baseMessageActionButtonSize = 44.dp
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Example: a font scale of 1.3 gives 44dp * 1.3 = 57.2dp per item, while a scale of 0.85 is
    // raised to 1 and keeps 44dp.
    val messageActionButtonSize = baseMessageActionButtonSize * fontScale
    Box {
        IconButton(onClick = { expanded.value = true }) {
            Text("︙")
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.width(170.dp),
            shape = RoundedCornerShape(10.dp),
            containerColor = AppColors.surface
        ) {
            // The items get the expanded state, not a value, so they can close the menu
            // themselves.
            MessageSelectionMenuItems(
                message = message,
                pinned = pinned,
                pinAvailable = pinAvailable,
                copyAvailable = copyAvailable,
                onEdit = onEdit,
                onCopy = onCopy,
                onStar = onStar,
                onPin = onPin,
                onReport = onReport,
                onDetails = onDetails,
                onDownload = onDownload,
                itemHeight = messageActionButtonSize,
                expanded = expanded
            )
        }
    }
}

@Composable
internal fun chatOverflowItemText(label: String) {
    Text(
        label,
        style = messageTextStyle(14)
    )
}

internal fun chatOverflowToolSelected(
    onSelectChatTool: (ChatTool) -> Unit,
    tool: ChatTool,
    overflowMenuOpen: MutableState<Boolean>,
    overflowSubmenuOpen: MutableState<Boolean>
) {
    // Both menus are closed before the tool callback runs, so picking a tool never leaves the
    // overflow menu or its submenu open.
    setChatOverflowMenuOpen(overflowMenuOpen, false)
    setChatOverflowSubmenuOpen(overflowSubmenuOpen, false)
    onSelectChatTool(tool)
}

private fun openChatOverflowSubmenu(
    overflowSubmenuOpen: MutableState<Boolean>
) {
    setChatOverflowSubmenuOpen(overflowSubmenuOpen, true)
}
