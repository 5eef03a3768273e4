/*
 * Keeps the text status creator's back arrow as one composable lambda in an object, created once
 * and shared by every caller.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsTextStatusCreatorScreen {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }
}
