/*
 * Holds fixed pieces of community-screen UI, icons and short labels, as composable lambdas stored
 * in vals of a single object. Each call site can pass the same lambda instance to a slot instead
 * of building a new one on every composition. The receiver on each type decides which slot a
 * lambda fits: plain lambdas suit slots such as a title or navigation icon, RowScope ones suit
 * button content, and LazyItemScope ones suit lazy list items. None takes parameters, so what each
 * draws depends only on the theme in effect where it is placed.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the community screens.
internal object CommunityScreensSingletons {
    val communitiesTitleText: @Composable () -> Unit = { Text("Communities") }
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
    val refreshCommunitiesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh communities")
    }
    val newCommunityText: @Composable () -> Unit = { Text("New community") }
    /**
     * Passing null as the content description marks the icon as decorative, so accessibility
     * services skip it; the chevron and groups icons below work the same way.
     */
    val addIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, null) }
    val chevronRightIcon: @Composable () -> Unit = { Icon(Icons.Default.ChevronRight, null) }
    val groupsIcon: @Composable () -> Unit = { Icon(Icons.Default.Groups, null) }

    val detailBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
    val refreshCommunityIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh community")
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay their content
     * out in a row; every RowScope label in this object is typed this way for that reason.
     */
    val acceptButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Accept") }
    val declineButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Decline") }
    val editDetailsButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Edit details") }
    val inviteMembersButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Invite members") }
    val addGroupButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Add group") }
    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item,
     * and the 16.dp padding applies on all sides.
     */
    val noGroupsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No groups added yet. Community admins can add groups they administer.",
            modifier = Modifier.padding(16.dp),
        )
    }
    val removeGroupIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LinkOff, contentDescription = "Remove group from community")
    }
    val leaveCommunityButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Leave community") }
    /**
     * The error color is read from the theme during composition, so it follows whichever color
     * scheme is active where the button is drawn.
     */
    val deleteCommunityButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            Text(
                "Delete community",
                color = MaterialTheme.colorScheme.error,
            )
        }
    val membershipErrorText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Your membership could not be loaded. Refresh the community to try again.",
            modifier = Modifier.padding(16.dp),
        )
    }
    /**
     * Unlike the other button labels, this one has no RowScope receiver, so it fits slots typed as
     * a plain composable lambda.
     */
    val confirmChangeButtonText: @Composable () -> Unit = { Text("Confirm change") }
    val confirmButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Confirm") }
    val cancelButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Cancel") }
    val inviteContactsText: @Composable () -> Unit = { Text("Invite contacts") }
    val noAdditionalContactsText: @Composable LazyItemScope.() -> Unit =
        { Text("No additional contacts available. Add contacts first.") }
    val sendInvitationsButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Send invitations") }
    val cancelInvitationButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Cancel") }
    val addAGroupText: @Composable () -> Unit = { Text("Add a group") }
    /**
     * This message pads only vertically, unlike the 16.dp on all sides of the other list messages,
     * while noAdditionalContactsText above has no padding at all.
     */
    val noEligibleGroupsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No eligible groups. Create a group or become a group admin first.",
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }
    val closeButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Close") }
    val retryButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Retry") }
    val dismissButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Dismiss") }
    val nameLabelText: @Composable () -> Unit = { Text("Name") }
    /**
     * This shows the same text as cancelButtonText and cancelInvitationButtonText but is a
     * separate instance, so editing one changes only the call sites that use it.
     */
    val cancelEditButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Cancel") }
    val saveButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        { Text("Save") }
    val descriptionLabelText: @Composable () -> Unit = { Text("Description") }
}
