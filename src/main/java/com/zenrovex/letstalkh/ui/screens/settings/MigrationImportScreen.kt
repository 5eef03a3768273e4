/*
 * Gathers a migration source and the unlock details, then passes them to the view model's import.
 * The source is either a QR payload held by the view model, from the camera or an uploaded image,
 * or a file URI kept here. An accepted QR clears the file and a picked file clears the QR. The
 * unlock form appears only once a source exists, and import's callback runs onImported. Busy
 * state, progress, errors and the expiry dialog all come from the view model.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.screens.auth.validRecoveryPassword
import com.zenrovex.letstalkh.ui.screens.contacts.QrCameraPreview
import com.zenrovex.letstalkh.ui.screens.contacts.decodeContactQrImage

/**
 * The new phone's side of a data migration: the old phone's migration QR (scanned or uploaded) or
 * a saved migration file, unlocked with the recovery code, checked against the registered email
 * and PIN, and given this device's app password.
 */
@Composable
fun MigrationImportScreen(onBack: () -> Unit, onImported: () -> Unit, vm: MigrationImportViewModel = hiltViewModel()) {
    val context = LocalContext.current
    // The chosen migration file. It is null while a QR is the source or when nothing has been
    // chosen.
    var file by remember { mutableStateOf<Uri?>(null) }
    // While true, the camera preview is shown, as long as no QR has been accepted yet.
    var scanning by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // If camera permission is refused, scanning stays off and the view model reports a hint to
    // upload the image instead.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning = true else vm.report("Allow the camera to scan the QR code, or upload the QR image.")
    }
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // runCatching makes a decoding exception count as no QR found, the same as a null
            // result.
            val raw = runCatching { decodeContactQrImage(context, uri) }.getOrNull()
            // The file is cleared only when acceptQr returns true. A rejected payload leaves the
            // current file selected.
            if (raw == null) vm.report("No QR code was found in this image.") else if (vm.acceptQr(raw)) file = null
        }
    }
    // Any accepted QR is dropped before the file is set, so the two sources are never selected
    // together.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { vm.clearQr(); file = uri }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Back is disabled while an import is running.
        IconButton(onBack, enabled = !vm.busy, content = ComposableSingletonsMigrationImportScreen.backIcon)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.recovery_choose_migration), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.recovery_migration_instructions))
            // Once a QR is accepted the preview is hidden, even if scanning is still true.
            if (scanning && !vm.qrSelected) {
                // If the camera fails, a hint is shown and scanning stops. A scanned value stops
                // scanning and clears the file only when acceptQr returns true; otherwise the
                // preview keeps running.
                QrCameraPreview(
                    Modifier.fillMaxWidth().height(260.dp),
                    {},
                    { vm.report("Camera unavailable. Upload the QR image instead."); scanning = false },
                    { raw -> vm.acceptQr(raw).also { if (it) { scanning = false; file = null } } },
                )
            }
            // If permission is already granted, the preview opens at once. Otherwise the system
            // prompt is shown, and the camera launcher's result decides.
            Button({
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) scanning = true
                else camera.launch(Manifest.permission.CAMERA)
            }, Modifier.fillMaxWidth(), enabled = !vm.busy, content = ComposableSingletonsMigrationImportScreen.scanQrButtonContent)
            // ImageOnly limits the photo picker to images, since the QR is decoded from a picture.
            OutlinedButton({ upload.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.fillMaxWidth(), enabled = !vm.busy, content = ComposableSingletonsMigrationImportScreen.uploadQrButtonContent)
            Text(stringResource(R.string.recovery_or), Modifier.align(androidx.compose.ui.Alignment.CenterHorizontally))
            // The file picker accepts any MIME type.
            OutlinedButton({ picker.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth(), enabled = !vm.busy, content = ComposableSingletonsMigrationImportScreen.chooseMigrationFileButtonContent)
            // qrSelected is checked first, so the QR label wins whenever a QR has been accepted.
            when {
                vm.qrSelected -> Text("Migration QR selected", style = messageTextStyle(13))
                file != null -> Text(stringResource(R.string.recovery_backup_selected), style = messageTextStyle(13))
            }
            if (vm.qrSelected || file != null) {
                Text(stringResource(R.string.recovery_decrypt_title), style = MaterialTheme.typography.titleMedium)
                // take(128) caps the code. Typing or pasting more keeps only the first 128
                // characters.
                OutlinedTextField(code, { code = it.take(128) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(stringResource(R.string.recovery_migration_code)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                Text(stringResource(R.string.recovery_registered_details), style = MaterialTheme.typography.titleMedium)
                // The email is capped at 254 characters.
                OutlinedTextField(email, { email = it.take(254) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(stringResource(R.string.recovery_registered_email)) }, singleLine = true)
                // The PIN is capped at 32 characters. It is upper-cased only when sent, so the
                // field shows it as typed.
                OutlinedTextField(pin, { pin = it.take(32) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(stringResource(R.string.recovery_account_pin)) }, singleLine = true)
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(stringResource(R.string.recovery_new_password)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                // The confirm field appears only without a prepared vault. With one, the password
                // is not typed twice.
                if (!vm.hasPreparedVault) OutlinedTextField(confirm, { confirm = it }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(stringResource(R.string.recovery_confirm_password)) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                // Import gets the file (null for a QR source), the trimmed code, the password as
                // typed, the PIN trimmed and upper-cased, and the trimmed email. For example, "
                // ab12 " is sent as "AB12". The button needs the view model to be idle and code,
                // email and PIN to be non-blank. The password must pass validRecoveryPassword for
                // the current vault state. Without a prepared vault, the confirmation must also
                // match.
                Button(
                    {
                        vm.import(
                            file, code.trim(), password,
                            MigrationRecoveryDetails(pin.trim().uppercase(), email.trim()),
                            null,
                        ) { onImported() }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !vm.busy && code.isNotBlank() && email.isNotBlank() && pin.isNotBlank() &&
                        validRecoveryPassword(password, vm.hasPreparedVault) && (vm.hasPreparedVault || confirm == password),
                ) { Text(stringResource(if (vm.qrSelected) R.string.recovery_decrypt_qr else R.string.recovery_decrypt_file)) }
            }
            // Progress text is shown only while it is non-blank. Errors show below it in the error
            // colour.
            if (vm.progress.isNotBlank()) Text(vm.progress, style = messageTextStyle(13))
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = messageTextStyle(13)) }
        }
    }
    // The expiry dialog follows vm.expired. Dismissing it and pressing OK both call dismissExpiry.
    if (vm.expired) AlertDialog(
        onDismissRequest = vm::dismissExpiry,
        title = ComposableSingletonsMigrationImportScreen.qrExpiredTitle,
        text = ComposableSingletonsMigrationImportScreen.qrExpiredText,
        confirmButton = { TextButton(vm::dismissExpiry, content = ComposableSingletonsMigrationImportScreen.okButtonContent) },
    )
}
