/*
 * Holds fixed composable lambdas with the group settings screen's titles, back icon and button
 * labels. None of them captures outside state, so each object-level value is created once and the
 * same instance is handed to every caller. Their receiver types show where each can be slotted in:
 * plain ones for any content slot, RowScope ones for button content, and a LazyItemScope one for a
 * lazy list item.
 */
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
    internal val groupSettingsTitle: @Composable () -> Unit = {
                Text(text = "Group settings")
            }

    /**
     * The contentDescription gives screen readers a label, and the AutoMirrored arrow flips
     * direction in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }

    /**
     * The RowScope receiver matches the RowScope.() -> Unit content slot of Material3 buttons, so
     * the lambda can be passed there directly.
     */
    internal val transferMyAdminRoleButtonText: @Composable RowScope.() -> Unit = {
                Text(text = "Transfer my admin role")
            }

    internal val refreshAndTryAgainButtonText: @Composable RowScope.() -> Unit = {
                Text(text = "Refresh and try again")
            }

    internal val transferAdminRoleTitle: @Composable () -> Unit = {
                Text(text = "Transfer admin role")
            }

    /**
     * The 12 dp vertical padding gives this empty-list message space above and below within its
     * lazy list item.
     */
    internal val noOtherMembersText: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "There are no other joined members.",
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }

    internal val transferButtonText: @Composable RowScope.() -> Unit = { Text(text = "Transfer") }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }
}
