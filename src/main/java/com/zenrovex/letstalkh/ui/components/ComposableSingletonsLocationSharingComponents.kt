/*
 * Holds prebuilt composable lambdas for map and location-sharing controls: zoom, my-location and
 * back icons, a search placeholder, and button and option labels. Each is created once as an
 * object property, so any slot given one receives the same instance on every recomposition. Every
 * text label goes through LocationText, which applies messageTextStyle with a size and color
 * override.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import androidx.compose.ui.unit.TextUnit

object ComposableSingletonsLocationSharingComponents {
    val zoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Zoom out"
        )
    }

    val zoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Zoom in"
        )
    }

    val myLocationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MyLocation,
            contentDescription = "My location"
        )
    }

    /**
     * The only icon here tinted white; the others take Icon's default tint, and the AutoMirrored
     * arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White
        )
    }

    /**
     * At 12.sp it is smaller than the 14.sp default used by the other labels.
     */
    val searchPlaceholder: @Composable () -> Unit = {
        LocationText(text = "Search place or address", fontSize = 12.sp)
    }

    // Renders nothing.
    val emptyContent: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * directly as a button's content.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        LocationText(text = "Cancel")
    }

    /**
     * The only label with an explicit color; the others keep Color.Unspecified.
     */
    val stopSharingButtonContent: @Composable RowScope.() -> Unit = {
        LocationText(text = "Stop sharing", color = ChatFlowPrimary)
    }

    val shareLiveLocationLabel: @Composable () -> Unit = {
        LocationText(text = "Share live location")
    }
}

@Composable
private fun LocationText(text: String, fontSize: TextUnit = 14.sp, color: Color = Color.Unspecified) {
    // With Color.Unspecified, Text falls back to the style's color and then to LocalContentColor;
    // copy replaces only the font size and keeps every other attribute of messageTextStyle.
    Text(text, color = color, style = messageTextStyle().copy(fontSize = fontSize))
}
