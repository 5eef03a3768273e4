/*
 * Renders the data-migration flow as one composable that switches on the view model's step:
 * generating a backup with progress, entering the recovery code, resetting it by email and PIN,
 * verifying the email, showing a new code and showing the final QR. Only the text typed into
 * fields is held here in remembered state. The step, busy flag, percent, notice and every action
 * come from DataMigrationViewModel, so each branch re-renders when those change. Back presses go
 * to the model first, and resume is called when the screen enters composition. The QR branch hands
 * its payload to a private composable that draws it, saves it as a PNG and watches its expiry, and
 * shared helpers at the end give every step the same centred, scrolling column.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.security.MigrationQr
import com.zenrovex.letstalkh.security.RecoveryCodes
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.screens.auth.OtpVerificationContent
import com.zenrovex.letstalkh.ui.screens.contacts.createContactQrBitmap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DataMigrationScreen(onBack: () -> Unit, model: DataMigrationViewModel = hiltViewModel()) {
    // model.back() decides whether the press is handled inside the flow, and onBack leaves the
    // screen only when it returns true; the system back gesture and the page's back control share
    // this lambda.
    val back = { if (model.back()) onBack() }
    BackHandler(onBack = back)
    // Keyed on Unit, so resume runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.resume() }
    SettingsPage("Data Migration", back, 59.dp) {
        when (model.step) {
            // The three backup steps share one layout; only the progress bar, the main button and
            // the Start Over link depend on the step.
            MigrationStep.Start, MigrationStep.Exporting, MigrationStep.Complete -> MigrationContent { contentHeight ->
                Spacer(Modifier.height((contentHeight * 0.13f).coerceIn(24.dp, 92.dp)))
                MigrationLogo()
                Spacer(Modifier.height((contentHeight * 0.055f).coerceIn(22.dp, 42.dp)))
                MigrationHeading("Switch Devices Without Losing What Matters")
                Spacer(Modifier.height(16.dp))
                MigrationDescription(
                    "Keep your important data with you when you switch devices. Migrate your data securely so you can continue where you left off."
                )
                // The weighted spacer takes the leftover height so the progress bar and buttons
                // sit low on tall screens; this depends on the minimum height that
                // MigrationContent gives the column.
                Spacer(Modifier.weight(1f))
                if (model.step != MigrationStep.Start) {
                    // percent is on a 0..100 scale, and dividing by 100f maps it to the
                    // indicator's 0..1 range, so 45 becomes 0.45.
                    LinearProgressIndicator(progress = { model.percent / 100f }, Modifier.width(232.dp).height(7.dp), color = SettingsRed)
                    Spacer(Modifier.height(4.dp))
                    Text("${model.percent}%", color = SettingsMuted, style = messageTextStyle(14, FontWeight.SemiBold))
                }
                Spacer(Modifier.height(24.dp))
                // Start falls through to the else branch, and only Generate Backup is disabled
                // while busy; Stop and Done stay clickable.
                when (model.step) {
                    MigrationStep.Exporting -> MigrationButton("Stop", StopRef(model), red = false)
                    MigrationStep.Complete -> MigrationButton("Done", DoneRef(model), red = false)
                    else -> MigrationButton("Generate Backup", GenerateRef(model), enabled = !model.busy, red = false)
                }
                if (model.step == MigrationStep.Start) {
                    TextButton(BeginResetRef2(model), enabled = !model.busy) { Text("Start Over", color = Color.White) }
                }
                MigrationNotice(model.notice)
                Spacer(Modifier.height((contentHeight * 0.18f).coerceIn(48.dp, 128.dp)))
            }
            MigrationStep.Recovery -> {
                // The typed code lives only in this branch's remembered state, so it is dropped
                // once the step leaves Recovery.
                var code by remember { mutableStateOf("") }
                // A cancelled picker returns a null uri and nothing is saved; otherwise the code
                // is read when the result arrives, not when the picker opened.
                val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
                    if (uri != null) model.saveMigrationFile(uri, code)
                }
                val keyboardController = LocalSoftwareKeyboardController.current
                MigrationContent { contentHeight ->
                    Spacer(Modifier.height((contentHeight * 0.065f).coerceIn(16.dp, 48.dp)))
                    MigrationLogo()
                    Spacer(Modifier.height(40.dp))
                    MigrationHeading("Secure Your Backup with Your Recovery Code")
                    Spacer(Modifier.height(12.dp))
                    MigrationDescription(
                        "Your chat backup is complete. Enter your Data Migration recovery code to generate the QR. On your new device, the QR can be unlocked with this code or your Recovery Master Key."
                    )
                    Spacer(Modifier.height(24.dp))
                    Column(Modifier.widthIn(max = 280.dp)) {
                        MigrationSecretField(code, { code = it }, "Enter your recovery code", enabled = !model.busy)
                        TextButton(BeginResetRef(model), enabled = !model.busy) { Text("Forgot recovery code?", color = Color.White) }
                    }
                    MigrationNotice(model.notice)
                    Spacer(Modifier.weight(1f))
                    MigrationButton("Continue", { keyboardController?.hide(); model.continueWith(code) }, enabled = !model.busy && code.isNotBlank())
                    // Continue needs only a non-blank code, but saving the file needs a code that
                    // RecoveryCodes.normalize accepts, so a code can be allowed for Continue yet
                    // still block this button.
                    OutlinedButton(
                        {
                            keyboardController?.hide()
                            // The name given is only the suggested file name shown in the system
                            // picker.
                            saver.launch("LetsTalkh-migration.ltmigration")
                        },
                        enabled = !model.busy && RecoveryCodes.normalize(code) != null
                    ) { Text("Save .ltmigration file") }
                    // While the model is busy the same 0..100 percent drives a full-width bar
                    // under the buttons.
                    if (model.busy) LinearProgressIndicator({ model.percent / 100f }, Modifier.fillMaxWidth().padding(top = 8.dp))
                    Spacer(Modifier.height((contentHeight * 0.14f).coerceIn(24.dp, 100.dp)))
                }
            }
            MigrationStep.Reset -> {
                // Email and PIN exist only in this branch's state; their field lambdas cut input
                // to 254 and 32 characters.
                var email by remember { mutableStateOf("") }
                var pin by remember { mutableStateOf("") }
                MigrationContent { contentHeight ->
                    Spacer(Modifier.height(36.dp))
                    MigrationLogo()
                    Spacer(Modifier.height(28.dp))
                    MigrationHeading("Reset your recovery code")
                    Spacer(Modifier.height(12.dp))
                    MigrationDescription("Enter your registered email address and LetsTalkh PIN. We’ll send a verification QR to your email.")
                    Spacer(Modifier.height(24.dp))
                    OutlinedTextField(email, { email = it.take(254) }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("Email address") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(pin, { pin = it.take(32) }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("Your LetsTalkh PIN") }, singleLine = true)
                    MigrationNotice(model.notice)
                    Spacer(Modifier.height(20.dp))
                    // Both fields must be non-blank, but no format check happens here; sendOtp
                    // receives whatever was typed.
                    MigrationButton("Send QR", { model.sendOtp(email, pin) }, enabled = !model.busy && email.isNotBlank() && pin.isNotBlank())
                }
            }
            MigrationStep.VerifyEmail -> {
                // Keyed on the session's expiresAt, so a new OTP session clears the code typed so
                // far.
                var otpCode by remember(model.otpSession.expiresAt) { mutableStateOf("") }
                MigrationContent {
                    Spacer(Modifier.height(28.dp))
                    // Resend reuses the email and PIN of the first request from Reset.
                    OtpVerificationContent(model.otpSession, model.busy, otpCode, { otpCode = it }, ResendOtpRef(model), { model.verifyOtp(otpCode) })
                    MigrationNotice(model.notice)
                }
            }
            MigrationStep.NewCode -> MigrationContent {
                Spacer(Modifier.height(36.dp))
                MigrationLogo()
                Spacer(Modifier.height(28.dp))
                MigrationHeading("Save your new recovery code")
                Spacer(Modifier.height(12.dp))
                MigrationDescription("Keep this code somewhere safe. Use it for this migration and future migrations. Your old code has been replaced.")
                Spacer(Modifier.height(24.dp))
                // SelectionContainer lets the user select and copy the new code.
                SelectionContainer { Text(model.newCode, style = messageTextStyle(20, FontWeight.Bold), textAlign = TextAlign.Center) }
                Spacer(Modifier.height(24.dp))
                MigrationButton("I saved my code", SavedCodeRef(model))
            }
            // When qr is null, the Qr step draws nothing inside the page.
            MigrationStep.Qr -> model.qr?.let { payload ->
                MigrationQrContent(payload, ClearExpiredRef(model), StartAnotherBackupRef(model), ReportRef(model), model.notice)
            }
        }
    }
}

/**
 * Draws the migration QR, offers it as a PNG download and calls onExpired once MigrationQr.expiry
 * can no longer produce a time for the payload. The bitmap and the saved flag are keyed on
 * payload, so a new payload redraws the QR and resets the button label to Download. onNotice
 * receives the save result messages, while notice is the text shown under the button.
 */
@Composable
private fun MigrationQrContent(
    payload: String,
    onExpired: () -> Unit,
    onNewBackup: () -> Unit,
    onNotice: (String) -> Unit,
    notice: String?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bitmap = remember(payload) { createContactQrBitmap(payload) }
    var savedAtLeastOnce by remember(payload) { mutableStateOf(false) }
    // Re-check the QR expiry at least once a minute and report when it can no longer be used.
    LaunchedEffect(payload) {
        while (true) {
            val now = System.currentTimeMillis()
            // A throw from expiry is treated like a null result, so a payload it cannot read also
            // ends in onExpired.
            val expiry = runCatching { MigrationQr.expiry(payload, now) }.getOrNull()
            if (expiry == null) {
                onExpired()
                break
            }
            // Sleeps until expiry but at most a minute: 30 s left gives 30_000 ms, 5 min left
            // gives 60_000 ms. The loop is cancelled when payload changes or the composable leaves
            // composition.
            delay(minOf(expiry - now, 60_000L))
        }
    }
    // A null output stream and a false result from compress both turn into failures reported
    // through onNotice. PNG is lossless, so the quality argument of 100 does not change the
    // output.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) scope.launch {
            runCatching {
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "The QR image could not be written." }
                } ?: error("The QR image could not be written.")
            }.onSuccess { savedAtLeastOnce = true; onNotice("QR saved. It expires in 24 hours.") }
                .onFailure { onNotice("The QR could not be saved.") }
        }
    }
    MigrationContent { contentHeight ->
        Spacer(Modifier.height((contentHeight * 0.055f).coerceIn(16.dp, 40.dp)))
        MigrationLogo()
        Spacer(Modifier.height(18.dp))
        MigrationHeading("Scan the QR code from your new device to get your data securely")
        Spacer(Modifier.height(16.dp))
        // The QR size scales with height and is clamped: 500dp gives 175dp, while 800dp gives
        // 280dp and is clamped to 235dp.
        Image(bitmap.asImageBitmap(), "Migration QR code", Modifier.size((contentHeight * 0.35f).coerceIn(164.dp, 235.dp)))
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(14.dp))
        // The label changes only after a save of the current payload succeeds.
        MigrationButton(if (savedAtLeastOnce) "Download again" else "Download", { saver.launch("LetsTalkh-migration-QR.png") })
        MigrationNotice(notice)
        Spacer(Modifier.height(24.dp))
        MigrationDescription("This QR code expires after 24 hours. Keep both devices on the same Wi-Fi and open Data Migration on this device. Your chat backup stays off LetsTalkh’s servers.")
        TextButton(onNewBackup) { Text("Generate a new QR code", color = Color.White) }
    }
}

/**
 * Shared frame for every step. It caps width at 500dp, centres children and passes the visible
 * height so callers can size spacers and images from it. imePadding shrinks the box while the
 * keyboard is shown, so that height is the space above the keyboard. The column's minimum height
 * equals that height, which lets the callers' weighted spacers push buttons down when content is
 * short, while longer content scrolls.
 */
@Composable fun MigrationContent(content: @Composable ColumnScope.(Dp) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.TopCenter) {
        val contentHeight = maxHeight
        Column(
            Modifier
                .widthIn(max = 500.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = contentHeight)
                .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            content(contentHeight)
        }
    }
}

/**
 * Emits the logo image and the name as two siblings into the caller's column rather than wrapping
 * them, so the caller's alignment and spacing apply to each.
 */
@Composable fun MigrationLogo() {
    Image(painterResource(R.drawable.letstalkh_logo), null, Modifier.size(width = 109.dp, height = 66.dp))
    Text("LetsTalkh", style = messageTextStyle(19).copy(letterSpacing = 1.5.sp))
}
@Composable fun MigrationHeading(value: String) { Text(value, style = messageTextStyle(16, FontWeight.SemiBold), textAlign = TextAlign.Center) }
@Composable fun MigrationDescription(value: String) { Text(value, style = messageTextStyle(13).copy(lineHeight = 19.sp), textAlign = TextAlign.Center) }
/**
 * Emits nothing when value is null, so no top padding is left behind either.
 */
@Composable fun MigrationNotice(value: String?) {
    value?.let { Text(it, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.error, style = messageTextStyle(12), textAlign = TextAlign.Center) }
}

/**
 * red defaults to true and gives SettingsRed, while false gives a dark grey container; the minimum
 * size keeps short labels such as Done as large as the longer ones.
 */
@Composable fun MigrationButton(label: String, onClick: () -> Unit, enabled: Boolean = true, red: Boolean = true) {
    Button(
        onClick,
        Modifier
            .widthIn(min = 155.dp)
            .heightIn(min = 48.dp),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = if (red) SettingsRed else Color(0xFF444444))
    ) { Text(label, style = messageTextStyle(14)) }
}

/**
 * Masks the input, asks for a password keyboard and cuts typed or pasted text to 128 characters
 * before onChange sees it.
 */
@Composable fun MigrationSecretField(value: String, onChange: (String) -> Unit, label: String, enabled: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(128)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        shape = RoundedCornerShape(28.dp)
    )
}
