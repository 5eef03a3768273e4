package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, capture-free composable lambdas of the group settings screen, each under a fixed key.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$GroupSettingsScreenKt` {
    /**
     * Each lambda is built once, on first access to this object, and reused across recompositions;
     * the integer passed first matches the name suffix and serves as that lambda's key.
     */
    internal val `lambda$-1675943789`: @Composable () -> Unit =
        composableLambdaInstance(
            -1675943789,
            false,
            @Composable {
                Text(text = "Group settings")
            },
        ) as @Composable () -> Unit

    internal val `lambda$-1599700685`: @Composable () -> Unit =
        composableLambdaInstance(
            -1599700685,
            false,
            @Composable {
                // The content description lets accessibility services announce the icon as "Back".
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            },
        ) as @Composable () -> Unit

    /**
     * The RowScope receiver lets this match a row-content slot; the receiver itself is never used.
     */
    internal val `lambda$1338011469`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1338011469,
            false,
            @Composable { _: RowScope ->
                Text(text = "Transfer my admin role")
            },
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$720311300`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            720311300,
            false,
            @Composable { _: RowScope ->
                Text(text = "Refresh and try again")
            },
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$46315725`: @Composable () -> Unit =
        composableLambdaInstance(
            46315725,
            false,
            @Composable {
                Text(text = "Transfer admin role")
            },
        ) as @Composable () -> Unit

    /**
     * This is a lazy-list item for the empty case, when no other joined members exist; the 12 dp
     * vertical padding keeps the message off the list edges.
     */
    internal val `lambda$770156020`: @Composable LazyItemScope.() -> Unit =
        composableLambdaInstance(
            770156020,
            false,
            @Composable { _: LazyItemScope ->
                Text(
                    text = "There are no other joined members.",
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            },
        ) as @Composable LazyItemScope.() -> Unit

    internal val `lambda$1084659782`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1084659782,
            false,
            @Composable { _: RowScope -> Text(text = "Transfer") },
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$-1806438328`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1806438328,
            false,
            @Composable { _: RowScope -> Text(text = "Cancel") },
        ) as @Composable RowScope.() -> Unit
}
