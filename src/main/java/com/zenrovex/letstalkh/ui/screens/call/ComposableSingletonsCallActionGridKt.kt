/*
 * Keeps the call action grid's fixed control contents as lambdas stored in properties of a
 * singleton object, so every use shares one instance. Box-scoped lambdas fill control boxes, while
 * the check icon and the row-scoped label fill icon and button slots.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.R

@Suppress("ktlint:standard:backing-property-naming")
object CallActionGridSingletons {
  internal val addParticipantControl: @Composable BoxScope.() -> Unit =
      {
        FigmaControl(R.raw.call_grid_add)
      }

  /**
   * Draws a single raw resource with no explicit size, like the add-participant control.
   */
  internal val endCallControl: @Composable BoxScope.() -> Unit =
      {
        FigmaControl(R.raw.call_grid_end)
      }

  internal val moreOptionsControl: @Composable BoxScope.() -> Unit =
      { ControlGlyph(Icons.Default.MoreHoriz) }

  /**
   * Screen readers announce the check mark as "Selected"; without it the selected state would have
   * no spoken label.
   */
  internal val selectedCheckIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Check, contentDescription = "Selected") }

  /**
   * The RowScope receiver matches the content slot of material3 buttons, which lay out their
   * children in a row.
   */
  internal val doneButtonText: @Composable RowScope.() -> Unit = { Text("Done") }

  /**
   * Draws two raw resources in order: the background at its default size first, then an 18 by 18
   * dp glyph, which the box stacks above the background.
   */
  internal val switchCameraControl: @Composable BoxScope.() -> Unit =
      {
        FigmaControl(R.raw.call_grid_switch_bg)
        FigmaControl(R.raw.call_grid_switch, 18.dp, 18.dp)
      }
}
