/*
 * Holds composable lambdas for month navigation and for time confirm and cancel icons, each
 * created once as an object property and reused. The two month arrows load SVG files through
 * MessageFlowAsset at a fixed 20 dp. The time icons use Material vectors tinted white.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsMessageFlowComponents {
    /**
     * The size modifier is passed to MessageFlowAsset, so both month arrows share the same 20 dp
     * box.
     */
    val previousMonthIcon: @Composable () -> Unit = {
        MessageFlowAsset(
            file = "38c0a.svg",
            description = "Previous month",
            modifier = Modifier.size(20.dp)
        )
    }

    val nextMonthIcon: @Composable () -> Unit = {
        MessageFlowAsset(
            file = "ea381.svg",
            description = "Next month",
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * The white tint differs from Icon's default content color; confirmTimeIcon and cancelTimeIcon
     * share it.
     */
    val confirmTimeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "Confirm time",
            tint = Color.White
        )
    }

    val cancelTimeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cancel time",
            tint = Color.White
        )
    }
}
