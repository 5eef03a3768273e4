/*
 * Holds one shared end-call icon lambda for the ongoing call panel.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("ktlint:standard:backing-property-naming")
object OngoingCallPanelSingletons {
  /**
   * The fixed ARGB colour tints the icon regardless of theme.
   */
  internal val endCallIcon: @Composable () -> Unit =
      { Icon(imageVector = Icons.Default.CallEnd, contentDescription = "End call", tint = Color(0xFFFF7070)) }
}
