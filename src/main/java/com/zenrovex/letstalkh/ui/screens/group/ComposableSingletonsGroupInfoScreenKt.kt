package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors

// Shared composable lambdas used by GroupInfoScreen.
object `ComposableSingletons$GroupInfoScreenKt` {
  /**
   * Draws nothing. It fills a required composable slot with empty content.
   */
  private val `_lambda$_1558489326`: @Composable () -> Unit = { }

  /**
   * The icon has no visible text, so "Back" is the only label accessibility services can read.
   */
  private val `_lambda$_457621582`: @Composable () -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.ArrowBack, "Back", tint =
          Color.White
      )
    }

  private val `lambda$2036760542`: @Composable () -> Unit = {
      Icon(Icons.Default.MoreVert, "Menu", tint = Color.White)
    }

  private val `lambda$1097019655`: @Composable () -> Unit = {
      Text("Edit group details")
    }

  private val `_lambda$_1025928770`: @Composable () -> Unit = {
      Text("Group Settings")
    }

  /**
   * A RowScope receiver fits Row-based slots such as Material3 button content. The lambdas of the
   * same type below follow the same rule.
   */
  private val `lambda$387625629`: @Composable RowScope.() -> Unit = {
      Text("Refresh and try again")
    }

  private val `lambda$233472175`: @Composable RowScope.() -> Unit = {
      Text("Accept invitation")
    }

  private val `lambda$1284315132`: @Composable RowScope.() -> Unit = {
      Text("Decline")
    }

  /**
   * The icon has a null content description because the Text beside it already names the action,
   * so screen readers announce it once.
   */
  private val `lambda$674537341`: @Composable RowScope.() -> Unit = {
      Icon(Icons.Default.Edit, null, modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(6.dp))
      Text("Edit group details")
    }

  /**
   * The LazyItemScope receiver makes this usable only as an item body inside a lazy list. The 8.dp
   * divider separates sections before the "Members" header.
   */
  private val `lambda$1843672048`: @Composable LazyItemScope.() -> Unit = {
      HorizontalDivider(thickness = 8.dp, color = AppColors.soft)
      Text(
        "Members",
        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold
      )
    }

  private val `lambda$125569499`: @Composable () -> Unit = {
      Text("Confirm change")
    }

  private val `lambda$1110580994`: @Composable RowScope.() -> Unit = {
      Text("Confirm")
    }

  /**
   * Same text as the other "Cancel" lambda, but a separate instance. Editing one does not change
   * the other.
   */
  private val `_lambda$_1648989632`: @Composable RowScope.() -> Unit = {
      Text("Cancel")
    }

  private val `_lambda$_994232085`: @Composable () -> Unit = {
      Text("Group notifications")
    }

  private val `lambda$1496757668`: @Composable RowScope.() -> Unit = {
      Text("Save")
    }

  private val `lambda$1780743206`: @Composable RowScope.() -> Unit = {
      Text("Cancel")
    }

  private val `lambda$1046087752`: @Composable () -> Unit = {
      Text("Set Chat Language")
    }

  private val `_lambda$_757889791`: @Composable RowScope.() -> Unit = {
      Text("Close")
    }

  private val `lambda$294538599`: @Composable () -> Unit = {
      Text("Auto-Translate Settings")
    }

  private val `_lambda$_1509438944`: @Composable RowScope.() -> Unit = {
      Text("All Chats")
    }

  private val `_lambda$_1225453406`: @Composable RowScope.() -> Unit = {
      Text("This Group Only")
    }

  /**
   * This icon also has no visible text, so its content description names the action for screen
   * readers.
   */
  private val `_lambda$_902372721`: @Composable () -> Unit = {
      Icon(Icons.Default.MoreVert, contentDescription = "Manage member")
    }

  private val `_lambda$_929814915`: @Composable () -> Unit = {
      Text(
        "Waiting",
        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = AppColors.muted,
        style = MaterialTheme.typography.labelSmall
      )
    }

  /**
   * Each getter returns the same stored instance on every call, so a caller passing it as a slot
   * always gets an equal reference and Compose can skip recomposing that slot.
   */
  fun `getLambda$_1025928770$app`(): @Composable () -> Unit = `_lambda$_1025928770`

  fun `getLambda$_1225453406$app`(): @Composable RowScope.() -> Unit = `_lambda$_1225453406`

  fun `getLambda$_1509438944$app`(): @Composable RowScope.() -> Unit = `_lambda$_1509438944`

  fun `getLambda$_1558489326$app`(): @Composable () -> Unit = `_lambda$_1558489326`

  fun `getLambda$_1648989632$app`(): @Composable RowScope.() -> Unit = `_lambda$_1648989632`

  fun `getLambda$_457621582$app`(): @Composable () -> Unit = `_lambda$_457621582`

  fun `getLambda$_757889791$app`(): @Composable RowScope.() -> Unit = `_lambda$_757889791`

  fun `getLambda$_902372721$app`(): @Composable () -> Unit = `_lambda$_902372721`

  fun `getLambda$_929814915$app`(): @Composable () -> Unit = `_lambda$_929814915`

  fun `getLambda$_994232085$app`(): @Composable () -> Unit = `_lambda$_994232085`

  fun `getLambda$1046087752$app`(): @Composable () -> Unit = `lambda$1046087752`

  fun `getLambda$1097019655$app`(): @Composable () -> Unit = `lambda$1097019655`

  fun `getLambda$1110580994$app`(): @Composable RowScope.() -> Unit = `lambda$1110580994`

  fun `getLambda$125569499$app`(): @Composable () -> Unit = `lambda$125569499`

  fun `getLambda$1284315132$app`(): @Composable RowScope.() -> Unit = `lambda$1284315132`

  fun `getLambda$1496757668$app`(): @Composable RowScope.() -> Unit = `lambda$1496757668`

  fun `getLambda$1780743206$app`(): @Composable RowScope.() -> Unit = `lambda$1780743206`

  fun `getLambda$1843672048$app`(): @Composable LazyItemScope.() -> Unit = `lambda$1843672048`

  fun `getLambda$2036760542$app`(): @Composable () -> Unit = `lambda$2036760542`

  fun `getLambda$233472175$app`(): @Composable RowScope.() -> Unit = `lambda$233472175`

  fun `getLambda$294538599$app`(): @Composable () -> Unit = `lambda$294538599`

  fun `getLambda$387625629$app`(): @Composable RowScope.() -> Unit = `lambda$387625629`

  fun `getLambda$674537341$app`(): @Composable RowScope.() -> Unit = `lambda$674537341`
}
