/*
 * Holds fixed icon and text-label composables as properties of one object, so each is created once
 * and the same lambda instance is passed wherever a slot needs it. Icons are tinted white and
 * labels use messageTextStyle at sizes 11 to 13. The lambdas with a RowScope receiver fit slots
 * typed as row content, such as Material 3 button content, and the others fit slots that take no
 * receiver.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

// Stateless composable content reused by the contact QR screen.
internal object ComposableSingletonsContactQrScreen {
    /**
     * The content description is the text accessibility services read for this otherwise text-free
     * icon.
     */
    val galleryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PhotoLibrary,
            contentDescription = "Choose QR image from Gallery",
            tint = Color.White,
        )
    }

    val qrOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "QR options",
            tint = Color.White,
        )
    }

    val saveQrCodeLabel: @Composable () -> Unit = {
        Text("Save QR code", style = messageTextStyle(13))
    }

    val copyInvitationLinkLabel: @Composable () -> Unit = {
        Text("Copy invitation link", style = messageTextStyle(13))
    }

    /**
     * Only this icon sets an explicit 22.dp size. The other icons keep Icon's default size.
     */
    val shareQrIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = "Share QR code", modifier = Modifier.size(22.dp), tint = Color.White)
    }

    val connectByNfcLabel: @Composable () -> Unit = {
        Text("Connect by NFC", style = messageTextStyle(13))
    }

    val refreshLabel: @Composable () -> Unit = {
        Text(
            "Refresh",
            style = messageTextStyle(13),
        )
    }

    /**
     * The RowScope receiver means this label can only be passed where row-scoped content is
     * expected. The accent colour sets it apart from the plain labels above.
     */
    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Try again",
            color = AppColors.accent,
            style = messageTextStyle(11),
        )
    }

    val allowCameraLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Allow camera",
            color = AppColors.accent,
            style = messageTextStyle(12),
        )
    }

    /**
     * White text here, unlike the accent colour of the two labels before it.
     */
    val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Open app settings",
            color = Color.White,
            style = messageTextStyle(11),
        )
    }
}
