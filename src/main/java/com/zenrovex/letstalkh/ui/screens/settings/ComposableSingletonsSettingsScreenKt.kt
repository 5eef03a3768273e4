/*
 * Holds fixed composable lambdas for the settings screen: icons, placeholder and hint texts, and
 * button contents. Each one is a property of a single object, so it is created once and every
 * reader gets the same lambda instance. None of them takes arguments or reads state, so they show
 * the same thing on every call. Lambdas typed as RowScope extensions fit slots that lay content
 * out in a row, such as Material3 button content.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

object `ComposableSingletons$SettingsScreenKt` {
    /**
     * The tint is fixed white rather than taken from AppColors, so it stays white whatever theme
     * colors apply.
     */
    internal val searchSettingsIcon: @Composable () -> Unit =
        {
            Icon(Icons.Default.Search, "Search settings", tint = Color.White)
        }

    internal val searchSettingsPlaceholder: @Composable () -> Unit =
        {
            Text("Search settings")
        }

    /**
     * Drawn at 30 dp with the theme text color from AppColors.
     */
    internal val myQrCodeIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.QrCode, "My QR code",
                modifier = Modifier.size(30.dp), tint = AppColors.text
            )
        }

    /**
     * No tint is passed, so Material3 Icon falls back to the current LocalContentColor; drawn at
     * 18 dp.
     */
    internal val changeProfilePhotoIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.PhotoCamera, "Change profile photo",
                modifier = Modifier.size(18.dp)
            )
        }

    internal val profilePhotoTitle: @Composable () -> Unit =
        {
            Text("Profile photo")
        }

    /**
     * The RowScope receiver is unused here; it only makes the type match row-based content slots.
     */
    internal val viewPhotoButtonText: @Composable RowScope.() -> Unit =
        {
            Text("View photo")
        }

    internal val chooseFromGalleryButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Choose from gallery")
        }

    internal val takePhotoButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Take photo")
        }

    internal val privacyButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Privacy")
        }

    internal val removePhotoButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Remove photo")
        }

    internal val closeButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Close")
        }

    /**
     * Shows the expected date pattern as text only; nothing here parses or checks the input.
     */
    internal val dateFormatHint: @Composable () -> Unit =
        {
            Text("YYYY-MM-DD")
        }

    internal val searchContactsPlaceholder: @Composable () -> Unit =
        {
            Text("Search contacts")
        }

    internal val emailAddressLabel: @Composable () -> Unit =
        {
            Text("Email Address")
        }

    internal val changeEmailButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Change email")
        }
}
