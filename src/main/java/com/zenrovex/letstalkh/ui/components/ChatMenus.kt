package com.zenrovex.letstalkh.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlin.ranges.coerceAtLeast

// The chat overflow menu: its icon button, its dropdown with the chat tools, and the filtering of those tools.
@Composable
fun ChatOverflowMenu(
    muted: Boolean,
    blocked: Boolean,
    group: Boolean = false,
    removedFromGroup: Boolean = false,
    repairAvailable: Boolean = false,
    onAction: (ChatTool) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    val chatToolsOpen = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Rows grow with the user's font scale but never shrink below 44dp. For example, a scale of
    // 1.3 gives 57.2dp, while 0.85 stays at 44dp.
    val itemHeight = 44.dp * density.fontScale.coerceAtLeast(1f)
    // Back only leaves the tools page while the menu is open, so it returns to the main list
    // instead of acting elsewhere.
    androidx.activity.compose.BackHandler(
        enabled = expanded.value && chatToolsOpen.value
    ) {
        chatToolsOpen.value = false
    }
    val labels = if (chatToolsOpen.value) listOf(
        "Font" to ChatTool.FONT,
        "Clear Chat" to ChatTool.CLEAR,
        "Export Chat" to ChatTool.EXPORT,
        (if (blocked) "Unblock" else "Block") to ChatTool.BLOCK,
        "Create Shortcut" to ChatTool.SHORTCUT,
        "Repair chat encryption" to ChatTool.REPAIR_ENCRYPTION,
        "Report" to ChatTool.REPORT
    ) else listOf(
        "Search" to ChatTool.SEARCH, (if (group) "Group Info" else "View Profile") to ChatTool.PROFILE,
        "Shared Contents" to ChatTool.SHARED, (if (muted) "Unmute Notifications" else "Mute Notifications") to ChatTool.MUTE,
        "Fade Message" to ChatTool.FADE, "Hide Chat" to ChatTool.HIDE, "Wallpaper" to ChatTool.WALLPAPER
    )
    Box(contentAlignment = Alignment.TopStart) {
        // Resets to the main list so the menu never reopens on the tools page.
        IconButton(onClick = { chatToolsOpen.value = false; expanded.value = true }, modifier = Modifier.size(36.dp)) { overflowIcon() }
        DropdownMenu(expanded.value, onDismissRequest = { expanded.value = false; chatToolsOpen.value = false }, modifier = Modifier.width(180.dp), shape = RoundedCornerShape(10.dp), containerColor = AppColors.surface, tonalElevation = 0.dp, shadowElevation = 6.dp) {
            // Groups drop Block, Repair shows only when available, and removed members lose
            // Profile and Fade. Future Message and Exit group are appended only on the main list
            // for current members.
            labels.filterNot { (_, tool) ->
                (group && tool == ChatTool.BLOCK) || (!repairAvailable && tool == ChatTool.REPAIR_ENCRYPTION) || (removedFromGroup && (tool == ChatTool.PROFILE || tool == ChatTool.FADE))
            }.plus(if (group && !chatToolsOpen.value && !removedFromGroup) listOf("Future Message" to ChatTool.FUTURE, "Exit group" to ChatTool.EXIT) else emptyList()).forEach { (label, tool) ->
                DropdownMenuItem(text = { menuItemText(label) }, onClick = { onToolClick(onAction, tool, expanded, chatToolsOpen) }, modifier = Modifier.height(itemHeight))
            }
            // The tools page has no "More" row, so back or dismissal is its only exit.
            if (!chatToolsOpen.value) DropdownMenuItem(text = { moreLabel() }, onClick = { openChatTools(chatToolsOpen) }, modifier = Modifier.height(itemHeight), trailingIcon = { moreIcon() })
        }
    }
}
