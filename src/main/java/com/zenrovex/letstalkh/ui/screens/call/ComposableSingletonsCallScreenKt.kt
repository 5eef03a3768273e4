/*
 * Holds fixed icon and text contents for the call screen's minimize control, voice and video
 * choice buttons and switch-to-video prompt. Each is built once as an object property, so every
 * use shares the same lambda.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("ktlint:standard:backing-property-naming")
object `ComposableSingletons$CallScreenKt` {
  /**
   * White tint sets the arrow's colour directly instead of taking it from the surrounding content
   * colour.
   */
  internal val minimizeCallIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "Minimize call", tint = Color.White) }

  /**
   * No colour is given, so this label follows the button's content colour, unlike the white labels
   * below.
   */
  internal val keepVoiceCallButtonText: @Composable RowScope.() -> Unit = { Text(text = "Keep voice call") }

  internal val answerWithAudioButtonText: @Composable RowScope.() -> Unit = { Text(text = "Answer with audio", color = Color.White) }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = Color.White) }

  /**
   * No receiver, so this fits an unscoped slot such as a dialog title rather than button content.
   */
  internal val switchToVideoTitle: @Composable () -> Unit = { Text(text = "Switch to video?") }

  internal val switchToVideoButtonText: @Composable RowScope.() -> Unit = { Text(text = "Switch to video") }
}
