/*
 * Runs the whole signup as one composable whose visible step is saved local state, moved on by the
 * view model's uiState through a LaunchedEffect and, from Pin to Password, by the user's own tap.
 * Text typed in each step sits in saveable fields, except the emailed code, which resets whenever
 * the OTP session's expiry changes. The view model is called in order: requestOtp, verifyOtp,
 * checkPinAvailability, register, then confirmRecoveryCodeSaved; a saved signup calls resumeSignup
 * instead. While uiState is Loading, the fields and most buttons are disabled and a spinner shows.
 * Private helpers give every step the same title, text, error, field and button look.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.screens.auth.`ComposableSingletons$RegistrationScreenKt` as Pieces
import com.zenrovex.letstalkh.ui.theme.LetsTalkhOnPrimary
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

/**
 * The steps of a signup. The view model's state says when to move on; Loading carries no step, so
 * the screen keeps its own.
 */
private enum class RegistrationStep { Resume, Email, Code, Pin, Password, RecoveryCode }

/**
 * New account: e-mail, the code sent to it, the public PIN (LT + 6 digits), the security password
 * and the recovery code to keep. A signup saved on this phone starts at Resume, where its security
 * password finishes it, or sends it back to the e-mail when the server needs that again. [onNext]
 * runs once the recovery code is confirmed saved; [onRecover] leads to the existing-account
 * recovery.
 */
@Composable
fun RegistrationScreen(
    onNext: () -> Unit,
    onRecover: () -> Unit,
    viewModel: RegistrationViewModel = hiltViewModel(),
) {
    // Each new state from the view model recomposes the screen, which drives both the step changes
    // below and the message shown.
    val uiState by viewModel.uiState.collectAsState()
    // The session carries the e-mail the code went to and its expiresAt; the Code step reads both.
    val session by viewModel.otpSession.collectAsState()
    // The start step is picked once; rememberSaveable then keeps whatever step the flow has
    // reached instead of choosing again.
    var step by rememberSaveable {
        mutableStateOf(if (viewModel.pendingSignupPin != null) RegistrationStep.Resume else RegistrationStep.Email)
    }
    var email by rememberSaveable { mutableStateOf("") }
    // A saved signup keeps its PIN, so the field starts with its six digits.
    var pinDigits by rememberSaveable { mutableStateOf(viewModel.pendingSignupPin?.removePrefix("LT").orEmpty()) }
    // Keyed on session.expiresAt, so a new code request that yields a new expiry resets the typed
    // code to empty. It is plain remember, so the code is not kept in saved instance state.
    var code by remember(session.expiresAt) { mutableStateOf("") }
    // The saved signup's password has a field of its own, so each step starts empty.
    var resumePassword by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    var recoveryCode by rememberSaveable { mutableStateOf("") }
    // Only decides whether the Recovery Master Key dialog is composed; the dialog clears it from
    // its done and dismiss actions.
    var showMasterKey by remember { mutableStateOf(false) }
    // Loading is the only state that counts as busy; errors and results all re-enable the inputs.
    val busy = uiState is RegistrationUiState.Loading

    // Keyed on uiState, so each new state moves the flow once.
    LaunchedEffect(uiState) {
        // Binding uiState to a local val lets the branches smart-cast it and read fields such as
        // recoveryCode.
        when (val state = uiState) {
            is RegistrationUiState.OtpSent -> step = RegistrationStep.Code
            is RegistrationUiState.OtpVerified -> step = RegistrationStep.Pin
            // A refused code or PIN is cleared, so the next one is typed afresh.
            is RegistrationUiState.OtpError -> code = ""
            is RegistrationUiState.PinTaken -> pinDigits = ""
            is RegistrationUiState.RecoveryCodeGenerated -> {
                // The code is copied into saved state before the step changes, so it stays on
                // screen after uiState moves on, for example to Loading when its saving is
                // confirmed.
                recoveryCode = state.recoveryCode
                step = RegistrationStep.RecoveryCode
            }
            is RegistrationUiState.Complete -> onNext()
            // Both send the user back to e-mail verification.
            RegistrationUiState.SignupNeedsEmail, is RegistrationUiState.EmailInUse -> step = RegistrationStep.Email
            else -> Unit
        }
    }
    // The view model's failures are shown on whichever step is open.
    val message = when (val state = uiState) {
        is RegistrationUiState.OtpError -> state.message
        is RegistrationUiState.PinTaken -> state.message
        is RegistrationUiState.Error -> state.message
        else -> null
    }

    OnboardingPage(topPadding = 12.dp) {
        Spacer(Modifier.height(32.dp))
        Image(
            painter = painterResource(R.drawable.letstalkh_logo),
            contentDescription = null,
            modifier = Modifier.size(width = 120.dp, height = 74.dp),
        )
        Text("LetsTalkh", style = messageTextStyle(19).copy(letterSpacing = 1.5.sp))
        Spacer(Modifier.height(24.dp))

        // Every step, the spinner and the message share this column, capped at 340dp wide and
        // centred by the page.
        Column(Modifier.widthIn(max = 340.dp).fillMaxWidth()) {
            when (step) {
                // Resume shows the saved signup's PIN under the title, so the user knows which
                // account the password finishes.
                RegistrationStep.Resume -> {
                    StepTitle(stringResource(R.string.security_entry_title))
                    viewModel.pendingSignupPin?.let { StepText(it) }
                    Spacer(Modifier.height(16.dp))
                    RegistrationField(
                        value = resumePassword,
                        onValueChange = { resumePassword = it },
                        label = stringResource(R.string.security_label),
                        enabled = !busy,
                        keyboardType = KeyboardType.Password,
                        leadingIcon = Pieces.passwordLockIcon,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Needs a non-empty password; the view model's answer decides between
                    // finishing the signup and SignupNeedsEmail, which the effect turns back into
                    // the Email step.
                    RegistrationButton(
                        onClick = { viewModel.resumeSignup(resumePassword) },
                        enabled = !busy && resumePassword.isNotEmpty(),
                        content = Pieces.continueSetupButtonText,
                    )
                }

                RegistrationStep.Email -> {
                    StepTitle(stringResource(R.string.enter_email_title))
                    Spacer(Modifier.height(16.dp))
                    // Input is cut to 254 characters; the view model trims and lower-cases it.
                    RegistrationField(
                        value = email,
                        onValueChange = { email = it.take(254) },
                        label = stringResource(R.string.email_id_label),
                        enabled = !busy,
                        keyboardType = KeyboardType.Email,
                        placeholder = Pieces.emailPlaceholder,
                    )
                    StepText(stringResource(R.string.email_help))
                    if (uiState is RegistrationUiState.EmailInUse) {
                        // EmailInUse is left out of the message mapping above, so this fixed text
                        // is the only notice for it, and only on the Email step.
                        ErrorText(content = Pieces.emailAlreadyRegisteredText)
                    }
                    Spacer(Modifier.height(16.dp))
                    // A blank address is sent as well: the server's refusal is the message shown.
                    RegistrationButton(stringResource(R.string.next_btn), onClick = { viewModel.requestOtp(email) }, enabled = !busy)
                    // Leaves the signup for existing-account recovery; disabled while a request is
                    // running so it cannot interrupt one.
                    OutlinedButton(
                        onClick = onRecover,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(20.dp),
                        content = Pieces.recoverExistingAccountButtonText,
                    )
                }

                RegistrationStep.Code -> {
                    // Passes, in order, the session, the busy flag, the typed code, its setter, a
                    // resend that asks requestOtp again for the session's e-mail, and a verify
                    // that sends that e-mail with the code. A resend that brings a new expiry
                    // clears the code through the remember key.
                    OtpVerificationContent(
                        session,
                        busy,
                        code,
                        { code = it },
                        { viewModel.requestOtp(session.email) },
                        { viewModel.verifyOtp(session.email, code) },
                    )
                }

                RegistrationStep.Pin -> {
                    // Rebuilt on each recomposition from the typed digits, e.g. "123456" gives
                    // "LT123456".
                    val pin = "LT$pinDigits"
                    StepTitle(stringResource(R.string.public_pin_title))
                    StepText(stringResource(R.string.public_pin_hint))
                    Spacer(Modifier.height(16.dp))
                    // The LT prefix is fixed; only the six digits are typed.
                    RegistrationField(
                        value = pinDigits,
                        onValueChange = { pinDigits = it.filter(Char::isDigit).take(6) },
                        label = stringResource(R.string.public_pin_label),
                        enabled = !busy,
                        keyboardType = KeyboardType.Number,
                        placeholder = Pieces.pinDigitsPlaceholder,
                        leadingIcon = Pieces.tagIcon,
                        prefix = Pieces.pinPrefixText,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Checking is allowed with fewer than six digits too; the view model's answer
                    // decides.
                    RegistrationButton(stringResource(R.string.check_availability), onClick = { viewModel.checkPinAvailability(pin) }, enabled = !busy)
                    // Only the PIN that was checked counts; editing it asks for a new check.
                    if ((uiState as? RegistrationUiState.PinAvailable)?.pin == pin) {
                        StepText(stringResource(R.string.public_pin_available))
                        Spacer(Modifier.height(8.dp))
                        // A purely local move: nothing is sent, and the checked PIN is not sent
                        // again with the password.
                        RegistrationButton(stringResource(R.string.next_create_pin_btn), onClick = { step = RegistrationStep.Password })
                    }
                }

                RegistrationStep.Password -> {
                    StepTitle(stringResource(R.string.create_security_title))
                    StepText(stringResource(R.string.security_local_desc))
                    Spacer(Modifier.height(16.dp))
                    // validRecoveryPassword wants 8 to 12 letters or digits, so nothing else is
                    // taken in.
                    RegistrationField(
                        value = password,
                        onValueChange = { password = it.filter(Char::isLetterOrDigit).take(12) },
                        label = stringResource(R.string.security_label),
                        enabled = !busy,
                        keyboardType = KeyboardType.Password,
                        placeholder = Pieces.passwordPlaceholder,
                        leadingIcon = Pieces.passwordLockIcon,
                    )
                    // Shown only for 1 to 7 characters; an empty field shows no hint.
                    if (password.isNotEmpty() && password.length < 8) {
                        ErrorText(stringResource(R.string.strength_short))
                    }
                    Spacer(Modifier.height(10.dp))
                    RegistrationField(
                        value = confirmation,
                        onValueChange = { confirmation = it.filter(Char::isLetterOrDigit).take(12) },
                        label = stringResource(R.string.reenter_pin_label),
                        enabled = !busy,
                        keyboardType = KeyboardType.Password,
                        leadingIcon = Pieces.confirmationLockIcon,
                    )
                    // Compared on every change, so the warning shows while the confirmation is
                    // still being typed and disappears once both match.
                    if (confirmation.isNotEmpty() && confirmation != password) {
                        ErrorText(stringResource(R.string.password_mismatch))
                    }
                    Spacer(Modifier.height(16.dp))
                    // Enabled only when the password passes validRecoveryPassword and the
                    // confirmation matches exactly; register gets the password alone.
                    RegistrationButton(
                        text = stringResource(R.string.create_identity_btn),
                        onClick = { viewModel.register(password) },
                        enabled = !busy && validRecoveryPassword(password) && confirmation == password,
                    )
                }

                RegistrationStep.RecoveryCode -> {
                    StepTitle(stringResource(R.string.save_recovery_code_title))
                    StepText(stringResource(R.string.save_recovery_code_desc))
                    Spacer(Modifier.height(16.dp))
                    // Selection lets the user copy the code.
                    SelectionContainer(Modifier.fillMaxWidth()) {
                        Text(
                            recoveryCode,
                            style = messageTextStyle(20, FontWeight.Bold),
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Only opens the dialog; the key itself is read inside it.
                    OutlinedButton(
                        onClick = { showMasterKey = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        shape = RoundedCornerShape(20.dp),
                        content = Pieces.showRecoveryMasterKeyButtonText,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The view model's Complete state then runs onNext through the effect above,
                    // not this click directly.
                    RegistrationButton(stringResource(R.string.saved_recovery_code_btn), onClick = { viewModel.confirmRecoveryCodeSaved() }, enabled = !busy)
                }
            }

            if (busy) {
                // Shown under the current step's controls for as long as uiState is Loading.
                CircularProgressIndicator(Modifier.padding(top = 12.dp).size(24.dp).align(Alignment.CenterHorizontally))
            }
            // One message at a time, for the latest failed state, below the step's own errors.
            message?.let { ErrorText(it) }
        }

        Spacer(Modifier.height(20.dp))
        // Takes the leftover height, pushing the Zenrovex logo to the bottom.
        Spacer(Modifier.weight(1f))
        OnboardingZenrovexLogo()
        Spacer(Modifier.height(26.dp))
    }

    // Placed outside OnboardingPage, as a separate window over the whole screen.
    if (showMasterKey) {
        // A method reference is passed, so the key is only made when the dialog opens, not on
        // every recomposition of the screen.
        MasterRecoveryKeySaveDialog(viewModel::masterRecoveryKey) { showMasterKey = false }
    }
}

/**
 * The Recovery Master Key, read once when the dialog opens; a key that cannot be made (the
 * recovery code step has passed, or the keys are missing) shows why instead.
 */
@Composable
private fun MasterRecoveryKeySaveDialog(masterRecoveryKey: () -> String, onDone: () -> Unit) {
    // Unkeyed remember runs the key function once while the dialog stays open; closing and opening
    // again makes it again. runCatching turns a thrown exception into a failure the dialog can
    // show.
    val key = remember { runCatching(masterRecoveryKey) }
    // SecureOn keeps the key out of screenshots and screen recordings.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone, content = Pieces.doneButtonText) },
        icon = Pieces.checkIcon,
        title = Pieces.masterRecoverySaveTitle,
        text = {
            Column {
                Text(stringResource(R.string.master_recovery_save_body))
                Spacer(Modifier.height(8.dp))
                // Exactly one of the two branches draws: the key on success, or the exception's
                // message, falling back to the restore error text when it has none.
                key.onSuccess { RecoveryKeyDisplay(it) }
                    .onFailure { ErrorText(it.message ?: stringResource(R.string.recovery_restore_error)) }
                // The warning always shows, whether or not the key could be made.
                Text(stringResource(R.string.master_recovery_save_warning), color = MaterialTheme.colorScheme.error)
            }
        },
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    )
}

/**
 * Bold, centred heading at size 20 across the column's full width, used at the top of each step.
 */
@Composable
private fun StepTitle(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth(),
        style = messageTextStyle(20, FontWeight.Bold),
        textAlign = TextAlign.Center,
    )
}

/**
 * Smaller, centred helper text with a little space above, for hints, the saved PIN and
 * availability.
 */
@Composable
private fun StepText(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 6.dp),
        style = messageTextStyle(12),
        textAlign = TextAlign.Center,
    )
}

/** Error-coloured, centred text for the view model's messages and the field checks. */
@Composable
private fun ErrorText(text: String) {
    // Wraps the string in a Text so both overloads share one look.
    ErrorText { Text(text) }
}

@Composable
private fun ErrorText(content: @Composable () -> Unit) {
    // Providing colour and text style lets any plain Text in the slot, including fixed ones, take
    // the error colour and centred size-12 style without arguments of its own.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.error,
        LocalTextStyle provides messageTextStyle(12).copy(textAlign = TextAlign.Center),
    ) {
        Column(Modifier.fillMaxWidth().padding(top = 8.dp)) { content() }
    }
}

/**
 * A single-line, full-width outlined field with autocorrect off, used by every step that takes
 * text.
 */
@Composable
private fun RegistrationField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    keyboardType: KeyboardType,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    prefix: (@Composable () -> Unit)? = null,
) {
    // The keyboard type also decides masking: only KeyboardType.Password hides the characters, so
    // the PIN and e-mail stay visible.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().authKeepVisible(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        prefix = prefix,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, autoCorrectEnabled = false),
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
    )
}

/**
 * OnboardingButton's look, with an enabled state and a content slot. The screen's fixed contents
 * are the pieces in ComposableSingletons$RegistrationScreenKt, so no lambda here may be a new
 * constant one: the compiler would make a second class of that name.
 */
@Composable
private fun RegistrationButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Wraps the label in a Text so both overloads share one look.
    RegistrationButton(onClick, enabled) { Text(text) }
}

@Composable
private fun RegistrationButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Full column width with a 40dp minimum height, in the brand colours, so buttons line up under
    // the fields.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary, contentColor = LetsTalkhOnPrimary),
        content = content,
    )
}
