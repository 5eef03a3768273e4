/*
 * Builds the screen for linking other devices: a main page with an intro, a button that opens a
 * PIN bottom sheet, the list of linked devices with a logout confirmation, and a full-screen QR
 * scanner. LetsLinkDevicesScreen picks one of the two pages from the view model's
 * currentScreenMode. All state (mode, sheet visibility, entered PIN, PIN error, devices, the
 * device pending logout) lives in LetsLinkDevicesViewModel; the composables read it and pass user
 * actions back to it. In the scanner, CameraX sends frames on a single worker thread to decodeQr,
 * which reads them with ZXing. The first decoded text is posted to the main thread and handed to
 * viewModel.onQrScanned.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.google.common.util.concurrent.Futures
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.zenrovex.letstalkh.security.LinkedDeviceInfo
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import java.util.concurrent.Executors

// ── Main Composable ──────────────────────────────────────────────────────────

@Composable
fun LetsLinkDevicesScreen(
    onBack: () -> Unit,
    viewModel: LetsLinkDevicesViewModel = hiltViewModel()
) {
    // Back is intercepted only in SCANNER mode, where it returns to MAIN. In MAIN mode the handler
    // is disabled, so system back goes to the handlers below it instead of being swallowed here.
    BackHandler(enabled = viewModel.currentScreenMode == LetsLinkScreenMode.SCANNER) {
        viewModel.currentScreenMode = LetsLinkScreenMode.MAIN
    }

    // Each mode replaces the whole page. Switching away from SCANNER removes ScanQrCodeScreen from
    // composition, and that runs its DisposableEffect cleanup.
    when (viewModel.currentScreenMode) {
        LetsLinkScreenMode.MAIN -> MainLetsLinkScreen(
            onBack = onBack,
            viewModel = viewModel
        )
        // The scanner has no access to the view model. Its back arrow sets the mode exactly as the
        // BackHandler does, and decoded text is passed on unparsed to onQrScanned.
        LetsLinkScreenMode.SCANNER -> ScanQrCodeScreen(
            onBack = { viewModel.currentScreenMode = LetsLinkScreenMode.MAIN },
            onCodeScanned = { rawText ->
                viewModel.onQrScanned(rawText)
            }
        )
    }
}

// ── Main Link Devices Screen ─────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainLetsLinkScreen(
    onBack: () -> Unit,
    viewModel: LetsLinkDevicesViewModel
) {
    // The Scaffold's inner padding is applied to the content Column so the list starts below the
    // top bar.
    Scaffold(
        containerColor = AppColors.surface,
        topBar = {
            TopAppBar(
                title = { Text("LetsLinkH", fontWeight = FontWeight.Bold, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LetsTalkhPrimary
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Scrollable content area (intro + link button + device list) ──
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Intro card
                item {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 20.dp, vertical = 12.dp)
                            .fillMaxWidth()
                    ) {
                        Text(
                            "Link your LetsTalkH Account\non your desktop!",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF1B0F2E),
                            lineHeight = 26.sp
                        )

                        Spacer(Modifier.height(8.dp))

                        Text(
                            "Link your LetsTalkH account to your Desktop app. You can start chatting on LetsTalkH either through your phone or your desktop, switching back and forth between devices at any time. To link your device, please follow the instructions from LetsTalkH.",
                            fontSize = 11.5.sp,
                            color = Color(0xFF6B7280),
                            lineHeight = 17.sp
                        )
                    }
                }
                // Supported platforms
                item {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 20.dp)
                            .padding(bottom = 16.dp)
                            .fillMaxWidth()
                    ) {
                        Text(
                            "LetsTalkH desktop app support:\nMac (M1, M2 & 3): v10.13 and above\nWindows: v.64bit or above",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFF374151),
                            lineHeight = 16.sp
                        )

                        Text(
                            "\uD83D\uDCA1 A little reminder: LetsTalkH supports many languages, your chats will just work, no language switching needed.",
                            fontSize = 10.5.sp,
                            color = Color(0xFF6B7280),
                            lineHeight = 15.sp
                        )

                        Spacer(Modifier.height(4.dp))

                        Text(
                            "\uD83D\uDCF1 Currently available on iPhone, Android, Mac & Windows. Also accessible from any desktop or laptop at chat.example",
                            fontSize = 10.5.sp,
                            color = Color(0xFF6B7280),
                            lineHeight = 15.sp
                        )
                    }
                }
                // Link your LetsTalkH button
                item {
                    // Linking starts with identity confirmation. openPinSheet is expected to raise
                    // showPinSheet, which shows the bottom sheet further down this function.
                    Button(
                        onClick = { viewModel.openPinSheet() },
                        modifier = Modifier
                            .width(220.dp)
                            .height(44.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LetsTalkhPrimary
                        )
                    ) {
                        Icon(Icons.Default.Language, null, Modifier.size(18.dp), tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("Link your LetsTalkH", fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // Linked devices label
                if (viewModel.linkedDevices.isNotEmpty()) {
                    // The label and the rows are emitted only when the list is non-empty, so with
                    // no devices nothing follows the button. Rows are keyed by deviceId, and
                    // LazyColumn rejects duplicate keys, so deviceIds must be unique within the
                    // list. Tapping a row only records the device in deviceToLogout, which opens
                    // the confirmation dialog.
                    item {
                        Text(
                            "Linked devices",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFF6B7280),
                            modifier = Modifier.padding(start = 20.dp, top = 24.dp, bottom = 8.dp)
                        )
                    }

                    // Linked device items
                    items(viewModel.linkedDevices, key = { it.deviceId }) { device ->
                        LinkedDeviceRow(
                            device = device,
                            onLogoutClick = { viewModel.deviceToLogout = device }
                        )
                    }
                }
            }

            // ── E2E Encryption Section ───────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This footer Row sits outside the LazyColumn, whose weight(1f) takes whatever
                // height is left. The encryption note therefore stays pinned at the bottom while
                // the list scrolls.
                Icon(
                    Icons.Default.Lock,
                    null,
                    Modifier.size(13.dp),
                    tint = Color(0xFF4B5563)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "Messages & chats are protected by end-to-end encryption on all devices.",
                    fontSize = 10.5.sp,
                    color = Color(0xFF6B7280),
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp
                )
            }
        }
    }

    // ── PIN Verification Bottom Sheet ─────────────────────────────────────────
    if (viewModel.showPinSheet) {
        // skipPartiallyExpanded opens the sheet fully expanded. The state is remembered only
        // inside this if-block, so each time showPinSheet turns true the sheet starts from a fresh
        // state.
        val pinSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        // Swiping the sheet away or tapping the scrim calls closePinSheet. Visibility is driven
        // only by showPinSheet, so the view model must clear that flag or the sheet reappears on
        // recomposition.
        ModalBottomSheet(
            onDismissRequest = { viewModel.closePinSheet() },
            sheetState = pinSheetState,
            containerColor = AppColors.surface,
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 8.dp, bottom = 36.dp)
            ) {
                Text(
                    "Before Linking, confirm it's you",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF111827)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Just Enter Your LetsTalkh PIN to verify it's really you, simple, secure, and totally in your control.",
                    fontSize = 12.5.sp,
                    color = Color(0xFF4B5563),
                    lineHeight = 18.sp
                )

                // In the field below, every keystroke is stored unfiltered in enteredPin and
                // clears pinError, so an old error message disappears as soon as the user edits.
                // The keyboard's Done action and the Continue button both call
                // validatePinAndProceed.
                Spacer(Modifier.height(20.dp))

                // PIN text field
                OutlinedTextField(
                    value = viewModel.enteredPin,
                    onValueChange = { viewModel.enteredPin = it; viewModel.pinError = null },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Enter your LetsTalkH PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { viewModel.validatePinAndProceed() }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF2563EB),
                        unfocusedBorderColor = Color(0xFFD1D5DB),
                        cursorColor = AppColors.accent
                    )
                )

                // Error message
                if (viewModel.pinError != null) {
                    // The error line appears only while the view model holds a non-null pinError,
                    // so the layout grows by this spacer and text only when there is something to
                    // show.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        viewModel.pinError!!,
                        fontSize = 12.sp,
                        color = Color(0xFFDC2626),
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }

                Spacer(Modifier.height(20.dp))

                // Continue button
                Button(
                    onClick = { viewModel.validatePinAndProceed() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF24272C)
                    )
                ) {
                    Text("Continue", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // ── Logout Confirmation Dialog ───────────────────────────────────────────
    if (viewModel.deviceToLogout != null) {
        // The device is captured once, so the dialog text names the device that was tapped. Cancel
        // and outside-dismiss both clear deviceToLogout, which closes the dialog. Confirm hands
        // the decision to confirmLogout, and the dialog stays open until deviceToLogout becomes
        // null.
        val device = viewModel.deviceToLogout!!
        AlertDialog(
            onDismissRequest = { viewModel.deviceToLogout = null },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmLogout() }) {
                    Text("Log Out", fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.deviceToLogout = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Log out device?", fontWeight = FontWeight.Bold) },
            text = { Text("Are you sure you want to log out from ${device.deviceName}?", fontSize = 13.5.sp) }
        )
    }
}

// ── Linked Device Row ────────────────────────────────────────────────────────

@Composable
internal fun LinkedDeviceRow(
    device: LinkedDeviceInfo,
    onLogoutClick: () -> Unit
) {
    // Both the whole row and the trailing icon call onLogoutClick, so tapping anywhere on a device
    // asks to log it out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onLogoutClick() }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Browser icon (Chrome colors)
        ChromeLogo(modifier = Modifier.size(34.dp))

        Spacer(Modifier.width(14.dp))

        // weight(1f) makes the name and time column fill the space between the logo and the icon,
        // pushing the logout icon to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                device.deviceName,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF111827)
            )
            Spacer(Modifier.height(2.dp))
            // lastActiveFormatted is shown exactly as LinkedDeviceInfo provides it; no formatting
            // happens here.
            Text(
                device.lastActiveFormatted,
                fontSize = 11.sp,
                color = Color(0xFF6B7280)
            )
        }

        IconButton(onClick = onLogoutClick) {
            Icon(
                Icons.AutoMirrored.Filled.ExitToApp,
                "Log out",
                Modifier.size(20.dp),
                tint = Color(0xFF6B7280)
            )
        }
    }
}

// ── Chrome Logo ──────────────────────────────────────────────────────────────

@Composable
fun ChromeLogo(modifier: Modifier = Modifier) {
    // Three filled 120° wedges drawn from 0°, 120° and 240° cover the whole circle, with angles
    // measured clockwise from three o'clock. A white disk and then a smaller blue disk are drawn
    // over the centre. The centre and radius come from minDimension. On the 34.dp canvas used by
    // LinkedDeviceRow, cx = cy = 17.dp, r ≈ 7.1.dp and the white ring reaches ≈ 9.1.dp. On a
    // non-square canvas the wedges stretch to the full size while the disks stay at (min/2,
    // min/2).
    Canvas(modifier = modifier) {
        val cx = size.minDimension / 2f
        val cy = cx
        val r = cx * 0.42f

        // Colored arcs
        drawArc(Color(0xFFEA4335), 120f, 120f, true)
        drawArc(Color(0xFF34A853), 0f, 120f, true)
        drawArc(Color(0xFFFBBC05), 240f, 120f, true)

        drawCircle(Color.White, r * 1.28f, Offset(cx, cy))
        drawCircle(Color(0xFF4285F4), r, Offset(cx, cy))
    }
}

// ── QR Scanner Screen ────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScanQrCodeScreen(
    onBack: () -> Unit,
    onCodeScanned: (String) -> Unit
) {
    // The lifecycle owner given to bindToLifecycle ties the camera to this owner's started state,
    // not to this composable. Teardown on leaving this screen comes from the DisposableEffect
    // below.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // hasScanned is read and set both by the analyzer thread and by the fallback button. It limits
    // this screen to a single onCodeScanned call for as long as it stays composed.
    val hasScanned = remember { mutableStateOf(false) }
    // A new executor is created when the scanner enters composition. It is reused for every frame
    // and shut down on dispose.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // boundProvider is filled only once the provider future succeeds. If the provider never
    // arrives, the dispose step finds null and only stops the executor.
    val boundProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }

    // Unbinds the camera and shuts the analyzer executor down when the scanner leaves composition,
    // such as on back or after a scan switches the mode to MAIN. A task already running still
    // finishes.
    DisposableEffect(Unit) {
        onDispose {
            boundProvider.value?.unbindAll()
            cameraExecutor.shutdown()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "LetsTalkH App on your phone",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = LetsTalkhPrimary
                )
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Black)
        ) {
            // Camera preview
            AndroidView(
                factory = { ctx ->
                    val previewView = PreviewView(ctx)
                    // Without a CameraX configuration getInstance throws at once; the failure is
                    // kept in the future, so the listener below catches it like any other.
                    val cameraProviderFuture = try {
                        // getInstance returns a future; the provider is fetched asynchronously and
                        // used in the listener below.
                        ProcessCameraProvider.getInstance(ctx)
                    } catch (failure: IllegalStateException) {
                        Futures.immediateFailedFuture(failure)
                    }

                    cameraProviderFuture.addListener({
                        // The listener runs on the main thread after the future completes, and all
                        // binding happens here. Any exception is swallowed, whether it is a failed
                        // future from get or a binding error. In that case the preview stays black
                        // and no frames are analysed, but the "Use My Phone Instead" button still
                        // works.
                        try {
                            val cameraProvider = cameraProviderFuture.get()
                            boundProvider.value = cameraProvider

                            // Connecting the Preview to the PreviewView's surface provider is what
                            // puts the camera image on screen.
                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(previewView.surfaceProvider)
                            }

                            // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy
                            // are dropped. A slow decode therefore never builds a queue; the
                            // analyzer always gets the newest frame.
                            val imageAnalysis = ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()

                            // The analyzer runs on cameraExecutor. The frame is closed right after
                            // decodeQr on every path, since decodeQr catches its own failures.
                            // CameraX delivers no further frames until the current one is closed.
                            imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                                val rawText = decodeQr(imageProxy)
                                imageProxy.close()
                                // Only the first non-null result is used. Later frames are still
                                // decoded but ignored once hasScanned is true. The callback is
                                // posted to the main executor so that onCodeScanned and the state
                                // it changes run on the UI thread, not the analyzer thread.
                                if (rawText != null && !hasScanned.value) {
                                    hasScanned.value = true
                                    ContextCompat.getMainExecutor(ctx).execute {
                                        onCodeScanned(rawText)
                                    }
                                }
                            }

                            // unbindAll clears any use cases bound before, so this preview and
                            // analysis pair is the only one active. Binding both in one call
                            // attaches them to the same back camera.
                            cameraProvider.unbindAll()
                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                imageAnalysis
                            )
                        } catch (_: Exception) { }
                    }, ContextCompat.getMainExecutor(ctx))

                    previewView
                },
                modifier = Modifier.fillMaxSize()
            )

            // Dark overlay with cutout square
            val frameSize = 260.dp
            // frameSize, cornerRadius and frameOffsetY are shared by the Canvas hole and the
            // transparent Box, so both land on the same square. The negative offset raises the
            // square 40.dp above centre.
            val cornerRadius = 24.dp
            val frameOffsetY = (-40).dp

            Canvas(modifier = Modifier.fillMaxSize()) {
                val frameSizePx = frameSize.toPx()
                val cornerRadiusPx = cornerRadius.toPx()
                // The hole is centred horizontally and then lifted by the offset. For example, on
                // a 1080 × 1920 px canvas at density 2.75: frameSizePx = 715, left = (1080 − 715)
                // / 2 = 182.5, top = (1920 − 715) / 2 − 110 = 492.5.
                val left = (size.width - frameSizePx) / 2f
                val top = (size.height - frameSizePx) / 2f + frameOffsetY.toPx()

                val fullPath = Path().apply {
                    addRect(Rect(0f, 0f, size.width, size.height))
                }
                val holePath = Path().apply {
                    addRoundRect(
                        RoundRect(
                            rect = Rect(left, top, left + frameSizePx, top + frameSizePx),
                            cornerRadius = CornerRadius(cornerRadiusPx)
                        )
                    )
                }
                // Difference subtracts the rounded square from the full-screen rectangle, leaving
                // a dim frame with a clear hole. The 0x99 alpha is 153 of 255, about 60% black.
                val overlayPath = Path.combine(PathOperation.Difference, fullPath, holePath)
                drawPath(overlayPath, Color(0x99000000))
            }

            // Transparent cutout
            Box(
                modifier = Modifier
                    .size(frameSize)
                    .align(Alignment.Center)
                    .offset(y = frameOffsetY)
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(Color.Transparent)
            )

            // Bottom text + button overlay
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = 140.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The column is centred and then shifted 140.dp down, keeping the text clear of
                // the scan frame, whose bottom edge lies 90.dp below centre (130 − 40).
                val iconColor = Color.White
                Text(
                    "Scan QR code & link Web, Windows or MAC",
                    modifier = Modifier.padding(horizontal = 32.dp),
                    fontSize = 13.5.sp,
                    color = iconColor,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(24.dp))

                // The button sends a fixed JSON text, naming a Chrome on Windows client, along the
                // same onCodeScanned path as a camera result. It checks and sets the same
                // hasScanned flag, so once a code has been taken, pressing it does nothing.
                Button(
                    onClick = {
                        if (!hasScanned.value) {
                            hasScanned.value = true
                            onCodeScanned("{\"client\":\"Google Chrome (Windows)\",\"browser\":\"CHROME\"}")
                        }
                    },
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.surface.copy(alpha = 0.2f)
                    )
                ) {
                    Text("Use My Phone Instead", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Called on the analyzer thread for each frame. It returns the decoded text, or null whenever
 * nothing is found or any step throws.
 */
private fun decodeQr(imageProxy: ImageProxy): String? {
    return try {
        // Only plane 0 is read, which for the default YUV_420_888 analysis format is the luminance
        // (Y) plane that ZXing needs. Copying into an array is required because
        // PlanarYUVLuminanceSource takes a byte array, and get also advances the buffer position.
        val buffer = imageProxy.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        // rowStride is passed as the data width and the crop uses the image width from (0, 0).
        // Padding bytes at the end of each row are therefore skipped. No rotation is applied, so
        // the image is decoded in sensor orientation.
        val source = PlanarYUVLuminanceSource(
            bytes, imageProxy.planes[0].rowStride, imageProxy.height, 0, 0,
            imageProxy.width, imageProxy.height, false
        )
        val binaryBitmap = BinaryBitmap(
            HybridBinarizer(source)
        )
        // A MultiFormatReader without hints tries every format it supports, so barcodes other than
        // QR can also produce text here. When no code is found, decode throws, and the catch below
        // turns that into null.
        MultiFormatReader().decode(binaryBitmap)?.text
    } catch (_: Exception) {
        null
    }
}
