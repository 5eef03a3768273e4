/*
 * Shares composable pieces for the design settings screen as object vals built once: a back arrow
 * and a filler for row slots.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSettingsDesign {
    /**
     * Size and tint are fixed here at 24 dp and white, and the description is a literal rather
     * than a string resource.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            Modifier.size(24.dp),
            Color.White,
        )
    }

    // Default row content that draws nothing.
    val emptyRowContent: @Composable RowScope.() -> Unit = {
    }
}
