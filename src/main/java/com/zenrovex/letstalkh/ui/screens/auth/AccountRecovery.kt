/*
 * Shows the recovery master key only after the user re-enters their current password, inside a
 * dialog whose window is marked secure. MasterRecoveryKeyDialog keeps the password, the revealed
 * key, an error message and a busy flag as Compose state. Pressing the button runs vm.reveal in a
 * coroutine, and on success it swaps the password field for RecoveryKeyDisplay, which shows the
 * key and can copy it. validRecoveryPassword is a separate check that the dialog does not call;
 * for example, "abc-1234" fails for a new account but passes for an existing vault.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * New accounts need 8 to 12 letters or digits; existing vaults accept any
 * password of 8 to 128 characters.
 */
fun validRecoveryPassword(value: String, existingVault: Boolean = false): Boolean =
    if (existingVault) value.length in 8..128
    else value.length in 8..12 && value.all { it.isLetterOrDigit() }

/** Password-locked viewing of the recovery master key. */
@Composable
fun MasterRecoveryKeyDialog(
    onClose: () -> Unit,
    vm: AccountRecoveryViewModel = hiltViewModel(),
) {
    var password by remember { mutableStateOf("") }
    // Null means the key has not been revealed yet; any non-null value switches the dialog into
    // display mode.
    var shown by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, this blocks dismissing the dialog, editing the password, pressing the button and
    // pressing Done, so a pending reveal cannot be abandoned halfway.
    var busy by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so removing the dialog cancels any reveal that is
    // still running.
    val scope = rememberCoroutineScope()
    // Clear the revealed key and the entered password when the screen stops.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // The error message is not cleared here, so a failure message is still shown when the
        // screen returns.
        shown = null; password = ""
    }
    // Dismiss requests are ignored while busy. SecureOn sets the secure window flag, which keeps
    // the dialog out of screenshots and the recent-apps preview.
    Dialog(
        onDismissRequest = { if (!busy) onClose() },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    ) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("LetsTalkh Recovery Master Key", style = MaterialTheme.typography.titleLarge)
                Text("Keep this key private. Anyone with a copy can sign in to your account.")
                // The let branch returns Unit, which is non-null, so the run branch composes only
                // while shown is null.
                shown?.let { RecoveryKeyDisplay(it) } ?: run {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        enabled = !busy,
                        label = { Text("Current password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    Button(
                        onClick = {
                            busy = true; error = null
                            val entered = password
                            scope.launch {
                                try {
                                    shown = vm.reveal(entered)
                                    // The field is cleared only on success; after a failure the
                                    // typed password stays so the user can retry.
                                    password = ""
                                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                                    error = e.message ?: "Could not show your recovery key."
                                } finally { busy = false }
                            }
                        },
                        enabled = !busy && password.isNotBlank(),
                    ) { Text(if (busy) "Please wait\u2026" else "Show key") }
                }
                // This line sits outside the shown/password branch, so the error text appears in
                // either mode.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                TextButton(onClick = onClose, enabled = !busy) { Text("Done") }
            }
        }
    }
}

@Composable
fun RecoveryKeyDisplay(value: String) {
    // If the clipboard service is unavailable, this is null and Copy does nothing.
    val clipboard = LocalContext.current.getSystemService(ClipboardManager::class.java)
    Column {
        Text(value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyLarge)
        // The clip is flagged as sensitive so the system keeps it out of clipboard previews.
        TextButton(
            onClick = { clipboard?.setPrimaryClip(ClipData.newPlainText(
                "LetsTalkh Recovery Master Key", value,
            ).apply { description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            } }) },
        ) { Text("Copy") }
    }
}
