package com.zenrovex.letstalkh.ui.screens.contacts

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.ui.components.ChatFlowPrimary
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.screens.settings.SettingsAvatar
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.Color as ComposeColor

/**
 * Draws [content] as a black-on-white QR code, 1024 pixels square with a two-module quiet zone.
 * With a [logo] the code is encoded with error correction H, which survives about 30% of it being
 * covered, and the logo is drawn on a white pad in the centre, a fifth of the width across, so it
 * hides far less than that.
 */
fun createContactQrBitmap(content: String, logo: Bitmap? = null): Bitmap {
    val size = 1024
    val hints = buildMap<EncodeHintType, Any> {
        put(EncodeHintType.CHARACTER_SET, "UTF-8")
        put(EncodeHintType.MARGIN, 2)
        if (logo != null) put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
    }
    // The matrix comes back at the requested size, each module scaled up to whole pixels.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size) { index ->
        if (matrix.get(index % size, index / size)) Color.BLACK else Color.WHITE
    }
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
    if (logo != null && logo.width > 0 && logo.height > 0) {
        // The logo keeps its aspect ratio inside a centred box a fifth of the code's width.
        val box = size / 5f
        val scale = minOf(box / logo.width, box / logo.height)
        val width = logo.width * scale
        val height = logo.height * scale
        val left = (size - width) / 2f
        val top = (size - height) / 2f
        val canvas = Canvas(bitmap)
        // A white pad a little larger than the logo keeps its edge clear of the modules around it.
        val pad = box / 10f
        canvas.drawRoundRect(
            RectF(left - pad, top - pad, left + width + pad, top + height + pad),
            pad, pad,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE },
        )
        canvas.drawBitmap(
            logo,
            null,
            RectF(left, top, left + width, top + height),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    }
    return bitmap
}

/**
 * Live back-camera preview that scans QR codes. Each decoded text goes to [onScan] on the main
 * thread; once it returns true the code counts as taken and no further frame is handed over. The
 * bound camera goes to [onCamera] (null again on dispose) for torch and zoom, and [onError] gets a
 * message when the camera cannot be started.
 */
@Composable
fun QrCameraPreview(
    modifier: Modifier,
    onCamera: (Camera?) -> Unit,
    onError: (String) -> Unit,
    onScan: (String) -> Boolean,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val currentError = rememberUpdatedState(onError)
    val currentScan = rememberUpdatedState(onScan)
    val previewView = remember(context) {
        PreviewView(context).apply {
            // COMPATIBLE renders through a TextureView, which follows the rounded clip of the box
            // around the preview; a SurfaceView would draw over it.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    DisposableEffect(owner, previewView) {
        val stopped = AtomicBoolean(false)
        val accepted = AtomicBoolean(false)
        val boundCamera = Ref.ObjectRef<Camera?>()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        // One thread, so frames are decoded one at a time and the decoder is never shared.
        val executor = Executors.newSingleThreadExecutor()
        val decoder = QrFrameDecoder()

        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // Frames that arrive during a decode are dropped for the newest one, so a slow decode
        // skips frames instead of falling behind the camera.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(executor) { image ->
            // The frame is closed whatever happens, or CameraX delivers no further one.
            val text = image.use {
                if (stopped.get() || accepted.get()) return@use null
                // Only the luminance plane is read, inside the crop the shared viewport set, so
                // only what the user sees is scanned. QR decoding does not depend on rotation.
                val plane = image.planes[0]
                val crop = image.cropRect
                runCatching {
                    val pixels = qrLuminance(
                        plane.buffer,
                        plane.rowStride,
                        plane.pixelStride,
                        crop.left,
                        crop.top,
                        crop.width(),
                        crop.height(),
                    )
                    decoder.decode(pixels, crop.width(), crop.height())
                }.getOrNull()
            } ?: return@setAnalyzer
            mainExecutor.execute {
                if (!stopped.get() && !accepted.get() && currentScan.value(text)) accepted.set(true)
            }
        }

        // Once frames flow, focus is metered on the centre of the view, where a code is framed.
        val streamObserver = Observer<PreviewView.StreamState> { state ->
            if (state == PreviewView.StreamState.STREAMING) {
                focusPreviewAt(boundCamera.element, previewView, previewView.width / 2f, previewView.height / 2f)
            }
        }
        previewView.previewStreamState.observe(owner, streamObserver)
        // A tap focuses on the tapped point.
        previewView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                focusPreviewAt(boundCamera.element, previewView, event.x, event.y)
                view.performClick()
            }
            true
        }

        // Without a CameraX configuration getInstance throws at once; the failure is kept in the
        // future, so it reaches onError through the same path as any other binding failure.
        val providerFuture = try {
            ProcessCameraProvider.getInstance(context)
        } catch (failure: IllegalStateException) {
            Futures.immediateFailedFuture(failure)
        }
        val layoutListener = CameraPreviewLayoutListener(
            stopped,
            this,
            previewView,
            preview,
            analysis,
            boundCamera,
            providerFuture,
            owner,
            onCamera,
            currentError,
        )
        // The listener is attached only once the provider has resolved, so its get() never blocks
        // the main thread; the new layout pass it asks for is what runs the binding.
        providerFuture.addListener({
            if (!stopped.get()) {
                previewView.addOnLayoutChangeListener(layoutListener)
                previewView.requestLayout()
            }
        }, mainExecutor)

        qrCameraPreviewDisposable(
            stopped,
            analysis,
            previewView,
            streamObserver,
            providerFuture,
            onCamera,
            executor,
            preview,
        )
    }

    AndroidView(factory = { previewView }, modifier = modifier)
}

// Starts a focus and metering run at (x, y) in view coordinates; nothing happens before a camera
// is bound.
private fun focusPreviewAt(camera: Camera?, previewView: PreviewView, x: Float, y: Float) {
    val point = previewView.meteringPointFactory.createPoint(x, y)
    camera?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
}

/**
 * Reads a QR code from the image at [uri], such as one picked from the gallery. Returns null when
 * the image holds no QR code, and throws when it cannot be opened or decoded as an image. Blocks
 * while reading and decoding, so call it off the main thread.
 */
fun decodeContactQrImage(context: Context, uri: Uri): String? {
    val resolver = context.contentResolver
    // The bounds are read first, so a large photo is never decoded at full size.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val longest = maxOf(bounds.outWidth, bounds.outHeight)
    // Power-of-two subsampling stops while the image is still at least the target size; the exact
    // scale below does the rest, so the modules of a small code are not thinned out early.
    var sample = 1
    while (longest / (sample * 2) >= MAX_QR_IMAGE_SIDE) sample *= 2
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("The selected image could not be decoded")
    val scale = MAX_QR_IMAGE_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    } else {
        decoded
    }
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // The frame decoder also tries centred crops and the inverted image, as it does for the camera.
    val source = RGBLuminanceSource(width, height, pixels)
    // A saved code whose modules happen to mislead the finder search is still read as the clean, upright image it is.
    return QrFrameDecoder().decode(source) ?: runCatching {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }.getOrNull()
}

// Longest side, in pixels, a picked image is scanned at.
private const val MAX_QR_IMAGE_SIDE = 2048

private const val MY_CODE_PAGE = 0
private const val SCAN_PAGE = 1

// How long a code just rejected is left alone while its message shows; the camera hands the same
// code over many times a second.
private const val REJECTED_CODE_QUIET_MS = 2_000L

/**
 * The contact QR screen. "My code" shows this account's QR code with its name and PIN, to share,
 * save, or copy as an invitation link; "Scan code" reads someone else's code with the back camera,
 * or from an image picked in the gallery, which is the way in where there is no camera. A contact
 * read either way goes to [onContactScanned] as the scanned text, which AddContactScreen takes as
 * its invitation. [startWithScanner] opens the screen on the scanner; [onConnectByNfc], when given,
 * adds "Connect by NFC" to the options menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactQrScreen(
    onBack: () -> Unit,
    onContactScanned: (String) -> Unit,
    onConnectByNfc: (() -> Unit)? = null,
    startWithScanner: Boolean = false,
    viewModel: QrDisplayViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = viewModel.state
    val pagerState = rememberPagerState(pageCount = { 2 })
    // Save, share and copy report here, under the code.
    val noticeState = remember { mutableStateOf("") }
    // The camera and the gallery share these, so a contact is taken once whichever way it came.
    val completed = remember { mutableStateOf(false) }
    val lastRejected = remember { mutableStateOf("") }
    val lastRejectedAt = remember { mutableLongStateOf(0L) }
    val scanError = remember { mutableStateOf<String?>(null) }
    val loadingGallery = remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    val onRefresh = remember(viewModel) { contactQrRefreshAction(viewModel) }

    LaunchedEffect(startWithScanner) {
        scrollQrPager(pagerState, startWithScanner)
    }

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                scanGalleryQrImage(
                    loadingGallery,
                    scanError,
                    context,
                    uri,
                    viewModel.state.pin,
                    onContactScanned,
                    completed,
                    lastRejected,
                    lastRejectedAt,
                )
            }
        }
    }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        if (uri != null) {
            scope.launch { saveQrCode(viewModel.state, context, uri, noticeState) }
        }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Text(
                            if (pagerState.currentPage == SCAN_PAGE) "Scan QR code" else "My QR code",
                            style = messageTextStyle(18),
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = ComposeColor.White)
                        }
                    },
                    actions = {
                        if (pagerState.currentPage == SCAN_PAGE) {
                            IconButton(
                                onClick = { galleryLauncher.launch("image/*") },
                                enabled = !loadingGallery.value,
                                content = ComposableSingletonsContactQrScreen.galleryIcon,
                            )
                        } else {
                            IconButton(
                                onClick = contactQrScreenShareAction(scope, context, state, noticeState),
                                enabled = state.bitmap != null,
                                content = ComposableSingletonsContactQrScreen.shareQrIcon,
                            )
                            Box {
                                IconButton(
                                    onClick = { menuOpen = true },
                                    content = ComposableSingletonsContactQrScreen.qrOptionsIcon,
                                )
                                DropdownMenu(
                                    expanded = menuOpen,
                                    onDismissRequest = { menuOpen = false },
                                    containerColor = AppColors.surface,
                                ) {
                                    DropdownMenuItem(
                                        text = ComposableSingletonsContactQrScreen.saveQrCodeLabel,
                                        onClick = {
                                            menuOpen = false
                                            saveLauncher.launch("letstalkh-${state.pin}.png")
                                        },
                                        enabled = state.bitmap != null,
                                    )
                                    DropdownMenuItem(
                                        text = ComposableSingletonsContactQrScreen.copyInvitationLinkLabel,
                                        onClick = {
                                            menuOpen = false
                                            state.invitationLink?.let { link ->
                                                context.getSystemService(ClipboardManager::class.java)
                                                    ?.setPrimaryClip(ClipData.newPlainText("Invitation link", link))
                                                noticeState.value = "Invitation link copied."
                                            }
                                        },
                                        enabled = state.invitationLink != null,
                                    )
                                    if (onConnectByNfc != null) {
                                        DropdownMenuItem(
                                            text = ComposableSingletonsContactQrScreen.connectByNfcLabel,
                                            onClick = {
                                                menuOpen = false
                                                onConnectByNfc()
                                            },
                                        )
                                    }
                                    DropdownMenuItem(
                                        text = ComposableSingletonsContactQrScreen.refreshLabel,
                                        onClick = {
                                            menuOpen = false
                                            noticeState.value = ""
                                            onRefresh()
                                        },
                                    )
                                }
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = ChatFlowPrimary,
                        navigationIconContentColor = ComposeColor.White,
                        titleContentColor = ComposeColor.White,
                        actionIconContentColor = ComposeColor.White,
                    ),
                )
                PrimaryTabRow(
                    selectedTabIndex = pagerState.currentPage,
                    containerColor = ChatFlowPrimary,
                    contentColor = ComposeColor.White,
                ) {
                    listOf("My code", "Scan code").forEachIndexed { index, title ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = { scope.launch { animateToPage(pagerState, index) } },
                            text = { Text(title, style = messageTextStyle(14, FontWeight.SemiBold)) },
                            selectedContentColor = ComposeColor.White,
                            unselectedContentColor = ComposeColor.White.copy(alpha = 0.7f),
                        )
                    }
                }
            }
        },
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(AppColors.surface),
        ) { page ->
            if (page == MY_CODE_PAGE) {
                MyContactCode(state = state, notice = noticeState.value, onRefresh = onRefresh)
            } else {
                ContactCodeScanner(
                    // The camera runs only while the scanner is the page shown.
                    active = pagerState.settledPage == SCAN_PAGE,
                    myPin = state.pin,
                    onContactScanned = onContactScanned,
                    completed = completed,
                    lastRejected = lastRejected,
                    lastRejectedAt = lastRejectedAt,
                    error = scanError,
                    loadingGallery = loadingGallery.value,
                )
            }
        }
    }
}

@Composable
private fun MyContactCode(state: ContactCodeState, notice: String, onRefresh: () -> Unit) {
    val qr = remember(state.bitmap) { state.bitmap?.asImageBitmap() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SettingsAvatar(state.photo, state.elite, 72.dp)
        Text(state.name, color = AppColors.text, style = messageTextStyle(18, FontWeight.SemiBold))
        Text(state.pin, color = AppColors.muted, style = messageTextStyle(13))
        Box(
            modifier = Modifier
                .size(260.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(ComposeColor.White),
            contentAlignment = Alignment.Center,
        ) {
            if (qr != null) {
                Image(
                    bitmap = qr,
                    contentDescription = "My contact QR code",
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                )
            } else if (state.loading) {
                CircularProgressIndicator(color = ChatFlowPrimary)
            }
        }
        state.error?.let { error ->
            Text(error, color = AppColors.accent, textAlign = TextAlign.Center, style = messageTextStyle(12))
            TextButton(onClick = onRefresh, content = ComposableSingletonsContactQrScreen.tryAgainLabel)
        }
        state.invitationLink?.let { link ->
            Text(link, color = AppColors.muted, textAlign = TextAlign.Center, style = messageTextStyle(12))
        }
        Text(
            "Anyone with LetsTalkh can scan this code to add you.",
            color = AppColors.muted,
            textAlign = TextAlign.Center,
            style = messageTextStyle(13),
        )
        if (notice.isNotEmpty()) {
            Text(notice, color = AppColors.text, textAlign = TextAlign.Center, style = messageTextStyle(12))
        }
    }
}

@Composable
private fun ContactCodeScanner(
    active: Boolean,
    myPin: String,
    onContactScanned: (String) -> Unit,
    completed: MutableState<Boolean>,
    lastRejected: MutableState<String>,
    lastRejectedAt: MutableLongState,
    error: MutableState<String?>,
    loadingGallery: Boolean,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Without a camera (as under Robolectric) only the gallery can read a code.
    val hasCamera = remember(context) { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    var cameraGranted by remember { mutableStateOf(cameraPermitted(context)) }
    // Once the system stops asking, only the app's settings can grant the camera.
    var cameraRefused by remember { mutableStateOf(false) }
    var resumed by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        cameraRefused = !granted && activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
    }
    // A grant made in the app's settings is picked up on return, and the camera is let go while
    // the screen is paused.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            cameraGranted = cameraPermitted(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        contactQrScreenObserverDisposable(lifecycleOwner, observer)
    }
    val onScan = remember(myPin, onContactScanned) {
        ContactScanAcceptor(myPin, onContactScanned, completed, lastRejected, lastRejectedAt, error)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.soft),
            contentAlignment = Alignment.Center,
        ) {
            when {
                !hasCamera -> Text(
                    "Camera is unavailable. You can still scan a QR image from Gallery.",
                    modifier = Modifier.padding(24.dp),
                    color = AppColors.muted,
                    textAlign = TextAlign.Center,
                    style = messageTextStyle(13),
                )
                !cameraGranted && cameraRefused -> Button(
                    onClick = {
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null),
                                ),
                            )
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = ChatFlowPrimary),
                    content = ComposableSingletonsContactQrScreen.openAppSettingsLabel,
                )
                !cameraGranted -> TextButton(
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    content = ComposableSingletonsContactQrScreen.allowCameraLabel,
                )
                active && resumed && !loadingGallery -> QrCameraPreview(
                    modifier = Modifier.fillMaxSize(),
                    onCamera = {},
                    onError = { message -> error.value = message },
                    onScan = onScan,
                )
            }
            if (loadingGallery) CircularProgressIndicator(color = ChatFlowPrimary)
        }
        Text(
            "Point the camera at a LetsTalkh QR code, or choose a QR image from the gallery.",
            color = AppColors.muted,
            textAlign = TextAlign.Center,
            style = messageTextStyle(13),
        )
        error.value?.let { message ->
            Text(message, color = AppColors.accent, textAlign = TextAlign.Center, style = messageTextStyle(12))
        }
    }
}

private fun cameraPermitted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Takes a scanned or picked code as a contact when it is someone else's LetsTalkh contact code. A
 * taken code goes to [onContactScanned] once, as scanned, so that its key is still checked when the
 * profile is looked up; codes after it are not taken again. A refused code sets [error], and the
 * same code is left alone for a moment while that message shows. Returns whether the code is taken.
 */
internal fun acceptContactQr(
    myPin: String,
    onContactScanned: (String) -> Unit,
    completed: MutableState<Boolean>,
    lastRejected: MutableState<String>,
    lastRejectedAt: MutableLongState,
    error: MutableState<String?>,
    raw: String,
): Boolean {
    if (completed.value) return true
    val now = SystemClock.elapsedRealtime()
    if (raw == lastRejected.value && error.value != null && now - lastRejectedAt.longValue < REJECTED_CODE_QUIET_MS) {
        return false
    }
    val refusal = ContactQr.parse(raw).fold(
        onSuccess = { identity -> if (identity.pin == myPin) "You cannot add yourself" else null },
        onFailure = { "This is not a LetsTalkh contact QR code." },
    )
    if (refusal != null) {
        lastRejected.value = raw
        lastRejectedAt.longValue = now
        error.value = refusal
        return false
    }
    completed.value = true
    error.value = null
    onContactScanned(raw)
    return true
}

/**
 * Shares the QR code as a PNG through the system's share sheet, with the invitation link as its
 * text. The file is written off the main thread; when it cannot be, the reason becomes the notice.
 */
internal fun share(
    scope: CoroutineScope,
    context: Context,
    state: ContactCodeState,
    noticeState: MutableState<String>,
) {
    scope.launch {
        try {
            val uri = withContext(Dispatchers.IO) { shareUri(state, context) }
            val send = Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            state.invitationLink?.let { link -> send.putExtra(Intent.EXTRA_TEXT, link) }
            // The read grant reaches the receiving app through the clip data, so the image is
            // repeated there.
            send.clipData = ClipData.newRawUri("QR code", uri)
            context.startActivity(Intent.createChooser(send, "Share QR code"))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            noticeState.value = failure.message ?: "Could not share QR code."
        }
    }
}
