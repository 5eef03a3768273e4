/*
 * Shows the group's five permission switches and an admin-transfer dialog, all driven by
 * GroupSettingsViewModel. Settings and members are collected as lifecycle-aware state, and whether
 * the user is an admin is worked out again on each recomposition from the member list rather than
 * stored. Each switch sends an UpdateGroupSettingsBody that sets only its own field. Every control
 * is disabled while viewModel.busy is set. The data is refreshed each time the screen resumes, and
 * the transfer dialog's selection is reset each time it opens.
 */
package com.zenrovex.letstalkh.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenrovex.letstalkh.data.network.UpdateGroupSettingsBody
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * The group's permissions: whether members may send messages, edit the group's details, take
 * screenshots and record calls. Only a joined admin can change them or hand the admin role to
 * another joined member.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupSettingsScreen(
    onBack: () -> Unit,
    viewModel: GroupSettingsViewModel = hiltViewModel(),
) {
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val members by viewModel.members.collectAsStateWithLifecycle()
    // Only the user's own entry counts, and only when it is both joined and admin. An admin entry
    // with any other status leaves every switch disabled.
    val isAdmin = members.any { viewModel.isMe(it) && it.status == "joined" && it.role == "admin" }
    // Role is not checked, so other admins also appear as transfer targets; the user's own entry
    // never does.
    val candidates = members.filter { it.status == "joined" && !viewModel.isMe(it) }
    var transferOpen by remember { mutableStateOf(false) }
    // An empty string means no one is chosen, and that keeps the Transfer button disabled.
    val selected = remember { mutableStateOf("") }

    // This runs on the first resume and on every later one, so returning from another screen
    // reloads settings and members. No cleanup is needed on pause.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        PauseOrDisposeEffect(this)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$GroupSettingsScreenKt`.groupSettingsTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = `ComposableSingletons$GroupSettingsScreenKt`.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LetsTalkhPrimary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface)
                .padding(16.dp),
        ) {
            // A local copy lets the null checks below apply to one value. Until settings load, the
            // switches show the fallbacks: sending allowed, every other permission off.
            val current = settings
            SettingSwitch("Members can send messages", current?.allowSendMessages ?: true, isAdmin && !viewModel.busy) {
                // Only this field is named; the body's other fields take the constructor's
                // defaults.
                viewModel.updateSetting(UpdateGroupSettingsBody(allow_send_messages = it))
            }
            SettingSwitch("Members can edit group details", current?.allowEditGroupSettings ?: false, isAdmin && !viewModel.busy) {
                viewModel.updateSetting(UpdateGroupSettingsBody(allow_edit_group_settings = it))
            }
            SettingSwitch("Allow screenshots", current?.allowScreenshot ?: false, isAdmin && !viewModel.busy) {
                viewModel.updateSetting(UpdateGroupSettingsBody(allow_screenshot = it))
            }
            SettingSwitch("Allow screenshots in video calls", current?.allowScreenshotVideoCall ?: false, isAdmin && !viewModel.busy) {
                viewModel.updateSetting(UpdateGroupSettingsBody(allow_screenshot_video_call = it))
            }
            SettingSwitch("Allow call recording", current?.allowRecordCall ?: false, isAdmin && !viewModel.busy) {
                viewModel.updateSetting(UpdateGroupSettingsBody(allow_record_call = it))
            }
            // Non-admins still see the switches, disabled, with this note under them.
            if (!isAdmin) {
                Text(
                    "Only group admins can change these settings.",
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = AppColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The view model's notice and error are shown as they are. The retry button below
            // appears only while an error is set.
            viewModel.notice?.let { Text(it, color = AppColors.accent, modifier = Modifier.padding(vertical = 8.dp)) }
            viewModel.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
                // The click handler is remembered per view model instead of being rebuilt on every
                // recomposition.
                OutlinedButton(
                    onClick = remember(viewModel) { GroupSettingsRefreshReference(viewModel) },
                    enabled = !viewModel.busy,
                    content = `ComposableSingletons$GroupSettingsScreenKt`.refreshAndTryAgainButtonText,
                )
            }
            // Opening the dialog first clears any earlier choice, so Transfer starts disabled.
            if (isAdmin) {
                Button(
                    onClick = { selected.value = ""; transferOpen = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    enabled = !viewModel.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary),
                    content = `ComposableSingletons$GroupSettingsScreenKt`.transferMyAdminRoleButtonText,
                )
            }
        }
    }

    if (transferOpen) {
        AlertDialog(
            onDismissRequest = { transferOpen = false },
            title = `ComposableSingletons$GroupSettingsScreenKt`.transferAdminRoleTitle,
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // With no other joined member, the dialog shows a single placeholder item
                    // instead of rows.
                    if (candidates.isEmpty()) {
                        item(content = `ComposableSingletons$GroupSettingsScreenKt`.noOtherMembersText)
                    } else {
                        val row = GroupMemberItem(candidates, viewModel, selected)
                        // Rows are keyed by memberPin. LazyColumn requires unique keys, so two
                        // candidates with the same pin would throw.
                        items(candidates.size, key = { candidates[it].memberPin }) { index -> row(this, index) }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.changeAdmin(selected.value) { transferOpen = false } },
                    enabled = selected.value.isNotEmpty() && !viewModel.busy,
                    content = `ComposableSingletons$GroupSettingsScreenKt`.transferButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { transferOpen = false },
                    content = `ComposableSingletons$GroupSettingsScreenKt`.cancelButtonText,
                )
            },
        )
    }
}

/**
 * The whole row is the toggle target. checked comes only from the caller, so the switch moves once
 * the caller's settings change, not when it is tapped.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, onValueChange = onChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = AppColors.text)
        // A null onCheckedChange makes the switch display-only, leaving the row's toggleable
        // modifier as the single tap target.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
