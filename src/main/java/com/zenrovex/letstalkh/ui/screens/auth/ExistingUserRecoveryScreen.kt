/*
 * Runs account recovery as one screen. The step shown is the RecoveryStep in `step`, and moving
 * between steps is a write to that state. All inputs and flags live in remembered MutableState
 * handles created in ExistingUserRecoveryScreen and passed into the top-level functions below,
 * which change them directly. The order is fixed: verifyCode must succeed before Recognised is
 * shown, the backup and skip choices lead to Password, and only restore on that step calls the
 * view model's restore and then onRecovered. `busy` blocks back, verify and restore while a
 * coroutine runs.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Recovers an existing account on a new device: the registered email and PIN, then the master
 * recovery code, then either a chat backup, no history, or a data migration from the old device.
 * The app password is asked last and the restore runs with it.
 */
@Composable
fun ExistingUserRecoveryScreen(
    onBack: () -> Unit,
    onRecovered: () -> Unit,
    onOpenMigration: () -> Unit,
    vm: AccountRecoveryViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Coroutines launched here are cancelled when the screen leaves composition. verifyCode and
    // restore rethrow that cancellation instead of showing it as an error.
    val scope = rememberCoroutineScope()
    // Plain MutableState handles, so the action classes read and write the live values.
    val step = remember { mutableStateOf(RecoveryStep.Details) }
    // Every handle uses `remember`, not `rememberSaveable`, so an activity recreation restarts the
    // flow at Details with empty fields.
    val email = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val recoveryCode = remember { mutableStateOf("") }
    // Set only by a successful verifyCode. While it is non-null an account counts as recognised:
    // the Recognised step shows its PIN, and back from Migration returns to Recognised instead of
    // Code.
    val verified = remember { mutableStateOf<VerifiedRecoveryIdentity?>(null) }
    // True only after "restore with backup" is chosen. It decides whether restore passes the
    // chosen backup, and where back from Password leads.
    val restoreHistory = remember { mutableStateOf(false) }
    val backup = remember { mutableStateOf<Uri?>(null) }
    val backupName = remember { mutableStateOf<String?>(null) }
    // Kept as a String while typed. It becomes a char array only when restore starts.
    val backupPassword = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // While true, the back logic returns early, fields and buttons are disabled, and verifyCode
    // and restore ignore further taps.
    val busy = remember { mutableStateOf(false) }
    // Filled by the progress callback that restore passes to the view model, and cleared when the
    // restore ends either way.
    val progress = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Controls the "forgot code" dialog. Closing it, opening the migration, starting a verify or
    // going back all set it to false.
    val help = remember { mutableStateOf(false) }

    // A cancelled pick returns null and leaves any earlier backup and its name as they were.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected ->
        if (selected != null) {
            // The uri is stored at once, so Continue on the Backup step enables as soon as a
            // backup password is also typed, even before the name lookup finishes.
            backup.value = selected
            // The old name is dropped first, so a failed lookup never shows the previous file.
            backupName.value = null
            // Clears, for example, a message left by a failed restore that sent the user back
            // here.
            error.value = null
            // Runs in the composition's scope and is handed the `backup` and `backupName` handles.
            scope.launch { pickBackupName(selected, context, backup, backupName) }
        }
    }

    // The same object serves the arrow and the system back, so both follow the same step rules.
    val back = BackAction(
        vm, onBack, busy, error, help, recoveryCode, password, confirmation, step, verified,
        restoreHistory, backup, backupName, backupPassword,
    )
    // The system back walks the steps like the arrow does; on the first step it leaves the screen.
    BackHandler(onBack = back)

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The system-bar and keyboard paddings sit outside the scroll, so the content scrolls
        // within the space left above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Disabled while busy. The back logic also checks `busy`, which covers the system back
            // that this flag does not reach.
            IconButton(onClick = back, enabled = !busy.value, modifier = Modifier.align(Alignment.Start)) {
                ExistingUserRecoveryBackIcon()
            }
            Image(
                painter = painterResource(R.drawable.letstalkh_logo),
                contentDescription = "LetsTalkh Logo",
                modifier = Modifier.size(96.dp),
            )
            Spacer(Modifier.height(24.dp))

            // Each branch draws one step. Nothing else on screen depends on the step except the
            // back logic.
            when (step.value) {
                RecoveryStep.Details -> {
                    RecoveryTitle(stringResource(R.string.recovery_registered_details))
                    RecoveryField(email, stringResource(R.string.recovery_registered_email), !busy.value,
                        KeyboardType.Email)
                    RecoveryField(pin, stringResource(R.string.recovery_account_pin), !busy.value)
                    RecoveryError(error)
                    // Only checks that both fields are non-blank. Nothing is sent here; email and
                    // PIN are checked together with the code in verifyCode.
                    RecoveryButton(
                        stringResource(R.string.continue_btn),
                        enabled = email.value.isNotBlank() && pin.value.isNotBlank(),
                    ) {
                        keyboard?.hide()
                        error.value = null
                        // Email and PIN are kept, so going back from Code shows them again. Back
                        // from Code clears only the recovery code.
                        step.value = RecoveryStep.Code
                    }
                }

                RecoveryStep.Code -> {
                    RecoveryTitle(stringResource(R.string.recovery_recognise_title))
                    RecoveryText(stringResource(R.string.recovery_code_description))
                    RecoveryField(recoveryCode, stringResource(R.string.recovery_master_code), !busy.value,
                        KeyboardType.Ascii, singleLine = false)
                    RecoveryError(error)
                    // Needs a non-blank code and no verify already running. The label switches
                    // while the check is in progress.
                    RecoveryButton(
                        stringResource(if (busy.value) R.string.recovery_verifying else R.string.recovery_verify),
                        enabled = !busy.value && recoveryCode.value.isNotBlank(),
                        onClick = VerifyCodeAction(
                            keyboard, scope, busy, recoveryCode, help, error, step, pin, email, vm,
                            context, verified,
                        ),
                    )
                    TextButton(onClick = { help.value = true }, enabled = !busy.value) {
                        ForgotCodeTextButton()
                    }
                    // The dialog's migration button reaches Migration before any account is
                    // verified. That is why back from Migration looks at `verified`.
                    if (help.value) {
                        AlertDialog(
                            onDismissRequest = { help.value = false },
                            title = { FindCodeText() },
                            text = { FindCodeDescriptionText() },
                            confirmButton = {
                                TextButton(onClick = OpenMigrationAction7(keyboard, help, error, step)) {
                                    RecoveryUseMigrationText()
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { help.value = false }) { RecoveryCloseButton() }
                            },
                        )
                    }
                }

                RecoveryStep.Recognised -> {
                    RecoveryTitle(stringResource(R.string.recovery_account_recognised))
                    RecoveryText(stringResource(R.string.recovery_welcome_back))
                    // Shows the PIN from the verified identity, not the text typed on the first
                    // step. With no identity this line is skipped.
                    verified.value?.let { RecoveryText("${stringResource(R.string.recovery_account_pin)}: ${it.pin}") }
                    Spacer(Modifier.height(16.dp))
                    RecoveryText(stringResource(R.string.recovery_choose_restore))
                    // Sets `restoreHistory` so the backup is used later and back from Password
                    // returns to Backup.
                    RecoveryButton(stringResource(R.string.recovery_restore_with_backup), enabled = true) {
                        error.value = null
                        restoreHistory.value = true
                        step.value = RecoveryStep.Backup
                    }
                    // Goes straight to Password with `restoreHistory` false, so back from Password
                    // returns here.
                    RecoveryOutlinedButton(
                        stringResource(R.string.recovery_skip),
                        onClick = SkipHistoryAction9(backup, backupName, backupPassword, restoreHistory, error, step),
                    )
                    RecoveryText(stringResource(R.string.recovery_or))
                    OutlinedButton(
                        onClick = OpenMigrationAction9(keyboard, help, error, step),
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(26.dp),
                    ) { RecoveryUseMigrationButton() }
                }

                RecoveryStep.Backup -> {
                    RecoveryTitle(stringResource(R.string.recovery_backup_title))
                    RecoveryText(stringResource(R.string.recovery_backup_description))
                    RecoveryOutlinedButton(stringResource(R.string.recovery_choose_backup), enabled = !busy.value) {
                        // Backups have no registered MIME type, so any file can be picked.
                        picker.launch(arrayOf("*/*"))
                    }
                    // With the label "X" and the name "y", the line reads "X: y". While the name
                    // is still null, only the label shows.
                    if (backup.value != null) {
                        RecoveryText(
                            listOfNotNull(stringResource(R.string.recovery_backup_selected), backupName.value)
                                .joinToString(": "),
                        )
                    }
                    RecoveryField(backupPassword, stringResource(R.string.recovery_backup_password), !busy.value,
                        KeyboardType.Password, secret = true)
                    RecoveryError(error)
                    // The backup password needs only to be non-empty, so spaces count. This button
                    // just moves on; the backup is first used by restore.
                    RecoveryButton(
                        stringResource(R.string.continue_btn),
                        enabled = backup.value != null && backupPassword.value.isNotEmpty(),
                    ) {
                        keyboard?.hide()
                        error.value = null
                        step.value = RecoveryStep.Password
                    }
                    // Skipping here also drops the file and password already chosen on this step.
                    RecoveryOutlinedButton(
                        stringResource(R.string.recovery_skip),
                        onClick = SkipHistoryAction14(backup, backupName, backupPassword, restoreHistory, error, step),
                    )
                    OutlinedButton(
                        onClick = OpenMigrationAction11(keyboard, help, error, step),
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(26.dp),
                    ) { RecoveryUseMigrationButton() }
                }

                RecoveryStep.Password -> {
                    // A new vault is being set up only when this device has no master key yet, so
                    // only then is the password typed twice.
                    val newVault = !vm.hasPreparedVault
                    RecoveryTitle(stringResource(R.string.recovery_password_title))
                    RecoveryText(stringResource(R.string.recovery_password_description))
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth().authKeepVisible(),
                        enabled = !busy.value,
                        label = appPasswordLabel,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp),
                    )
                    // Shown as an error only after something is typed that differs from the
                    // password, not while it is still empty.
                    if (newVault) {
                        RecoveryField(confirmation, stringResource(R.string.recovery_confirm_password), !busy.value,
                            KeyboardType.Password, secret = true,
                            isError = confirmation.value.isNotEmpty() && confirmation.value != password.value)
                    }
                    // Non-null only while restore is running and the view model reports progress.
                    progress.value?.let { RecoveryText(it) }
                    RecoveryError(error)
                    // For a new vault with password "abc" and confirmation "abd", this is false.
                    // With a prepared vault the confirmation is ignored. The same value is passed
                    // into RestoreAction, and restore checks it again.
                    val readyToRestore = !busy.value && password.value.isNotEmpty() &&
                        (!newVault || confirmation.value == password.value)
                    Button(
                        onClick = RestoreAction(
                            readyToRestore, keyboard, scope, busy, password, backup, restoreHistory,
                            backupPassword, error, vm, onRecovered, context, progress, step,
                        ),
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = readyToRestore,
                        shape = RoundedCornerShape(26.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary),
                    ) {
                        // While the restore runs, the spinner replaces the label and the button
                        // stays disabled.
                        if (busy.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(stringResource(R.string.recovery_restore_account), fontWeight = FontWeight.SemiBold,
                                fontSize = 16.sp)
                        }
                    }
                }

                // This step only hands over to onOpenMigration. The migration itself is not run
                // from this screen.
                RecoveryStep.Migration -> {
                    RecoveryTitle(stringResource(R.string.recovery_choose_migration))
                    RecoveryText(stringResource(R.string.recovery_migration_instructions))
                    RecoveryButton(stringResource(R.string.recovery_import_migrated), enabled = true,
                        onClick = onOpenMigration)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Leaves the current step for the one before it; on the first step it leaves the screen. */
internal fun back(
    vm: AccountRecoveryViewModel,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    help: MutableState<Boolean>,
    recoveryCode: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    step: MutableState<RecoveryStep>,
    verified: MutableState<VerifiedRecoveryIdentity?>,
    restoreHistory: MutableState<Boolean>,
    backup: MutableState<Uri?>,
    backupName: MutableState<String?>,
    backupPassword: MutableState<String>,
) {
    // Nothing moves while a verify or restore is running.
    if (busy.value) return
    // Every back press clears the error and closes the help dialog, whichever step it leaves.
    error.value = null
    help.value = false
    when (step.value) {
        // Only the first step leaves the screen; every other step moves within it.
        RecoveryStep.Details -> onBack()
        RecoveryStep.Code -> {
            // The code is cleared, but email and PIN stay.
            recoveryCode.value = ""
            step.value = RecoveryStep.Details
        }
        // The verified account is forgotten, so a new code must be verified before any restore.
        RecoveryStep.Recognised -> {
            // The view model's clearAttempt runs before the identity is dropped.
            vm.clearAttempt()
            verified.value = null
            recoveryCode.value = ""
            step.value = RecoveryStep.Code
        }
        RecoveryStep.Backup -> {
            // Leaving Backup drops the file, its name, its password and the history choice, so
            // Recognised starts afresh.
            backup.value = null
            backupName.value = null
            backupPassword.value = ""
            restoreHistory.value = false
            step.value = RecoveryStep.Recognised
        }
        RecoveryStep.Password -> {
            // The app password and confirmation are cleared. The backup choice stays, so returning
            // to Backup shows it still selected.
            password.value = ""
            confirmation.value = ""
            step.value = if (restoreHistory.value) RecoveryStep.Backup else RecoveryStep.Recognised
        }
        // Migration opens from the code help too, before any account is recognised.
        RecoveryStep.Migration ->
            step.value = if (verified.value != null) RecoveryStep.Recognised else RecoveryStep.Code
    }
}

/** Checks the master recovery code against the entered email and PIN. */
internal fun verifyCode(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    recoveryCode: MutableState<String>,
    help: MutableState<Boolean>,
    error: MutableState<String?>,
    step: MutableState<RecoveryStep>,
    pin: MutableState<String>,
    email: MutableState<String>,
    vm: AccountRecoveryViewModel,
    context: Context,
    verified: MutableState<VerifiedRecoveryIdentity?>,
) {
    // Stops a second tap that lands before recomposition has disabled the button.
    if (busy.value) return
    keyboard?.hide()
    // Set before the coroutine starts, so the fields and buttons disable at once.
    busy.value = true
    help.value = false
    error.value = null
    // The recovery code is passed as typed, while the email is trimmed and the PIN is trimmed and
    // upper-cased: " lt123456 " becomes "LT123456".
    scope.launch {
        try {
            // PINs are stored upper-case, like "LT123456".
            verified.value = vm.verify(recoveryCode.value, pin.value.trim().uppercase(), email.value.trim())
            // Reached only when verify returns without throwing. A failure keeps the user on Code
            // with the message.
            step.value = RecoveryStep.Recognised
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, for example on leaving the screen, is not shown as a
            // verify error.
            throw e
        } catch (e: Exception) {
            // Falls back to a string resource when the exception has no message.
            error.value = e.message ?: context.getString(R.string.recovery_verify_error)
        } finally {
            // Runs on success, failure and cancellation alike, so the screen never stays locked.
            busy.value = false
        }
    }
}

/** Leaves the restore choices for the migration from the old device. */
internal fun openMigration(
    keyboard: SoftwareKeyboardController?,
    help: MutableState<Boolean>,
    error: MutableState<String?>,
    step: MutableState<RecoveryStep>,
) {
    // `verified` is left alone, so back from Migration returns to Recognised if an account was
    // already verified.
    keyboard?.hide()
    help.value = false
    error.value = null
    step.value = RecoveryStep.Migration
}

/** Drops any chosen backup and goes on to the password, so the account is restored without history. */
internal fun skipHistory(
    backup: MutableState<Uri?>,
    backupName: MutableState<String?>,
    backupPassword: MutableState<String>,
    restoreHistory: MutableState<Boolean>,
    error: MutableState<String?>,
    step: MutableState<RecoveryStep>,
) {
    // Called from both Recognised and Backup. Clearing here means restore gets no backup even if
    // one was picked earlier.
    backup.value = null
    backupName.value = null
    backupPassword.value = ""
    restoreHistory.value = false
    error.value = null
    // The verified identity is kept; only the history choice is reset.
    step.value = RecoveryStep.Password
}

/**
 * Restores the verified account with the app password, and the chosen backup when history is
 * restored. A backup that fails sends the user back to the backup step with its message.
 */
internal fun restore(
    readyToRestore: Boolean,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    backup: MutableState<Uri?>,
    restoreHistory: MutableState<Boolean>,
    backupPassword: MutableState<String>,
    error: MutableState<String?>,
    vm: AccountRecoveryViewModel,
    onRecovered: () -> Unit,
    context: Context,
    progress: MutableState<String?>,
    step: MutableState<RecoveryStep>,
) {
    // `readyToRestore` covers the password and confirmation rules; `busy` stops a second restore.
    if (!readyToRestore || busy.value) return
    keyboard?.hide()
    busy.value = true
    error.value = null
    // With `restoreHistory` false the backup is never passed, even if a uri is still set.
    val chosen = if (restoreHistory.value) backup.value else null
    // The view model wipes this array when it is done with it.
    val secret = if (chosen != null) backupPassword.value.toCharArray() else CharArray(0)
    scope.launch {
        try {
            // The app password is read when the coroutine starts. Each progress message replaces
            // the previous one on screen.
            vm.restore(password.value, chosen, secret) { progress.value = it }
            // Called only after the view model's restore returns without throwing.
            onRecovered()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled restore neither reports an error nor calls onRecovered.
            throw e
        } catch (e: RecoveryBackupFailure) {
            error.value = e.message ?: context.getString(R.string.recovery_restore_error)
            // Returns to Backup with the file, its password and `restoreHistory` still set, so the
            // user can correct them and continue again. This catch must come before the general
            // one.
            step.value = RecoveryStep.Backup
        } catch (e: Exception) {
            // Any other failure keeps the user on Password with the message.
            error.value = e.message ?: context.getString(R.string.recovery_restore_error)
        } finally {
            // Both are cleared on every outcome, so no stale progress text stays after a failure.
            busy.value = false
            progress.value = null
        }
    }
}

/**
 * Centred step heading followed by a 12 dp gap.
 */
@Composable
private fun RecoveryTitle(text: String) {
    Text(
        text,
        style = messageTextStyle(size = 22, weight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.onBackground,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(12.dp))
}

/**
 * Muted, centred body text with 12 dp below it.
 */
@Composable
private fun RecoveryText(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 12.dp),
        style = messageTextStyle(size = 14),
        color = AppColors.muted,
        textAlign = TextAlign.Center,
    )
}

/**
 * Draws nothing while the error is null, so no gap is left.
 */
@Composable
private fun RecoveryError(error: MutableState<String?>) {
    error.value?.let {
        Text(
            it,
            modifier = Modifier.padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Edits the given MutableState directly. `secret` masks the text, and autocorrect is always off.
 */
@Composable
private fun RecoveryField(
    state: MutableState<String>,
    label: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    secret: Boolean = false,
    isError: Boolean = false,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth().authKeepVisible(),
        enabled = enabled,
        label = { Text(label) },
        isError = isError,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, autoCorrectEnabled = false),
        singleLine = singleLine,
        shape = RoundedCornerShape(24.dp),
    )
    Spacer(Modifier.height(12.dp))
}

/**
 * Full-width primary button followed by a 12 dp gap, so stacked buttons space evenly.
 */
@Composable
private fun RecoveryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary),
    ) { Text(text, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
    Spacer(Modifier.height(12.dp))
}

/**
 * Outlined variant of the same button, enabled by default, also followed by a 12 dp gap.
 */
@Composable
private fun RecoveryOutlinedButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(26.dp),
    ) { Text(text, color = AppColors.accent, fontSize = 16.sp) }
    Spacer(Modifier.height(12.dp))
}
