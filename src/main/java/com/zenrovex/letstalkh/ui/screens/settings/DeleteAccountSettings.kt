/*
 * Shows an account-deletion screen that collects a PIN and password, then asks
 * DeleteAccountViewModel to delete after a confirmation dialog. The view model's busy and error
 * state set the button label, which controls are enabled and the error line. The flow runs from
 * the pill, which opens the dialog, to the dialog's Delete button, which starts deletion.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

@Composable
fun DeleteAccountSettingsScreen(settings: SettingsViewModel, onBack: () -> Unit, vm: DeleteAccountViewModel = hiltViewModel()) {
    // pin, password and confirm are remembered, so they keep their values across recompositions of
    // this screen.
    var pin by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // confirm shows the AlertDialog below; the pill sets it and each dialog button clears it.
    var confirm by remember { mutableStateOf(false) }
    SettingsPage("Delete Account", onBack) {
        SettingsScroll {
            Text("Delete your LetsTalkh account", style = messageTextStyle(20))
            Text("This permanently removes your account, contact requests, server attachments and this device’s local chats. Messages already received by other people remain on their devices. This cannot be undone.", style = messageTextStyle(13))
            // A null stored PIN shows as empty here, and pin.equals(null, true) is false, so the
            // delete pill stays disabled.
            Text("Your LetsTalkh PIN: ${settings.preferences.pin ?: ""}", style = messageTextStyle(13))
            // Input is cut to eight characters. The match against the stored PIN ignores case, so
            // "ab12" matches "AB12".
            OutlinedTextField(pin, { pin = it.take(8) }, Modifier.fillMaxWidth(), label = { Text("PIN") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Account password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            vm.error?.let { Text(it, color = AppColors.accent, style = messageTextStyle(12)) }
            // Deletion is only offered once the typed PIN matches the stored one and a password is entered
            SettingsPill(if (vm.busy) "Deleting…" else "Delete Account", { confirm = true }, enabled = !vm.busy && pin.equals(settings.preferences.pin, true) && password.isNotBlank(), red = true)
        }
    }
    // Tapping outside does nothing while busy. Delete passes the PIN and password to vm.delete,
    // then clears the password so it must be typed again.
    if (confirm) AlertDialog(
        onDismissRequest = { if (!vm.busy) confirm = false },
        title = { Text("Delete account?") },
        text = { Text("This action permanently deletes your LetsTalkh account and cannot be undone.") },
        confirmButton = { TextButton(enabled = !vm.busy, onClick = { confirm = false; vm.delete(pin, password); password = "" }) { Text("Delete") } },
        dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } },
    )
}
