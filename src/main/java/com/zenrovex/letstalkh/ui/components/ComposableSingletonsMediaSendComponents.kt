/*
 * Holds a RowScope label lambda for a retry-upload button, created once and reused.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsMediaSendComponents {
    val retryUploadButtonContent: @Composable RowScope.() -> Unit = {
        Text("Retry upload")
    }
}
