/*
 * Holds fixed composable lambdas in a singleton, so every caller reuses the same instances: an
 * empty column body, two row-scoped text labels and a title.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ChatMessageFrameKt {
    /**
     * Draws nothing, for slots that require ColumnScope content.
     */
    val EmptyColumnContent: @Composable ColumnScope.() -> Unit = {}

    val DoneButton: @Composable RowScope.() -> Unit = { Text("Done") }

    val RemoveMineButton: @Composable RowScope.() -> Unit = { Text("Remove mine") }

    val ReactionsTitle: @Composable () -> Unit = { Text("Reactions") }
}
