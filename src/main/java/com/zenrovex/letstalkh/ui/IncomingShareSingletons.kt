/*
 * Holds fixed composable lambdas for the share title, the cancel label and the local-note option,
 * so each one is a single reused instance.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

private object IncomingShareSingletons {
    val shareTitle: @androidx.compose.runtime.Composable () -> Unit = { Text("Share to LetsTalkh") }
    val cancelLabel: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("Cancel") }
    val localNoteLabel: @androidx.compose.runtime.Composable RowScope.() -> Unit = { Text("LetsNote (You)") }
}
