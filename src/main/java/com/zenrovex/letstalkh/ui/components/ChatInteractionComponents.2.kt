package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

// Video call icon
val videoCallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Videocam,
        contentDescription = "Video call",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}

// Voice call icon
val voiceCallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Call,
        contentDescription = "Voice call",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}

// More reactions button icon (add circle)
val moreReactionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AddCircle,
        contentDescription = "More reactions",
        tint = AppColors.muted
    )
}

// Reply bar cancel icon
val cancelReplyIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cancel reply",
        modifier = Modifier.size(16.dp)
    )
}

/**
 * Typed as a RowScope lambda so it can be passed straight into a button's content slot. The
 * explicit white colour overrides the colour the button would otherwise give.
 */
val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = Color.White, style = messageTextStyle(fontSize = 12))
}

// Search bar UI
val clearDateIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Clear date",
        modifier = Modifier.size(16.dp)
    )
}

/**
 * The down arrow stands for newer results. Keep the arrow and its description paired if either
 * changes.
 */
val newerResultIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Newer result"
    )
}

/**
 * The up arrow steps to older results, mirroring newerResultIcon.
 */
val olderResultIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.KeyboardArrowUp,
        contentDescription = "Older result"
    )
}

// Text button labels
val selectButtonText: @Composable RowScope.() -> Unit = {
    Text("Select")
}

/**
 * Sets no colour or style, so it takes the text colour and style of the button it sits in, unlike
 * cancelButtonText.
 */
val cancelTextButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
