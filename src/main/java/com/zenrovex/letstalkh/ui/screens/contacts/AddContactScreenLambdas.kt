/*
 * Fixed composable lambdas hold the add-contact screen's labels, titles and icons, each created
 * once at file level so callers pass one shared instance. The lambdas with a RowScope receiver
 * match the content slot of Material 3 buttons, and the plain ones fit title or icon slots.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.zenrovex.letstalkh.ui.theme.AppColors

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }

internal val chooseEmojiTitle: @Composable () -> Unit = { Text("Choose an emoji") }

internal val searchContactTitle: @Composable () -> Unit =
    { Text("Search contact", color = Color.White, fontWeight = FontWeight.Bold) }

/**
 * The white tint is hard-coded, matching the white search title above.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
}

internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text("Try again") }

internal val scanQrTextButton: @Composable RowScope.() -> Unit = { Text("Scan QR code instead") }

/**
 * Same wording as scanQrTextButton but title-cased, for the outlined button variant.
 */
internal val scanQrOutlinedLabel: @Composable RowScope.() -> Unit = { Text("Scan QR Code Instead") }

internal val nfcLabel: @Composable RowScope.() -> Unit = { Text("Connect by NFC") }

/**
 * The tint comes from AppColors.muted, unlike the white back icon.
 */
internal val emojiIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SentimentSatisfied, contentDescription = "Emoji", tint = AppColors.muted)
}

internal val upgradeLabel: @Composable RowScope.() -> Unit = {
    Text("Upgrade To Elite Account", fontWeight = FontWeight.SemiBold)
}
