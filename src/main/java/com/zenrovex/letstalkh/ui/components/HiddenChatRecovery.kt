/*
 * Renders a full-screen dialog that takes the user through recovering a hidden chat in three
 * steps: scan or upload a QR image, reveal a code from it and verify it, then set a new password.
 * HiddenChatRecovery owns a Hilt view model. It starts the flow with begin(peerIds), feeds the
 * view model's step, code and flags into HiddenRecoveryContent, and turns its callbacks into view
 * model calls. HiddenRecoveryContent does not decide which step comes next; it renders whichever
 * step it is given. It keeps only local UI state: the password fields, a ticking clock for the
 * countdowns, camera permission and request flags, lifecycle status and the gallery upload flag.
 * The step shown is always the view model's step.
 */
package com.zenrovex.letstalkh.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.screens.auth.OtpSession
import com.zenrovex.letstalkh.ui.screens.contacts.QrCameraPreview
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connects the view model to the recovery UI and closes the dialog through onDismiss or
 * onComplete, which the caller supplies.
 */
@Composable
fun HiddenChatRecovery(
    peerIds: Set<String>,
    displayName: String,
    peerPin: String,
    onDismiss: () -> Unit,
    onComplete: () -> Unit,
    viewModel: HiddenChatRecoveryViewModel = hiltViewModel(),
) {
    // Coroutines launched here belong to this composition, so a send, verify or reset still
    // running is cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The effect restarts, and begin runs again, whenever a peerIds set that is not equal to the
    // previous one is passed in.
    LaunchedEffect(peerIds) { viewModel.begin(peerIds) }
    // Keyed on Unit, so this registers once per dialog and calls clear only when the dialog leaves
    // composition, not when peerIds change.
    DisposableEffect(Unit) { onDispose { viewModel.clear() } }

    // Back presses and outside taps are ignored while busy, so an operation in progress cannot be
    // abandoned by dismissing. SecureOn marks the dialog window secure. Turning off the platform
    // width and decor fitting lets the content fill the screen and apply its own status bar and
    // keyboard insets.
    Dialog(
        onDismissRequest = { if (!viewModel.busy) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        // Resend, verify and reset are launched in the dialog's scope. The other callbacks are
        // direct view model calls, and acceptQr's Boolean result goes back to the camera and
        // gallery scanners.
        HiddenRecoveryContent(
            step = viewModel.step,
            displayName = displayName,
            peerPin = peerPin,
            code = viewModel.scannedCode,
            revealed = viewModel.revealed,
            busy = viewModel.busy,
            error = viewModel.error,
            session = viewModel.session,
            onBack = { if (!viewModel.busy) onDismiss() },
            onScan = viewModel::acceptQr,
            onReveal = viewModel::reveal,
            onScanAgain = viewModel::scanAgain,
            onResend = { scope.launch { viewModel.send() } },
            onVerify = { scope.launch { viewModel.verify() } },
            onError = viewModel::reportError,
            onReset = { password, confirm ->
                scope.launch {
                    // onComplete fires only when reset succeeds; on failure the dialog stays open on
                    // the Reset step.
                    viewModel.reset(password, confirm, onComplete)
                }
            },
        )
    }
}

/**
 * Draws one of the Scan, Reveal or Reset layouts from the values passed in. Every flow action goes
 * out through a callback; only UI details such as camera access, uploads and typed passwords are
 * held here.
 */
@Composable
fun HiddenRecoveryContent(
    step: HiddenRecoveryStep,
    displayName: String,
    peerPin: String,
    code: String,
    revealed: Boolean,
    busy: Boolean,
    error: String?,
    session: OtpSession,
    onBack: () -> Unit,
    onScan: (String) -> Boolean,
    onReveal: () -> Unit,
    onScanAgain: () -> Unit,
    onResend: () -> Unit,
    onVerify: () -> Unit,
    onError: (String) -> Unit,
    onReset: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both password fields use plain remember. They persist across step changes while this content
    // stays composed, but not across configuration changes.
    var newPassword by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // Uses elapsedRealtime, which is monotonic, so changing the wall clock cannot stretch or
    // shrink the countdowns computed by session from this value.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Ticks the clock that drives the expiry and resend countdowns.
    LaunchedEffect(session) {
        while (true) {
            now = SystemClock.elapsedRealtime()
            // With a 250 ms tick, a whole-second countdown is at most about a quarter second late.
            // The loop stops only when the effect is cancelled, either by leaving composition or
            // because session changed, which restarts it at once.
            delay(250)
        }
    }
    // Stays false until the user taps the scan button, so an earlier permission grant alone never
    // opens the live preview.
    var cameraRequested by remember { mutableStateOf(false) }
    // Starts false and is refreshed from three places: the scan tap, the permission result and
    // every lifecycle event.
    var hasCameraPermission by remember { mutableStateOf(false) }
    // The MutableState object itself is kept so it can be handed to scanGalleryImage, which writes
    // it from a coroutine. uploading is only a delegate over the same state.
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    // On grant, cameraRequested is already true from the tap, so the preview appears if the other
    // conditions hold. On denial, the error is shown and the scan button stays in place.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission = granted
        if (!granted) onError("Allow camera access to scan, or upload the QR image from your email.")
    }
    // GetContent returns a null uri when the picker is cancelled, and in that case nothing
    // happens.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                // While uploading is true the live camera preview is hidden and the gallery button
                // is disabled, so an upload and a camera scan never race to call onScan.
                // scanGalleryImage sets uploading and clears it after both success and failure.
                scanGalleryImage(context, uri, uploadingState, onError, onScan)
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from the current lifecycle state, so the first frame is correct before any lifecycle
    // event arrives.
    var lifecycleActive by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Each lifecycle event recomputes both flags. Re-checking permission on every event picks up a
    // camera grant made in system settings while the app was in the background. Keying on
    // lifecycleOwner moves the observer to a new owner and removes it from the old one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleActive = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            hasCameraPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keyed on code, so the bitmap is rebuilt off the main thread when the code changes.
    // produceState keeps the old bitmap shown until the new one is ready, and an empty code clears
    // it to null straight away.
    val qr by produceState<Bitmap?>(initialValue = null, code) {
        value = if (code.isEmpty()) null else withContext(Dispatchers.Default) { hiddenRecoveryQrBitmap(code) }
    }
    // Scan uses a grey backdrop; Reveal and Reset use the theme surface.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (step == HiddenRecoveryStep.Scan) Color(0xFFCECECE) else AppColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ChatFlowPrimary)
                .statusBarsPadding()
                .height(40.dp),
        ) {
            // Disabled while busy, matching the dialog's guard on dismissal.
            IconButton(onClick = onBack, enabled = !busy) { closeRecoveryIcon() }
        }

        // maxHeight supplies the viewport height used below. imePadding shrinks that height while
        // the keyboard is open.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding(),
        ) {
            // heightIn(min = maxHeight) after verticalScroll makes the column at least one
            // viewport tall. The weighted Spacer near the end then pushes the footer logo to the
            // bottom when content is short, and the column still scrolls when content is taller,
            // for example with the keyboard up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .padding(horizontal = 30.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The top gap is dropped on Scan to make room for the taller scan box.
                Spacer(Modifier.height(if (step == HiddenRecoveryStep.Scan) 0.dp else 16.dp))
                Image(
                    painter = painterResource(R.drawable.letstalkh_logo),
                    contentDescription = null,
                    modifier = Modifier.size(width = 110.dp, height = 90.dp),
                    contentScale = ContentScale.Fit,
                )
                Text("LetsTalkh", color = AppColors.text, fontSize = 20.sp, fontFamily = ChatFlowFont)
                Spacer(Modifier.height(20.dp))

                when (step) {
                    HiddenRecoveryStep.Scan -> {
                        // Height is 30 percent of the viewport, clamped to 170–240 dp. For
                        // example, 700 dp gives 210 dp, 500 dp gives 150 dp raised to 170 dp, and
                        // 900 dp gives 270 dp capped at 240 dp.
                        Box(
                            modifier = Modifier
                                .sizeIn(maxWidth = 300.dp)
                                .fillMaxWidth()
                                .height((this@BoxWithConstraints.maxHeight * 0.3f).coerceIn(170.dp, 240.dp))
                                .clip(RoundedCornerShape(20.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.Center,
                        ) {
                            // All five conditions must hold for the preview to show. If the app
                            // leaves the resumed state, work becomes busy or an upload starts, the
                            // preview is removed from composition and the button comes back.
                            if (cameraRequested && hasCameraPermission && lifecycleActive && !busy && !uploading) {
                                QrCameraPreview(
                                    Modifier.fillMaxSize(),
                                    {},
                                    { onError("Camera unavailable. Upload the QR image instead.") },
                                    onScan,
                                )
                            } else {
                                // The tap checks permission synchronously. If it is already
                                // granted, the preview appears on the next recomposition with no
                                // prompt. Otherwise the system prompt opens and cameraLauncher
                                // handles the answer.
                                IconButton(
                                    onClick = {
                                        cameraRequested = true
                                        hasCameraPermission = ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.CAMERA,
                                        ) == PackageManager.PERMISSION_GRANTED
                                        if (!hasCameraPermission) {
                                            cameraLauncher.launch(Manifest.permission.CAMERA)
                                        }
                                    },
                                    modifier = Modifier.size(64.dp),
                                    enabled = !busy && session.email.isNotEmpty(),
                                ) { scanRecoveryQrIcon() }
                            }
                        }
                        Spacer(Modifier.height(20.dp))
                        Text(
                            "Scan or Upload the QR To Scratch The OTP",
                            color = Color.Black,
                            fontSize = 13.sp,
                            fontFamily = ChatFlowFont,
                            textAlign = TextAlign.Center,
                        )
                        if (session.email.isNotEmpty()) {
                            Text(
                                "QR sent to your registered email",
                                modifier = Modifier.padding(top = 8.dp),
                                color = Color.Black,
                                fontSize = 11.sp,
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        // Aligned to the start edge, although the surrounding column centres its
                        // children. The picker is filtered to images.
                        IconButton(
                            onClick = { galleryLauncher.launch("image/*") },
                            modifier = Modifier
                                .align(Alignment.Start)
                                .size(52.dp)
                                .background(Color.Black, CircleShape),
                            enabled = !busy && !uploading && session.email.isNotEmpty(),
                        ) { uploadRecoveryQrIcon() }
                    }

                    HiddenRecoveryStep.Reveal -> {
                        Box(
                            modifier = Modifier
                                .size(180.dp)
                                .testTag("hidden_recovery_qr")
                                .pointerInput(code) {
                                    detectDragGestures { change, _ ->
                                        change.consume()
                                        onReveal()
                                    }
                                }
                                .clickable(enabled = !busy, onClickLabel = "Reveal OTP", onClick = onReveal),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Until the bitmap is ready the box is empty, but it still responds to
                            // taps and drags.
                            qr?.let {
                                Image(
                                    bitmap = it.asImageBitmap(),
                                    contentDescription = "Scratch or tap the QR to reveal your PIN",
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                            if (revealed) {
                                Text(
                                    text = code.toCharArray().joinToString(" "),
                                    modifier = Modifier
                                        .background(Color.White)
                                        .padding(horizontal = 8.dp),
                                    color = Color.Black,
                                    fontSize = 24.sp,
                                    fontFamily = ChatFlowFont,
                                )
                            }
                        }
                        Text(
                            if (revealed) "Your OTP is Unlocked" else "Scratch or tap the QR to unlock your OTP",
                            color = AppColors.text,
                            fontSize = 12.sp,
                            fontFamily = ChatFlowFont,
                        )
                        Spacer(Modifier.height(24.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Always four circles. getOrNull leaves a circle empty when the code
                            // is shorter, so "123" leaves the fourth circle blank, and characters
                            // past the fourth are not shown.
                            repeat(4) { index ->
                                Surface(
                                    modifier = Modifier
                                        .size(38.dp)
                                        .semantics(mergeDescendants = true) {}
                                        .testTag("hidden_recovery_digit_$index"),
                                    shape = CircleShape,
                                    color = AppColors.surface,
                                    shadowElevation = 3.dp,
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Text(if (revealed) code.getOrNull(index)?.toString().orEmpty() else "", color = AppColors.text)
                                    }
                                }
                            }
                        }
                        Text(
                            "Scan another QR",
                            modifier = Modifier
                                .clickable(enabled = !busy, onClick = onScanAgain)
                                .padding(top = 8.dp, bottom = 4.dp),
                            color = AppColors.text,
                            fontSize = 12.sp,
                        )
                    }

                    HiddenRecoveryStep.Reset -> {
                        Text("Reset Password", color = AppColors.text, fontSize = 24.sp, fontFamily = ChatFlowFont)
                        // Shows which hidden chat is being reset, using the name and pin passed in
                        // by the caller.
                        Text(
                            "($displayName - $peerPin)",
                            modifier = Modifier.padding(top = 10.dp, bottom = 36.dp),
                            color = AppColors.text,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            fontFamily = ChatFlowFont,
                        )
                        // Both values stay local until Next is pressed. Here only non-blank input
                        // is required; any comparison of the two is left to onReset.
                        RecoveryPasswordField(newPassword, { newPassword = it }, "Enter Password", enabled = !busy)
                        Spacer(Modifier.height(16.dp))
                        RecoveryPasswordField(confirmation, { confirmation = it }, "Re-enter Password", enabled = !busy)
                    }
                }

                // The spinner covers both view model work and the local gallery upload.
                if (busy || uploading) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), color = ChatFlowPrimary)
                }
                error?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // The expiry countdown and resend control appear on Scan and Reveal only. Once
                // expirySeconds reaches 0 the label changes to "QR expired". Resend needs both
                // canResend and not busy.
                if (step != HiddenRecoveryStep.Reset) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = if (session.expirySeconds(now) > 0) "Time remaining: ${session.expirySeconds(now)} sec" else "QR expired",
                            color = AppColors.text,
                            fontSize = 11.sp,
                        )
                        TextButton(onClick = onResend, modifier = Modifier.height(36.dp), enabled = session.canResend(now) && !busy) {
                            Text(
                                text = if (session.resendSeconds(now) > 0) "Resend in ${session.resendSeconds(now)}s" else "Resend OTP",
                                fontSize = 11.sp,
                            )
                        }
                    }
                }

                // Scan has no Next button, because a successful scan reaches the view model
                // through onScan instead.
                if (step != HiddenRecoveryStep.Scan) Spacer(Modifier.height(16.dp))
                if (step != HiddenRecoveryStep.Scan) {
                    // On Reset, Next needs two non-blank fields. On Reveal, it needs a revealed
                    // code that has not expired. Both cases also require not busy.
                    val canSubmit = !busy && if (step == HiddenRecoveryStep.Reset) {
                        newPassword.isNotBlank() && confirmation.isNotBlank()
                    } else {
                        revealed && session.expirySeconds(now) > 0
                    }
                    // One button serves two steps: it sends the passwords on Reset and verifies
                    // the code on Reveal.
                    Button(
                        onClick = {
                            if (step == HiddenRecoveryStep.Reset) {
                                onReset(newPassword, confirmation)
                            } else {
                                onVerify()
                            }
                        },
                        modifier = Modifier.width(150.dp).height(38.dp),
                        enabled = canSubmit,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ChatFlowPrimary,
                            contentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        nextButtonText()
                    }
                }
                // Takes the leftover height from the min-height column so the footer logo sits at
                // the bottom.
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.height(20.dp))
                Image(
                    painter = painterResource(R.drawable.zenrovex_logo),
                    contentDescription = "ZENROVEX",
                    modifier = Modifier.size(width = 104.dp, height = 25.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * A pill-shaped, single-line masked input. label serves as both the placeholder and the test tag,
 * so two fields with the same label would share a tag.
 */
@Composable
private fun RecoveryPasswordField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().height(38.dp),
        shape = RoundedCornerShape(30.dp),
        color = AppColors.surface,
        border = BorderStroke(0.5.dp, Color(0xFF888888)),
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.padding(horizontal = 14.dp).testTag(label),
            enabled = enabled,
            textStyle = TextStyle(color = AppColors.text, fontSize = 12.sp, fontFamily = ChatFlowFont),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn under the inner field, in the same box, only while
                    // the value is empty.
                    if (value.isEmpty()) Text(label, color = Color(0xFF888888), fontSize = 12.sp, fontFamily = ChatFlowFont)
                    inner()
                }
            },
        )
    }
}
