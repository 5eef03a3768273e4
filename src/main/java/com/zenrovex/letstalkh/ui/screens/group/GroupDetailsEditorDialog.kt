/*
 * Shows a modal dialog for editing a group's name, description and photo, and passes the result to
 * the caller through onSave; the caller does the saving and reports back through saving and error.
 * The draft values live in local saveable state, and the photo is tracked by two flags,
 * pickedImage and removeImage, which the handlers keep mutually exclusive. The avatar preview, the
 * Remove button and the saved arguments all come from these two flags. While saving is true, every
 * input and button is disabled and outside dismissal is ignored, so the draft cannot change
 * mid-save.
 */
package com.zenrovex.letstalkh.ui.screens.group

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.zenrovex.letstalkh.data.group.GroupEntity
import com.zenrovex.letstalkh.data.network.appBackendEndpoint
import com.zenrovex.letstalkh.ui.components.ContactAvatarPrimary

@Composable
fun GroupDetailsEditorDialog(
    group: GroupEntity,
    saving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (name: String, description: String, pickedImage: Uri?, removeImage: Boolean) -> Unit,
) {
    // Drafts are keyed on group.groupId, so opening the dialog for a different group starts again
    // from that group's stored values. rememberSaveable keeps the edits across configuration
    // changes. pickedImage is held as a string and turned back into a Uri only when saving.
    var name by rememberSaveable(group.groupId) { mutableStateOf(group.name) }
    var description by rememberSaveable(group.groupId) { mutableStateOf(group.description) }
    var pickedImage by rememberSaveable(group.groupId) { mutableStateOf<String?>(null) }
    var removeImage by rememberSaveable(group.groupId) { mutableStateOf(false) }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // takePersistableUriPermission throws when the provider grants no persistable access.
            // runCatching swallows that, so the picked image is still used for this session.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            pickedImage = uri.toString()
            // Picking a new photo cancels any pending removal.
            removeImage = false
        }
    }

    // Back presses and taps outside go through onDismissRequest, which does nothing while saving.
    // Together with imePadding and decorFitsSystemWindows = false, this keeps the dialog above the
    // keyboard. Save needs a non-blank name, clears focus first and sends trimmed text, so a name
    // of only spaces can never be submitted.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Edit group details") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    ContactAvatarPrimary(
                        profilePicUrl = when {
                            removeImage -> null
                            pickedImage != null -> pickedImage
                            else -> appBackendEndpoint.mediaUrl(group.profilePicUrl)?.toString()
                        },
                        displayName = name,
                        size = 80.dp,
                    )
                }
                TextButton(onClick = { picker.launch(arrayOf("image/*")) }, enabled = !saving) {
                    Text("Choose photo")
                }
                // The button appears only when there is something to remove. With a blank
                // profilePicUrl and no pick, it stays hidden.
                if (!removeImage && (pickedImage != null || group.profilePicUrl.isNotBlank())) {
                    TextButton(onClick = { pickedImage = null; removeImage = true }, enabled = !saving) {
                        Text("Remove photo")
                    }
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 100) name = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    singleLine = true,
                    label = { Text("Group name") },
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { if (it.length <= 1_000) description = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    minLines = 3,
                    label = { Text("Description") },
                )
                // The error text comes from the caller and stays visible until the caller clears
                // it.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                if (saving) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text("Saving group details…")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving && name.isNotBlank(),
                onClick = {
                    focusManager.clearFocus()
                    onSave(name.trim(), description.trim(), pickedImage?.let { Uri.parse(it) }, removeImage)
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(enabled = !saving, onClick = onDismiss) { Text("Cancel") }
        },
        modifier = Modifier.imePadding(),
        properties = DialogProperties(decorFitsSystemWindows = false),
    )
}
