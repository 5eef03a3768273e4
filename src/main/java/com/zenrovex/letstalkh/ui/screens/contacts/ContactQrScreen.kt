package com.zenrovex.letstalkh.ui.screens.contacts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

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
    return QrFrameDecoder().decode(RGBLuminanceSource(width, height, pixels))
}

// Longest side, in pixels, a picked image is scanned at.
private const val MAX_QR_IMAGE_SIDE = 2048
