package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas of the group settings screen.
internal object `ComposableSingletons$GroupSettingsScreenKt` {
    /**
     * Each lambda is built once, on first access to this object, and reused across recompositions.
     */
    internal val `lambda$-1675943789`: @Composable () -> Unit = {
                Text(text = "Group settings")
            }

    internal val `lambda$-1599700685`: @Composable () -> Unit = {
                // The content description lets accessibility services announce the icon as "Back".
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }

    /**
     * The RowScope receiver lets this match a row-content slot; the receiver itself is never used.
     */
    internal val `lambda$1338011469`: @Composable RowScope.() -> Unit = {
                Text(text = "Transfer my admin role")
            }

    internal val `lambda$720311300`: @Composable RowScope.() -> Unit = {
                Text(text = "Refresh and try again")
            }

    internal val `lambda$46315725`: @Composable () -> Unit = {
                Text(text = "Transfer admin role")
            }

    /**
     * This is a lazy-list item for the empty case, when no other joined members exist; the 12 dp
     * vertical padding keeps the message off the list edges.
     */
    internal val `lambda$770156020`: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "There are no other joined members.",
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }

    internal val `lambda$1084659782`: @Composable RowScope.() -> Unit = { Text(text = "Transfer") }

    internal val `lambda$-1806438328`: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }
}
