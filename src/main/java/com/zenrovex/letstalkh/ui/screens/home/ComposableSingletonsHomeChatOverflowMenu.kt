/*
 * Supplies a white vertical-dots menu icon as a top-level composable lambda that is created once
 * and reused, with "Menu" as its accessibility label.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val chatOverflowMenuIcon: @Composable () -> kotlin.Unit = {
    Icon(imageVector = Icons. Default .MoreVert , contentDescription = "Menu", tint = Color. White )
}
