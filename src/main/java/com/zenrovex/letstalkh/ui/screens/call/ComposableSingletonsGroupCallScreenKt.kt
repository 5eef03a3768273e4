/*
 * Provides fixed icon and label contents for the group call screen's camera switch, join, minimize
 * and add-people controls. Each lambda is created once as a property of a singleton object and
 * reused by every caller.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("ktlint:standard:backing-property-naming")
object GroupCallScreenSingletons {
  /**
   * Sets a white tint and a spoken "Switch camera" label, so the icon needs no surrounding colour
   * or text.
   */
  internal val switchCameraIcon: @Composable () -> Unit =
      {
        Icon(
          imageVector = Icons.Default.Cameraswitch,
          contentDescription = "Switch camera",
          tint = Color.White,
        )
      }

  /**
   * Unlike the white minimize label, this label follows the button's own content colour.
   */
  internal val joinButtonText: @Composable RowScope.() -> Unit = { Text("Join") }

  internal val minimizeCallButtonText: @Composable RowScope.() -> Unit = { Text("Minimize call", color = Color.White) }

  internal val addPeopleIcon: @Composable () -> Unit =
      {
        Icon(
          imageVector = Icons.Default.PersonAdd,
          contentDescription = "Add people",
          tint = Color.White,
        )
      }
}
