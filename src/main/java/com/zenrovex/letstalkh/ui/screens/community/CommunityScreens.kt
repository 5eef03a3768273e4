/*
 * Community screens driven by a CommunityViewModel: the list of communities, one community's page,
 * and small pieces the group actions use. Both screens read model fields such as busy, error,
 * communities, detail, me, isAdmin and eligibleGroups. Model actions take a completion callback
 * that closes a dialog or navigates. On the detail page, every destructive or role change goes
 * through one confirmation slot holding a message and an action; a single dialog shows it, clears
 * it, then runs the action. Local flags open the edit, invite and link dialogs.
 */
package com.zenrovex.letstalkh.ui.screens.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.network.CommunityGroupDto
import com.zenrovex.letstalkh.data.network.CommunityMemberDto
import com.zenrovex.letstalkh.ui.components.LocalAppConfiguration

/**
 * The communities the user belongs to or is invited to; a new one is created from here and opens
 * at once ([onOpenCommunity] gets its id). The model is in list mode: no communityId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitiesScreen(
    onBack: () -> Unit,
    onOpenCommunity: (String) -> Unit,
    viewModel: CommunityViewModel = hiltViewModel(),
) {
    var creating by remember { mutableStateOf(false) }
    // Creation is allowed unless the app configuration forbids it; with no configuration provided,
    // it stays allowed.
    val creationAllowed = LocalAppConfiguration.current?.allows("community_creation") ?: true

    Scaffold(
        topBar = {
            TopAppBar(
                title = CommunityScreensSingletons.communitiesTitleText,
                navigationIcon = { IconButton(onClick = onBack, content = CommunityScreensSingletons.backIcon) },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }, enabled = !viewModel.busy, content = CommunityScreensSingletons.refreshCommunitiesIcon)
                },
            )
        },
        floatingActionButton = {
            if (creationAllowed) {
                ExtendedFloatingActionButton(
                    onClick = { creating = true },
                    icon = CommunityScreensSingletons.addIcon,
                    text = CommunityScreensSingletons.newCommunityText,
                )
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Any error sits at the top of the list with retry and dismiss buttons.
            viewModel.error?.let { message -> item { ErrorRow(message, viewModel) } }
            // The empty message waits until the model is idle, so it does not flash during a first
            // load.
            if (viewModel.communities.isEmpty() && !viewModel.busy) {
                item { Text("No communities yet.", modifier = Modifier.padding(16.dp)) }
            }
            // Rows are keyed by community id. A blank description passes null, so the item has no
            // second line.
            items(viewModel.communities, key = { it.id }) { community ->
                ListItem(
                    headlineContent = { Text(community.name) },
                    supportingContent = if (community.description.isNotBlank()) {
                        { Text(community.description) }
                    } else null,
                    leadingContent = CommunityScreensSingletons.groupsIcon,
                    trailingContent = CommunityScreensSingletons.chevronRightIcon,
                    modifier = Modifier.clickable { onOpenCommunity(community.id) },
                )
                HorizontalDivider()
            }
        }
    }

    // The dialog stays open while creating. Only the create callback closes it, and then opens the
    // new community with the returned id.
    if (creating) {
        CommunityEditDialog(
            title = "New community",
            initialName = "",
            initialDescription = "",
            busy = viewModel.busy,
            onDismiss = { creating = false },
            onSave = { name, description ->
                viewModel.create(name, description) { id -> creating = false; onOpenCommunity(id) }
            },
        )
    }
}

/**
 * One community: an invitation to answer, its linked groups (opening one joins it first when
 * needed, then [onOpenGroup] gets the group id) and its members. Admins edit it, invite contacts,
 * link groups they administer, change roles, remove members and delete it; anyone may leave.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunityDetailScreen(
    onBack: () -> Unit,
    onOpenGroup: (String) -> Unit,
    viewModel: CommunityViewModel = hiltViewModel(),
) {
    // me is the user's own member entry. When it is null, the page shows a membership error and
    // offers no leave button.
    val detail = viewModel.detail
    val me = viewModel.me
    val isAdmin = viewModel.isAdmin
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    // One slot for all confirmations: a message and the action to run once the user agrees; null
    // means no dialog. Leave, delete, unlink, role change and remove all go through it.
    val confirmation = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    var editing by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    var linking by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.community?.name ?: "Community") },
                navigationIcon = { IconButton(onClick = onBack, content = CommunityScreensSingletons.detailBackIcon) },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }, enabled = !viewModel.busy, content = CommunityScreensSingletons.refreshCommunityIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            viewModel.error?.let { message -> item { ErrorRow(message, viewModel) } }
            // Until detail loads, the list holds at most the error row.
            if (detail == null) return@LazyColumn
            item {
                Column(Modifier.padding(16.dp)) {
                    if (detail.community.description.isNotBlank()) Text(detail.community.description)
                    // A "waiting" status marks an unanswered invitation. Accepting passes an empty
                    // completion and stays here; declining passes onBack, so the page closes after
                    // the answer.
                    if (me?.status == "waiting") {
                        Text("You are invited to this community.", modifier = Modifier.padding(vertical = 8.dp))
                        Row {
                            Button(onClick = { viewModel.respond(true) {} }, enabled = !viewModel.busy, content = CommunityScreensSingletons.acceptButtonText)
                            OutlinedButton(
                                onClick = { viewModel.respond(false, onBack) },
                                enabled = !viewModel.busy,
                                modifier = Modifier.padding(start = 12.dp),
                                content = CommunityScreensSingletons.declineButtonText,
                            )
                        }
                    }
                    // Adding a group opens its dialog and starts loading eligible groups at the
                    // same time, so the dialog may at first show an empty list while busy.
                    if (isAdmin) {
                        Row(Modifier.padding(top = 8.dp)) {
                            TextButton(onClick = { editing = true }, content = CommunityScreensSingletons.editDetailsButtonText)
                            TextButton(onClick = { inviting = true }, content = CommunityScreensSingletons.inviteMembersButtonText)
                            TextButton(
                                onClick = { linking = true; viewModel.loadEligibleGroups() },
                                content = CommunityScreensSingletons.addGroupButtonText,
                            )
                        }
                    }
                }
            }
            if (me == null) item(content = CommunityScreensSingletons.membershipErrorText)
            item { SectionTitle("Groups") }
            if (detail.groups.isEmpty()) item(content = CommunityScreensSingletons.noGroupsText)
            // Groups and members share one lazy list, so their keys carry "g_" and "m_" prefixes
            // and stay distinct even if a group id equals a pin. Open, join and unlink actions
            // appear only to a member whose status is "joined".
            items(detail.groups, key = { "g_" + it.id }) { group ->
                ListItem(
                    headlineContent = { Text(group.name) },
                    supportingContent = { Text("${group.member_count} members") },
                    leadingContent = CommunityScreensSingletons.groupsIcon,
                    trailingContent = {
                        if (me?.status == "joined") CommunityGroupActions(viewModel, group, onOpenGroup, confirmation)
                    },
                )
            }
            item { SectionTitle("Members") }
            // A member's name comes from the first contact with the same user id or the same pin
            // ignoring case. A missing contact or a blank display name falls back to the pin. The
            // user's own row reads "You", and admins get a menu on every row except their own.
            items(detail.members, key = { "m_" + it.pin }) { member ->
                val name = contacts.firstOrNull { it.userId == member.user_id || it.pin.equals(member.pin, true) }
                    ?.displayName?.ifBlank { null } ?: member.pin
                MemberRow(
                    member = member,
                    name = if (member.user_id == me?.user_id) "You" else name,
                    manage = isAdmin && member.user_id != me?.user_id,
                    confirmation = confirmation,
                    viewModel = viewModel,
                )
            }
            // Leaving removes the user's own entry, then calls onBack. Deleting is offered only to
            // admins and also leaves on completion; both wait for confirmation.
            if (me != null) {
                item {
                    Column(Modifier.padding(16.dp)) {
                        TextButton(
                            onClick = { confirmation.value = "Leave this community?" to { viewModel.remove(me, onBack) } },
                            content = CommunityScreensSingletons.leaveCommunityButtonText,
                        )
                        if (isAdmin) {
                            TextButton(
                                onClick = { confirmation.value = "Delete this community for everyone?" to { viewModel.delete(onBack) } },
                                content = CommunityScreensSingletons.deleteCommunityButtonText,
                            )
                        }
                    }
                }
            }
        }
    }

    // The slot is cleared before the action runs, so the action runs once, and a new confirmation
    // set by the action is not wiped. Dismissing or cancelling only clears the slot.
    confirmation.value?.let { (message, action) ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            title = CommunityScreensSingletons.confirmChangeButtonText,
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { confirmation.value = null; action() }, content = CommunityScreensSingletons.confirmButtonText)
            },
            dismissButton = {
                TextButton(onClick = { confirmation.value = null }, content = CommunityScreensSingletons.cancelButtonText)
            },
        )
    }

    // Prefilled with the current name and description. It closes only when edit calls back.
    if (editing && detail != null) {
        CommunityEditDialog(
            title = "Edit details",
            initialName = detail.community.name,
            initialDescription = detail.community.description,
            busy = viewModel.busy,
            onDismiss = { editing = false },
            onSave = { name, description -> viewModel.edit(name, description) { editing = false } },
        )
    }

    if (inviting && detail != null) {
        // Contacts already listed as members, invited ones included, are left out. Pins are
        // compared in upper case, so member "ab12" hides contact "AB12".
        val present = detail.members.map { it.pin.uppercase() }.toSet()
        val candidates = contacts.filter { it.pin.uppercase() !in present }
        // The selection is remembered inside this branch, so closing the dialog forgets it and a
        // reopened dialog starts empty. Sending needs something selected and an idle model; the
        // dialog closes when invite calls back.
        val selected = remember { mutableStateOf(emptySet<String>()) }
        AlertDialog(
            onDismissRequest = { inviting = false },
            title = CommunityScreensSingletons.inviteContactsText,
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (candidates.isEmpty()) item(content = CommunityScreensSingletons.noAdditionalContactsText)
                    items(candidates.size, key = { candidates[it].pin }) { index ->
                        ContactItemContent(this, index, candidates, viewModel, selected)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.invite(selected.value.toList()) { inviting = false } },
                    enabled = selected.value.isNotEmpty() && !viewModel.busy,
                    content = CommunityScreensSingletons.sendInvitationsButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { inviting = false }, content = CommunityScreensSingletons.cancelInvitationButtonText)
            },
        )
    }

    // The list comes from the loadEligibleGroups call started by the add button, and the empty
    // message waits until the model is idle. Tapping a group links it and closes the dialog on
    // completion. A group with a blank name shows its id.
    if (linking) {
        AlertDialog(
            onDismissRequest = { linking = false },
            title = CommunityScreensSingletons.addAGroupText,
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    if (viewModel.eligibleGroups.isEmpty() && !viewModel.busy) item(content = CommunityScreensSingletons.noEligibleGroupsText)
                    items(viewModel.eligibleGroups, key = { it.id }) { group ->
                        TextButton(
                            onClick = { viewModel.link(group.id) { linking = false } },
                            enabled = !viewModel.busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(group.name.ifBlank { group.id }, modifier = Modifier.weight(1f)) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { linking = false }, content = CommunityScreensSingletons.closeButtonText)
            },
        )
    }
}

/** Opens a linked group; a group the user has not joined yet is joined first. */
internal fun openGroupAction(model: CommunityViewModel, dto: CommunityGroupDto, onOpenGroup: (String) -> Unit) {
    model.openGroup(dto, onOpenGroup)
}

/** An admin's action on a linked group: asks, then unlinks it from the community. */
internal fun adminAction(
    dto: CommunityGroupDto,
    model: CommunityViewModel,
    confirmation: MutableState<Pair<String, () -> Unit>?>,
) {
    // Only fills the confirmation slot; unlink runs if the user confirms in the detail page's
    // dialog.
    confirmation.value = "Remove ${dto.name} from this community?" to { model.unlink(dto.id) }
}

/**
 * Labels the group action: "Open" for a joined group, "Join" for any other.
 */
@Composable
internal fun TextButtonLabel(dto: CommunityGroupDto) {
    Text(if (dto.joined) "Open" else "Join")
}

@Composable
internal fun CommunityAdminIcon() {
    CommunityScreensSingletons.removeGroupIcon()
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Retry reloads through refresh; dismiss only clears the error and does not reload.
 */
@Composable
private fun ErrorRow(message: String, viewModel: CommunityViewModel) {
    Column(Modifier.padding(16.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Row {
            TextButton(onClick = { viewModel.refresh() }, content = CommunityScreensSingletons.retryButtonText)
            TextButton(onClick = { viewModel.clearError() }, content = CommunityScreensSingletons.dismissButtonText)
        }
    }
}

@Composable
private fun MemberRow(
    member: CommunityMemberDto,
    name: String,
    manage: Boolean,
    confirmation: MutableState<Pair<String, () -> Unit>?>,
    viewModel: CommunityViewModel,
) {
    // Each row has its own menu state, so opening one member's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    // The subtitle combines role and invite state; for example, an invited admin reads "Admin ·
    // Invited".
    ListItem(
        headlineContent = { Text(name) },
        supportingContent = {
            Text(
                (if (member.role == "admin") "Admin" else "Member") + if (member.status == "waiting") " · Invited" else "",
                style = MaterialTheme.typography.bodySmall,
            )
        },
        trailingContent = {
            if (manage) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Manage $name") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Role changes are offered only to joined members, so an invited member
                        // can only be removed. Both actions go through the confirmation slot.
                        // Removing here passes an empty completion, so the admin stays on the
                        // page, whereas leaving passes onBack.
                        if (member.status == "joined") {
                            DropdownMenuItem(
                                text = { Text(if (member.role == "admin") "Dismiss as admin" else "Make admin") },
                                onClick = {
                                    menuOpen = false
                                    confirmation.value = "Change the admin role for $name?" to { viewModel.role(member) }
                                },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("Remove") },
                            onClick = {
                                menuOpen = false
                                confirmation.value = "Remove $name from this community?" to { viewModel.remove(member) {} }
                            },
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun CommunityEditDialog(
    title: String,
    initialName: String,
    initialDescription: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // The fields take the initial values once. remember has no keys, so later changes to those
    // values do not reset text being typed. Save needs a non-blank name and an idle model, the
    // description may be blank, and the dialog stays open until the caller closes it.
    var name by remember { mutableStateOf(initialName) }
    var description by remember { mutableStateOf(initialDescription) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = CommunityScreensSingletons.nameLabelText,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = CommunityScreensSingletons.descriptionLabelText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(name, description) },
                enabled = name.isNotBlank() && !busy,
                content = CommunityScreensSingletons.saveButtonText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CommunityScreensSingletons.cancelEditButtonText) },
    )
}
