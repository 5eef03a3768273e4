/*
 * Holds fixed composable lambdas for the call detail screen: action icons, dialog titles and
 * button labels, toolbar icons, a list divider and an empty-history message. Each one is a single
 * val, so every caller reuses the same lambda instance instead of building a new one on each
 * recomposition. Lambdas with a RowScope receiver fit Row-scoped content slots such as button
 * content, and those with a LazyItemScope receiver can only be invoked inside a lazy list item.
 * None of them holds state, and colors are read from AppColors or Color.White when they compose.
 */
package com.zenrovex.letstalkh.ui.screens.calls

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

object CallDetailScreenSingletons {
    /**
     * The chat, voice call and video call icons all use the same 22.dp size, so they match when
     * placed side by side; contentDescription gives each one a spoken label.
     */
    internal val chatIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Chat,
            contentDescription = "Chat",
            modifier = Modifier.size(22.dp),
        )
    }

    internal val voiceCallIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = "Voice Call",
            modifier = Modifier.size(22.dp),
        )
    }

    internal val videoCallIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Videocam,
            contentDescription = "Video Call",
            modifier = Modifier.size(22.dp),
        )
    }

    internal val clearCallHistoryTitle: @Composable () -> Unit = {
        Text("Clear call history?")
    }

    /**
     * The RowScope receiver lets this be passed directly where Row-scoped content is expected,
     * such as a button's content; the other dialog button labels have the same shape.
     */
    internal val clearButtonText: @Composable RowScope.() -> Unit = {
        Text("Clear")
    }

    internal val cancelClearButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Uses the same arrow as backIcon but with a "Close" label and a fixed white tint, so it does
     * not follow AppColors.text.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Close",
            tint = Color.White,
        )
    }

    internal val shareRecordingTitle: @Composable () -> Unit = {
        Text("Share recording?")
    }

    /**
     * Plain Text with no style arguments, so the surrounding dialog's text style applies.
     */
    internal val shareRecordingWarningText: @Composable () -> Unit = {
        Text("Sharing creates a decrypted copy for the selected app. That app can keep or forward it.")
    }

    internal val shareButtonText: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    internal val cancelShareButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Draws nothing; it fills a slot that requires a composable when nothing should be shown.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = AppColors.text,
        )
    }

    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "More Options",
            tint = AppColors.text,
        )
    }

    internal val clearCallHistoryMenuText: @Composable () -> Unit = {
        Text("Clear call history")
    }

    /**
     * At 20.dp with the muted tint, it is smaller and lighter than the 22.dp action icons.
     */
    internal val shareRecordingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share",
            modifier = Modifier.size(20.dp),
            tint = AppColors.muted,
        )
    }

    /**
     * Emits a 16.dp spacer and then a 1.dp divider in AppColors.soft; reversing the order would
     * put the gap after the line.
     */
    internal val historySectionDivider: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
        HorizontalDivider(thickness = 1.dp, color = AppColors.soft)
    }

    /**
     * A single message with 24.dp vertical padding in the muted color, styled like other secondary
     * text.
     */
    internal val noCallHistoryText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No call history with this contact.",
            modifier = Modifier.padding(vertical = 24.dp),
            color = AppColors.muted,
        )
    }
}
