/*
 * The e-mail code step: a four-digit code field with an expiry countdown, QR reading by camera or
 * by a picked image, and Verify and Resend buttons. One clock value, refreshed every 250 ms while
 * the screen is shown, feeds session.expirySeconds, resendSeconds and canResend, so the texts and
 * button states change together. The camera and gallery paths both end in the same onScan
 * callback, which passes a read code to onCodeChange and closes the camera. Local state covers the
 * open camera, a refused permission, a running image scan and the QR error text; the code and busy
 * belong to the caller.
 */
package com.zenrovex.letstalkh.ui.screens.auth

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.components.scanGalleryImage
import com.zenrovex.letstalkh.ui.screens.contacts.QrCameraPreview
import com.zenrovex.letstalkh.ui.theme.LetsTalkhOnPrimary
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The e-mail code step: the four-digit code is typed, or read from the QR in the same e-mail with
 * the camera or from a saved image. It holds no view model; the caller keeps [code] and acts on
 * [onResend] and [onVerify]. A scanned code only fills the field, so verifying stays one tap.
 */
@Composable
fun OtpVerificationContent(
    session: OtpSession,
    busy: Boolean,
    code: String,
    onCodeChange: (String) -> Unit,
    onResend: () -> Unit,
    onVerify: () -> Unit,
) {
    // The context is used for the permission check and handed to scanGalleryImage.
    val context = LocalContext.current
    // This scope is tied to the composition, so an image scan started from it is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // One clock sample for the expiry and resend countdowns, so both texts and the buttons agree.
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on session, so a new session restarts the loop and refreshes now straight away. The
    // loop ends only when the composable leaves composition. With a 250 ms tick, a seconds
    // countdown lags the real clock by at most a quarter second.
    LaunchedEffect(session) {
        while (true) {
            now = SystemClock.elapsedRealtime()
            delay(250)
        }
    }
    // cameraDenied stays true after a refusal until a later request is granted, because only the
    // permission callback changes it.
    var cameraOpen by remember { mutableStateOf(false) }
    var cameraDenied by remember { mutableStateOf(false) }
    var qrMessage by remember { mutableStateOf<String?>(null) }
    // The MutableState object itself is kept so scanGalleryImage can write it. The delegated
    // uploading below only reads it, to disable buttons and show the spinner.
    val uploadingState = remember { mutableStateOf(false) }
    val uploading by uploadingState
    // These strings are resolved here during composition because the scan callbacks run outside
    // it, where the composable stringResource cannot be called.
    val invalidQr = stringResource(R.string.otp_invalid_qr)
    val cameraUnavailable = stringResource(R.string.otp_camera_unavailable)
    // A QR that holds no four-digit code is refused, so the camera keeps looking.
    val onScan: (String) -> Boolean = { raw ->
        val scanned = parseOtpQr(raw)
        if (scanned != null) {
            onCodeChange(scanned)
            cameraOpen = false
            qrMessage = null
        } else {
            qrMessage = invalidQr
        }
        scanned != null
    }
    // A grant opens the camera straight away. A refusal sets cameraDenied, which swaps the Scan
    // button for Allow camera and shows the denied text.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraDenied = !granted
        cameraOpen = granted
    }
    // GetContent returns the picked content uri, or null if no image was chosen.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A null uri means the picker was cancelled.
        if (uri != null) scope.launch { scanGalleryImage(context, uri, uploadingState, { qrMessage = it }, onScan) }
    }
    // Any earlier QR error is cleared first. If the permission is already held, the camera opens
    // without a prompt.
    val openCamera = {
        qrMessage = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraOpen = true
        } else {
            cameraLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // An expirySeconds of 0 counts as expired. That disables Verify and turns the countdown red.
    val expired = session.expirySeconds(now) == 0

    Column(
        modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.otp_entry_title), style = messageTextStyle(20, FontWeight.Bold), textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.otp_email_explain), style = messageTextStyle(13), textAlign = TextAlign.Center)
        if (session.email.isNotEmpty()) {
            Text(session.email, style = messageTextStyle(13, FontWeight.SemiBold), textAlign = TextAlign.Center)
        }
        Text(stringResource(R.string.otp_email_hint), style = messageTextStyle(11), textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))

        // otpInput keeps at most four digits, so pasted text or a code with spaces still fits.
        OutlinedTextField(
            value = code,
            onValueChange = { onCodeChange(otpInput(it)) },
            modifier = Modifier.fillMaxWidth().authKeepVisible(),
            enabled = !busy,
            label = { Text(stringResource(R.string.otp_input_label)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
        )
        Spacer(Modifier.height(6.dp))
        // For example, when expirySeconds(now) is 42, this reads as the time-remaining label
        // followed by ": 42 sec".
        Text(
            if (expired) stringResource(R.string.otp_expired)
            else "${stringResource(R.string.time_remaining)}: ${session.expirySeconds(now)} sec",
            color = if (expired) MaterialTheme.colorScheme.error else Color.Unspecified,
            style = messageTextStyle(11),
        )
        Spacer(Modifier.height(12.dp))

        // busy hides the preview without clearing cameraOpen, so the camera shows again once busy
        // turns false.
        if (cameraOpen && !busy) {
            // Leaving composition releases the camera, so Cancel, a scanned code or busy closes it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.Black),
            ) {
                QrCameraPreview(
                    Modifier.fillMaxWidth().height(220.dp),
                    {},
                    {
                        // No usable camera (as under a test host): the image upload stays the way in.
                        qrMessage = cameraUnavailable
                        // Closing the preview here brings back the Scan and Upload buttons, so the
                        // image upload can still be used.
                        cameraOpen = false
                    },
                    onScan,
                )
            }
            Text(stringResource(R.string.otp_camera_hint), Modifier.padding(top = 6.dp), style = messageTextStyle(11))
            // Cancel only closes the preview. It leaves any qrMessage showing.
            TextButton(onClick = { cameraOpen = false }) { CancelButtonContent() }
        } else {
            // While a gallery image is being scanned, Scan and Upload are both disabled, so only
            // one source at a time can deliver a code.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (cameraDenied) {
                    // Asking again goes through the same launcher, so a grant here opens the
                    // camera and clears the denied state.
                    OutlinedButton(onClick = { cameraLauncher.launch(Manifest.permission.CAMERA) }, enabled = !busy) {
                        AllowCameraButtonContent()
                    }
                } else {
                    OutlinedButton(onClick = openCamera, enabled = !busy && !uploading) { ScanCameraButtonContent() }
                }
                OutlinedButton(onClick = { galleryLauncher.launch("image/*") }, enabled = !busy && !uploading) {
                    UploadImageButtonContent()
                }
            }
            if (cameraDenied) {
                Text(
                    stringResource(R.string.otp_camera_denied),
                    Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = messageTextStyle(12),
                )
            }
        }
        // One error line serves three cases: an invalid QR, an unavailable camera and gallery scan
        // errors. A good scan clears it, and so does opening the camera.
        qrMessage?.let {
            Text(it, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, style = messageTextStyle(12), textAlign = TextAlign.Center)
        }
        // A single spinner covers both the caller's work (busy) and the local image scan
        // (uploading).
        if (busy || uploading) {
            CircularProgressIndicator(Modifier.padding(8.dp).size(24.dp))
        }

        Spacer(Modifier.height(12.dp))
        // Verify needs the four digits and a code still in time.
        Button(
            onClick = onVerify,
            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
            enabled = !busy && code.length == 4 && !expired,
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LetsTalkhPrimary, contentColor = LetsTalkhOnPrimary),
        ) {
            Text(stringResource(R.string.verify_btn), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // Resend stays off until the session allows it; the view model ignores early calls too.
        TextButton(onClick = onResend, enabled = session.canResend(now) && !busy) {
            Text(stringResource(R.string.resend_otp))
        }
        // This wait text shows for as long as resendSeconds is above zero, which is the time
        // Resend stays off.
        if (session.resendSeconds(now) > 0) {
            Text(stringResource(R.string.otp_resend_wait), style = messageTextStyle(11), textAlign = TextAlign.Center)
        }
    }
}
