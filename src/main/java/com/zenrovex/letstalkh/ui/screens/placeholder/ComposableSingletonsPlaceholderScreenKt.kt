/*
 * Holds two composable lambdas for a placeholder screen: a back-arrow icon and an accent-colored
 * "Under Development" label. Because they are vals on an object, each lambda is created once and
 * the same instance is shared by every caller.
 */
package com.zenrovex.letstalkh.ui.screens.placeholder

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenrovex.letstalkh.ui.theme.AppColors

internal object ComposableSingletonsPlaceholderScreenKt {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Back" serves as its
     * accessibility description.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * The ColumnScope receiver means this can only be invoked inside a Column's content; the
     * padding is 16dp horizontal and 8dp vertical.
     */
    internal val underDevelopmentText: @Composable ColumnScope.() -> Unit = {
        Text(
            "Under Development",
            Modifier.padding(
                16.dp,
                8.dp
            ),
            color = AppColors.accent,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
