/*
 * Holds fixed composable lambdas for the settings screens as top-level values, so each lambda is
 * created only once.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this fill a row-style content slot, such as a Material 3 Button's
 * content.
 */
internal val manageDeviceAuthenticationButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "Manage device authentication")
}

internal val chatPasswordLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "Chat password")
}

/**
 * With a null contentDescription, accessibility services treat the icon as decorative and read
 * nothing for it.
 */
internal val searchIcon: @Composable (() -> Unit) = @Composable {
    Icon(
            Icons.Default.Search,
            contentDescription = null
    )
}
