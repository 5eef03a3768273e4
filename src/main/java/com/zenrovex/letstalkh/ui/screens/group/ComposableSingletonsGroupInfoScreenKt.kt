/*
 * Holds fixed Compose content (icons, button labels, dialog titles, a list section header and a
 * status label), each built once as a lambda when the object initializes and handed out through a
 * getter. Every getter returns the same stored instance on each call, so callers passing them as
 * slot content give Compose an unchanged argument across recompositions. None of the lambdas
 * capture outside state, so the getters can be called in any order. The receiver type sets where
 * each one fits: plain lambdas fill ordinary slots, RowScope ones fill button content, and the
 * LazyItemScope one is a lazy list item.
 */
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
   * Draws nothing, for slots that require content when none should be shown.
   */
  private val emptyContent: @Composable () -> Unit = { }

  /**
   * The AutoMirrored icon flips in right-to-left layouts, and "Back" is the description read by
   * accessibility services; the white tint assumes a dark bar behind it.
   */
  private val backIcon: @Composable () -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.ArrowBack, "Back", tint =
          Color.White
      )
    }

  /**
   * Uses the same MoreVert glyph as manageMemberIcon, but with a white tint and a different
   * description.
   */
  private val menuIcon: @Composable () -> Unit = {
      Icon(Icons.Default.MoreVert, "Menu", tint = Color.White)
    }

  private val editGroupDetailsMenuText: @Composable () -> Unit = {
      Text("Edit group details")
    }

  private val groupSettingsMenuText: @Composable () -> Unit = {
      Text("Group Settings")
    }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
   * RowScope lambdas can be passed straight in as button content.
   */
  private val refreshAndTryAgainButtonText: @Composable RowScope.() -> Unit = {
      Text("Refresh and try again")
    }

  private val acceptInvitationButtonText: @Composable RowScope.() -> Unit = {
      Text("Accept invitation")
    }

  private val declineButtonText: @Composable RowScope.() -> Unit = {
      Text("Decline")
    }

  /**
   * The icon has a null description so screen readers skip it and announce only the label; the
   * 16dp icon, 6dp gap and text sit side by side in the button's row.
   */
  private val editGroupDetailsButtonContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Default.Edit, null, modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(6.dp))
      Text("Edit group details")
    }

  /**
   * The 8dp divider in the soft colour separates the section above from the bold "Members" title,
   * which is padded 16dp at the start and top and 8dp at the bottom.
   */
  private val membersHeader: @Composable LazyItemScope.() -> Unit = {
      HorizontalDivider(thickness = 8.dp, color = AppColors.soft)
      Text(
        "Members",
        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        color = AppColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold
      )
    }

  private val confirmChangeTitle: @Composable () -> Unit = {
      Text("Confirm change")
    }

  private val confirmButtonText: @Composable RowScope.() -> Unit = {
      Text("Confirm")
    }

  /**
   * Shows the same text as cancelButtonText but is a separate instance, returned by
   * getCancelConfirmButtonText.
   */
  private val cancelConfirmButtonText: @Composable RowScope.() -> Unit = {
      Text("Cancel")
    }

  private val groupNotificationsTitle: @Composable () -> Unit = {
      Text("Group notifications")
    }

  private val saveButtonText: @Composable RowScope.() -> Unit = {
      Text("Save")
    }

  private val cancelButtonText: @Composable RowScope.() -> Unit = {
      Text("Cancel")
    }

  private val setChatLanguageTitle: @Composable () -> Unit = {
      Text("Set Chat Language")
    }

  private val closeButtonText: @Composable RowScope.() -> Unit = {
      Text("Close")
    }

  private val autoTranslateSettingsTitle: @Composable () -> Unit = {
      Text("Auto-Translate Settings")
    }

  private val allChatsButtonText: @Composable RowScope.() -> Unit = {
      Text("All Chats")
    }

  private val thisGroupOnlyButtonText: @Composable RowScope.() -> Unit = {
      Text("This Group Only")
    }

  /**
   * With no tint given, the icon takes the surrounding content colour instead of the fixed white
   * used by menuIcon.
   */
  private val manageMemberIcon: @Composable () -> Unit = {
      Icon(Icons.Default.MoreVert, contentDescription = "Manage member")
    }

  /**
   * MaterialTheme.typography is read when the lambda runs, so the label style follows the theme at
   * the call site, not at object initialization.
   */
  private val waitingLabel: @Composable () -> Unit = {
      Text(
        "Waiting",
        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = AppColors.muted,
        style = MaterialTheme.typography.labelSmall
      )
    }

  /**
   * Each getter only returns its stored field, so repeated calls yield the identical lambda
   * object.
   */
  fun getGroupSettingsMenuText(): @Composable () -> Unit = groupSettingsMenuText

  fun getThisGroupOnlyButtonText(): @Composable RowScope.() -> Unit = thisGroupOnlyButtonText

  fun getAllChatsButtonText(): @Composable RowScope.() -> Unit = allChatsButtonText

  fun getEmptyContent(): @Composable () -> Unit = emptyContent

  fun getCancelConfirmButtonText(): @Composable RowScope.() -> Unit = cancelConfirmButtonText

  fun getBackIcon(): @Composable () -> Unit = backIcon

  fun getCloseButtonText(): @Composable RowScope.() -> Unit = closeButtonText

  fun getManageMemberIcon(): @Composable () -> Unit = manageMemberIcon

  fun getWaitingLabel(): @Composable () -> Unit = waitingLabel

  fun getGroupNotificationsTitle(): @Composable () -> Unit = groupNotificationsTitle

  fun getSetChatLanguageTitle(): @Composable () -> Unit = setChatLanguageTitle

  fun getEditGroupDetailsMenuText(): @Composable () -> Unit = editGroupDetailsMenuText

  fun getConfirmButtonText(): @Composable RowScope.() -> Unit = confirmButtonText

  fun getConfirmChangeTitle(): @Composable () -> Unit = confirmChangeTitle

  fun getDeclineButtonText(): @Composable RowScope.() -> Unit = declineButtonText

  fun getSaveButtonText(): @Composable RowScope.() -> Unit = saveButtonText

  fun getCancelButtonText(): @Composable RowScope.() -> Unit = cancelButtonText

  fun getMembersHeader(): @Composable LazyItemScope.() -> Unit = membersHeader

  fun getMenuIcon(): @Composable () -> Unit = menuIcon

  fun getAcceptInvitationButtonText(): @Composable RowScope.() -> Unit = acceptInvitationButtonText

  fun getAutoTranslateSettingsTitle(): @Composable () -> Unit = autoTranslateSettingsTitle

  fun getRefreshAndTryAgainButtonText(): @Composable RowScope.() -> Unit = refreshAndTryAgainButtonText

  fun getEditGroupDetailsButtonContent(): @Composable RowScope.() -> Unit = editGroupDetailsButtonContent
}
