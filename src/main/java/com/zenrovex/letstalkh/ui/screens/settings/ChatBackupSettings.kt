/*
 * Builds the chat backup settings page. Local state is read from preferences once, and each change
 * is written back at once. Changes to the folder, frequency, Wi-Fi or cellular all go through the
 * local schedule helper, which schedules ChatBackupJob again. A manual backup or a restore starts
 * from a system document picker, and the picker's result goes to the view model's export or
 * restore. Busy state, progress and messages come from the view model.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.service.ChatBackupJob
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.text.DateFormat
import java.time.LocalDateTime
import java.util.Date

/**
 * Chat backup: an encrypted backup into the picked folder now or on a schedule ([ChatBackupJob]),
 * and a restore from a backup file.
 */
@Composable
internal fun ChatBackupSettings(onBack: () -> Unit, vm: BackupSettingsViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val preferences = vm.preferences
    // The folder is the tree URI string saved from the picker. A blank value counts as no folder
    // chosen.
    var folder by remember { mutableStateOf(preferences.backupValue("tree")) }
    // The backup password is kept only in this state. It reaches preferences only when a frequency
    // is picked, and it is never read back from them here.
    var password by remember { mutableStateOf("") }
    // Media kinds are stored as one comma-joined string. Splitting it and dropping blanks turns
    // "image,,video" into the set {image, video}.
    var media by remember { mutableStateOf(preferences.backupValue("media").split(',').filter(String::isNotBlank).toSet()) }
    // Frequency defaults to "off", Wi-Fi to on and cellular to off. The two flags are stored as
    // the strings "true" or "false".
    var frequency by remember { mutableStateOf(preferences.backupValue("frequency", "off")) }
    var wifi by remember { mutableStateOf(preferences.backupValue("wifi", "true") == "true") }
    var cellular by remember { mutableStateOf(preferences.backupValue("cellular", "false") == "true") }
    var restorePassword by remember { mutableStateOf("") }
    // Saves the frequency first, then asks ChatBackupJob to schedule it. A thrown error is shown
    // through vm.message instead of crashing, and the radio still moves to the new value.
    fun schedule(value: String) {
        preferences.saveBackupValue("frequency", value)
        runCatching { ChatBackupJob.schedule(context, value) }.onFailure { vm.message = it.message }
        frequency = value
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) {
            // A persisted read and write grant keeps access to the folder after this process ends.
            // If taking the grant fails, the error is ignored and the folder is still saved.
            runCatching { context.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
            preferences.saveBackupValue("tree", tree.toString())
            folder = tree.toString()
            // A new folder schedules the job again with the frequency already chosen, just as the
            // Wi-Fi and cellular switches do.
            schedule(frequency)
        }
    }
    // The password is read when the save picker returns, so the text in the field at that moment
    // is used. The suggested file name comes from the button below.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) vm.export(uri, password.toCharArray(), media) {}
    }
    // Restore reads restorePassword when the file is picked, and clears the field right after
    // passing it on.
    val restorer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { vm.restore(uri, restorePassword.toCharArray()); restorePassword = "" }
    }
    SettingsPage("Chat backup", onBack) {
        SettingsScroll {
            Text("Back up your chats to a folder you choose, encrypted with a password. Keep the password: without it the backup cannot be restored.", style = messageTextStyle(13))
            // last_backup is read as epoch milliseconds for Date. A missing or non-numeric value
            // shows "Never".
            val last = preferences.backupValue("last_backup").toLongOrNull()
            Text("Last backup: " + (last?.let { DateFormat.getDateTimeInstance().format(Date(it)) } ?: "Never"), color = SettingsMuted, style = messageTextStyle(12))
            preferences.backupValue("error").takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Backup password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            Text("Include media", style = messageTextStyle(12))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each toggle writes the whole set back, so the stored string always matches the
                // checkboxes. For example, unticking Videos in {image, video} saves "image".
                listOf("image" to "Photos", "video" to "Videos", "audio" to "Audio", "document" to "Documents").forEach { (kind, label) ->
                    Row(Modifier.toggleable(kind in media, role = Role.Checkbox) { media = if (it) media + kind else media - kind; preferences.saveBackupValue("media", media.joinToString(",")) }, verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox has no click handler of its own: the whole row is the
                        // toggle target, so tapping the label works too.
                        Checkbox(kind in media, null)
                        Text(label, style = messageTextStyle(11))
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The suggested file name holds the current local time, with each ':' changed to
                // '-'. The button needs the view model to be idle and a password to be typed.
                SettingsPill(if (vm.busy) "Backing up…" else "Back up now", {
                    saver.launch("letstalkh-${LocalDateTime.now().toString().replace(':', '-')}.ltbackup")
                }, enabled = !vm.busy && password.isNotBlank(), red = true)
                // Cancel is offered only while a backup is running.
                if (vm.busy) SettingsPill("Cancel", vm::cancel)
            }
            if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (vm.progress.isNotBlank()) Text(vm.progress, style = messageTextStyle(12))
            vm.message?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }

            Text("Automatic backup", style = messageTextStyle(14))
            // Only the last path segment of the tree URI is shown as the folder name.
            SettingsRow("Backup folder", folder.takeIf { it.isNotBlank() }?.let { Uri.parse(it).lastPathSegment } ?: "Choose a folder", glyph = SettingsGlyph.ChatBackup, onClick = { picker.launch(null) })
            Row(verticalAlignment = Alignment.CenterVertically) {
                listOf("off" to "Off", "daily" to "Daily", "weekly" to "Weekly", "monthly" to "Monthly").forEach { (value, label) ->
                    Row(Modifier.selectable(frequency == value, role = Role.RadioButton) {
                        // A typed password is stored before scheduling. If the field is empty, any
                        // password stored earlier stays as it was.
                        if (password.isNotBlank()) preferences.saveBackupValue("password", password)
                        schedule(value)
                    }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(frequency == value, null)
                        Text(label, style = messageTextStyle(11))
                    }
                }
            }
            // Each network switch saves its flag and then schedules again with the current
            // frequency. The cellular switch below does the same.
            SettingsRow("Back up over Wi-Fi", null, onClick = null, modifier = Modifier.toggleable(wifi, role = Role.Switch) { wifi = it; preferences.saveBackupValue("wifi", it.toString()); schedule(frequency) }, trailing = {
                Switch(wifi, null)
            })
            SettingsRow("Back up over cellular", null, onClick = null, modifier = Modifier.toggleable(cellular, role = Role.Switch) { cellular = it; preferences.saveBackupValue("cellular", it.toString()); schedule(frequency) }, trailing = {
                Switch(cellular, null)
            })

            Text(settingsLabel("Restore"), style = messageTextStyle(14))
            OutlinedTextField(restorePassword, { restorePassword = it }, Modifier.fillMaxWidth(), label = { Text("Password of the backup") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // Restore accepts any file type. It is enabled only when idle and a restore password
            // is typed.
            SettingsPill("Restore from backup", { restorer.launch(arrayOf("*/*")) }, enabled = !vm.busy && restorePassword.isNotBlank())
        }
    }
}
