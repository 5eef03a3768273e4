/*
 * Shows a group's header, the actions open to the user and the member list, all driven by
 * GroupInfoViewModel's flows. The user's own entry is found among the members not marked
 * "removed", and its status decides what appears: "waiting" shows the accept and decline buttons,
 * and "joined" shows fade messages, add members (admins only) and exit. Actions that need
 * confirming set one shared message-and-action pair; a single AlertDialog shows it and runs the
 * action only when confirmed. Editing the details opens GroupDetailsEditorDialog, which closes
 * only through the callback given to saveGroupDetails. InfoRow and GroupMemberItem draw the
 * clickable rows and member entries.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.network.appBackendEndpoint
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * An empty message means no confirmation is pending: the dialog is shown only when the message is
 * not empty, so a request must always carry a non-empty message.
 */
private val NoConfirmation: Pair<String, () -> Unit> = "" to {}

/**
 * The group's details and members. An invited user accepts or declines here; admins (and members,
 * when the settings allow) edit the name, description and photo; admins add and remove members,
 * make or unmake admins and open the group's settings; anyone joined may exit ([onExit] once the
 * server has let them go, and after a declined invitation).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(
    onBack: () -> Unit,
    onGroupSettings: (String) -> Unit,
    onAddMembers: (String) -> Unit,
    onFadeMessages: (String) -> Unit,
    onExit: () -> Unit,
    viewModel: GroupInfoViewModel = hiltViewModel(),
) {
    val group by viewModel.groupInfo.collectAsStateWithLifecycle()
    val roster by viewModel.members.collectAsStateWithLifecycle()
    // Members who left or were removed stay in the roster with that status; they are not shown.
    val members = roster.filter { it.status != "removed" }
    // Both States are kept as objects as well as read as values, because the member rows below
    // receive the States themselves.
    val isAdminState = viewModel.isAdmin.collectAsStateWithLifecycle()
    val busyState = viewModel.busy.collectAsStateWithLifecycle()
    val isAdmin by isAdminState
    val busy by busyState
    val canEdit by viewModel.canEdit.collectAsStateWithLifecycle()
    val actionError by viewModel.actionError.collectAsStateWithLifecycle()
    val saving by viewModel.saving.collectAsStateWithLifecycle()
    val saveError by viewModel.saveError.collectAsStateWithLifecycle()
    // The user's own entry is looked up only among visible members, so a user marked "removed" has
    // none; then the invitation prompt, the joined-only rows and exit all stay hidden.
    val me = members.firstOrNull { viewModel.isMe(it) }
    // Only the exact status "waiting" counts; with no entry of their own, the user is not treated
    // as invited.
    val invited = me?.status == "waiting"
    // Message and action live in one Pair, so a single write changes both together and the dialog
    // never shows one request's text with another's action.
    val confirmation = remember { mutableStateOf(NoConfirmation) }
    var menuOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        group?.name ?: "Group info",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack, content = `ComposableSingletons$GroupInfoScreenKt`.getBackIcon())
                },
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }, content = `ComposableSingletons$GroupInfoScreenKt`.getMenuIcon())
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // The edit entry appears only when canEdit allows it; the previous
                            // save error is cleared first so a new editor does not open showing an
                            // old failure.
                            if (canEdit) {
                                DropdownMenuItem(
                                    text = `ComposableSingletons$GroupInfoScreenKt`.getEditGroupDetailsMenuText(),
                                    onClick = { menuOpen = false; viewModel.clearSaveError(); editing = true },
                                )
                            }
                            // Group settings is offered to every viewer of this screen, whatever
                            // their role or status.
                            DropdownMenuItem(
                                text = `ComposableSingletons$GroupInfoScreenKt`.getGroupSettingsMenuText(),
                                onClick = { menuOpen = false; onGroupSettings(viewModel.groupId) },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LetsTalkhPrimary),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface),
        ) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When mediaUrl gives null, no URL is passed and the avatar falls back to the
                    // group name.
                    ContactAvatarPrimary(
                        profilePicUrl = appBackendEndpoint.mediaUrl(group?.profilePicUrl)?.toString(),
                        displayName = group?.name.orEmpty(),
                        size = 96.dp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(group?.name.orEmpty(), color = AppColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // A null, empty or whitespace-only description is hidden along with its
                    // spacer.
                    if (!group?.description.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(group?.description.orEmpty(), color = AppColors.muted, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(4.dp))
                    // The count uses the visible members: a roster of 5 with one "removed" and one
                    // "waiting" shows "4 members", since invitees who have not answered are
                    // counted.
                    Text("Group · ${members.size} members", color = AppColors.muted, style = MaterialTheme.typography.bodySmall)
                    if (invited) {
                        Spacer(Modifier.height(16.dp))
                        Text("You are invited to this group.", color = AppColors.text)
                        Spacer(Modifier.height(8.dp))
                        Row {
                            // Accepting passes an empty callback, so the user stays here once in
                            // the group; declining passes onExit. Both buttons are disabled while
                            // busy.
                            Button(
                                onClick = { viewModel.respond(true) {} },
                                enabled = !busy,
                                colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary),
                                content = `ComposableSingletons$GroupInfoScreenKt`.getAcceptInvitationButtonText(),
                            )
                            Spacer(Modifier.width(12.dp))
                            OutlinedButton(
                                onClick = { viewModel.respond(false, onExit) },
                                enabled = !busy,
                                content = `ComposableSingletons$GroupInfoScreenKt`.getDeclineButtonText(),
                            )
                        }
                    }
                    // A failed action shows its message with a retry button, enabled only while
                    // nothing is busy; the handler is remembered per view model.
                    actionError?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(it, color = MaterialTheme.colorScheme.error)
                        TextButton(
                            onClick = remember(viewModel) { RefreshReference(viewModel) },
                            enabled = !busy,
                            content = `ComposableSingletons$GroupInfoScreenKt`.getRefreshAndTryAgainButtonText(),
                        )
                    }
                    // A second way into the editor, with the same rule of clearing the old save
                    // error before opening.
                    if (canEdit) {
                        Spacer(Modifier.height(12.dp))
                        OutlinedButton(
                            onClick = { viewModel.clearSaveError(); editing = true },
                            content = `ComposableSingletons$GroupInfoScreenKt`.getEditGroupDetailsButtonContent(),
                        )
                    }
                }
            }
            // Only a joined member sees these rows; "Add members" also needs the admin flag, so a
            // waiting invitee sees neither.
            if (me?.status == "joined") {
                item {
                    HorizontalDivider(thickness = 8.dp, color = AppColors.soft)
                    InfoRow("Fade messages") { onFadeMessages(viewModel.groupId) }
                    if (isAdmin) InfoRow("Add members") { onAddMembers(viewModel.groupId) }
                }
            }
            item(content = `ComposableSingletons$GroupInfoScreenKt`.getMembersHeader())
            // Each member row gets the admin and busy States and the shared confirmation, so its
            // actions can go through the same dialog as exit.
            val row = ItemContent(members, viewModel, isAdminState, busyState, confirmation)
            // Rows are keyed by memberPin, so PINs must be unique among the visible members.
            items(members.size, key = { members[it].memberPin }) { index -> row(this, index) }
            if (me?.status == "joined") {
                item {
                    HorizontalDivider(thickness = 8.dp, color = AppColors.soft)
                    InfoRow("Exit group", color = MaterialTheme.colorScheme.error) {
                        // Exit only queues a confirmation; exitGroup runs, with onExit for
                        // afterwards, only if the user confirms in the dialog.
                        confirmation.value = "Exit this group?" to { viewModel.exitGroup(onExit) }
                    }
                }
            }
        }
    }

    // The dialog is outside the Scaffold, so it lies over the whole screen whenever a request is
    // pending.
    if (confirmation.value.first.isNotEmpty()) {
        val (message, action) = confirmation.value
        // Confirming clears the pending request and then runs its action, while dismissing or
        // cancelling clears it and runs nothing.
        AlertDialog(
            onDismissRequest = { confirmation.value = NoConfirmation },
            title = `ComposableSingletons$GroupInfoScreenKt`.getConfirmChangeTitle(),
            text = { Text(message) },
            confirmButton = {
                TextButton(
                    onClick = { confirmation.value = NoConfirmation; action() },
                    content = `ComposableSingletons$GroupInfoScreenKt`.getConfirmButtonText(),
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmation.value = NoConfirmation },
                    content = `ComposableSingletons$GroupInfoScreenKt`.getCancelConfirmButtonText(),
                )
            },
        )
    }

    // Copying to a local lets the null check smart-cast the delegated value for the editor call.
    val current = group
    // If the group is not loaded, the editor stays hidden even with editing set, and it reappears
    // once group info returns.
    if (editing && current != null) {
        // The editor closes only when saveGroupDetails calls the given callback; until then saving
        // and saveError feed the dialog, so a failed save keeps it open with its message.
        GroupDetailsEditorDialog(
            group = current,
            saving = saving,
            error = saveError,
            onDismiss = { editing = false },
            onSave = { name, description, picked, remove ->
                viewModel.saveGroupDetails(name, description, picked, remove) { editing = false }
            },
        )
    }
}

/**
 * clickable comes before padding, so the whole padded, full-width row is the tap target.
 */
@Composable
private fun InfoRow(label: String, color: Color = AppColors.text, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        color = color,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * One member: avatar, name ("You" for the user), role and, for an invitation not yet answered,
 * "Waiting". An admin gets a menu to change the member's admin role and to remove them.
 */
@Composable
internal fun GroupMemberItem(
    member: GroupMemberEntity,
    isMe: Boolean,
    canManage: Boolean,
    onChangeRole: (() -> Unit)?,
    onRemove: (() -> Unit)?,
) {
    // Each member row keeps its own menu-open flag, so opening one row's menu leaves the others
    // closed.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank display name, such as "" or "  ", falls back to the member's PIN, both for the
        // avatar and the name below.
        ContactAvatarPrimary(
            profilePicUrl = appBackendEndpoint.mediaUrl(member.profilePicUrl)?.toString(),
            displayName = member.displayName.ifBlank { member.memberPin },
            size = 44.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The user's own row always says "You", whatever the stored name is.
            Text(
                if (isMe) "You" else member.displayName.ifBlank { member.memberPin },
                color = AppColors.text,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the exact role "admin" gets the label.
            if (member.role == "admin") {
                Text("Group admin", color = AppColors.accent, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The "Waiting" tag marks a member whose status is "waiting".
        if (member.status == "waiting") {
            Surface(shape = RoundedCornerShape(12.dp), color = AppColors.soft, content = `ComposableSingletons$GroupInfoScreenKt`.getWaitingLabel())
        }
        // The manage button appears only when canManage holds and at least one action is given;
        // with both actions null, even an admin sees no button.
        if (canManage && (onChangeRole != null || onRemove != null)) {
            Box {
                IconButton(onClick = { menuOpen = true }, content = `ComposableSingletons$GroupInfoScreenKt`.getManageMemberIcon())
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    if (onChangeRole != null) {
                        // The label follows the member's current role: an admin is offered
                        // dismissal, anyone else promotion.
                        DropdownMenuItem(
                            text = { Text(if (member.role == "admin") "Dismiss as admin" else "Make group admin") },
                            onClick = { menuOpen = false; onChangeRole() },
                        )
                    }
                    if (onRemove != null) {
                        // Removing calls onRemove as given; this row does not ask for confirmation
                        // itself.
                        DropdownMenuItem(
                            text = { Text("Remove from group") },
                            onClick = { menuOpen = false; onRemove() },
                        )
                    }
                }
            }
        }
    }
}
