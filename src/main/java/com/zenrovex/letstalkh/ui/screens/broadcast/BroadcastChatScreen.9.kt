package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Top-level lambdas are created once, so every recomposition passes the same instance to the slot.
 * AutoMirrored flips the arrow in right-to-left layouts.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
}

private val moreOptionsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, "Broadcast options", tint = Color.White)
}

private val broadcastListInfoText: @Composable () -> Unit = {
    Text("Broadcast list info")
}

private val clearMessagesText: @Composable () -> Unit = {
    Text("Clear messages")
}

private val deleteBroadcastListText: @Composable () -> Unit = {
    Text("Delete broadcast list")
}

private val closeMediaIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, "Close media", tint = Color.White)
}

private val broadcastListTitle: @Composable () -> Unit = { Text("Broadcast list") }

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
 * button texts can be passed straight in as button content.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

private val deleteBroadcastListDialogTitle: @Composable () -> Unit = { Text("Delete broadcast list?") }

// Confirmation dialog body explaining what happens to already delivered copies.
private val deleteBroadcastListDialogText: @Composable () -> Unit = {
    Text("Recipient copies already sent will remain in their private chats.")
}

private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }

private val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val retryBroadcastButtonText: @Composable RowScope.() -> Unit = { Text("Retry broadcast") }
