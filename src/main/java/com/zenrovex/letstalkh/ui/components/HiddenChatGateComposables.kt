/*
 * Holds two file-private button labels, typed as RowScope content so each can fill a Material
 * button's content slot.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val unhideChatButtonText: @Composable RowScope.() -> Unit = {
    Text("Unhide Chat")
}

private val backButtonText: @Composable RowScope.() -> Unit = {
    Text("Back")
}
