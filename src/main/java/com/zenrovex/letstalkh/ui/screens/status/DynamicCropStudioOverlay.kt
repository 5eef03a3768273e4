/*
 * Shows a full-screen editor that loads a picked image, lets the user rotate it in quarter turns,
 * mirror it and draw a crop box over it, and then passes the result to applyCrop. The image is
 * decoded off the main thread and turned into an edited bitmap through a matrix. That bitmap is
 * fitted into the free area, and the on-screen rectangle of the fit (displayedImageBounds) becomes
 * the coordinate space for the crop box (cropBounds). At drag start, getDragHandle maps the touch
 * to a handle, and each drag step runs through updateCropRect, which keeps the box inside the
 * displayed image and, when a ratio is locked, at that ratio. computeCropRectForAspect seeds or
 * resets the box whenever the edited bitmap, its fit or the chosen ratio changes, because an old
 * box is meaningless in a new fit.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Close

/**
 * All editing state lives in this composable. profilePhoto switches the default ratio to square,
 * hides the ratio list, and changes the title and the apply label. onApply is not called here; it
 * is handed to applyCrop. onDismiss is wired straight to the close button.
 */
@Composable
fun DynamicCropStudioOverlay(
    imageUri: Uri,
    onApply: (Uri) -> Unit,
    onDismiss: () -> Unit,
    profilePhoto: Boolean = false,
) {
    val context = LocalContext.current
    // Scope tied to this composable's place in composition; applyCrop is launched in it from the
    // apply click, so that work is cancelled if the overlay leaves composition.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    
    // Rotation in degrees, kept within 0..270 by the modulo arithmetic of the rotate buttons. For
    // example, rotating left from 0 gives (0 - 90 + 360) % 360 = 270, and rotating right from 270
    // gives 360 % 360 = 0.
    var rotation by remember { mutableFloatStateOf(0f) }
    var isMirrored by remember { mutableStateOf(false) }
    val defaultAspectRatio = if (profilePhoto) CropAspectRatio.SQUARE_1_1 else CropAspectRatio.FREE
    // Kept as a MutableState object as well as a delegated var so the holder itself can be passed
    // to CropRatioItem in the bottom toolbox.
    val aspectRatioState = remember { mutableStateOf(defaultAspectRatio) }
    var aspectRatio by aspectRatioState
    
    // Same pattern as the ratio: the holder goes to applyCrop as isApplying, while the delegate
    // drives the apply button's enabled flag and spinner.
    val isSavingState = remember { mutableStateOf(false) }
    var isSaving by isSavingState
    // Oriented source bitmap. It is null while loading and also when loading produced no bitmap;
    // the body tells these apart through isLoading and shows either a spinner or the error text.
    var baseBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on imageUri, so a different URI reloads. Decoding runs on Dispatchers.IO and the
    // result is assigned back in the effect's own context. Only then does isLoading drop, which
    // switches the body away from the spinner.
    LaunchedEffect(imageUri) {
        isLoading = true
        baseBitmap = withContext(Dispatchers.IO) {
            loadOrientedBitmap(context, imageUri)
        }
        isLoading = false
    }

    // Recomputed only when the source, the rotation or the mirror flag changes. createBitmap with
    // a matrix sizes its output to the transformed bounds, so a 90 or 270 degree turn of a
    // 4000x3000 source yields a 3000x4000 bitmap. The last argument turns on filtering.
    val editedBitmap = remember(baseBitmap, rotation, isMirrored) {
        val src = baseBitmap ?: return@remember null
        // With no transform the source bitmap itself is returned, so every later step works on the
        // same object as baseBitmap.
        if (rotation == 0f && !isMirrored) return@remember src

        val matrix = Matrix()
        if (rotation != 0f) {
            matrix.postRotate(rotation)
        }
        if (isMirrored) {
            // The flip is applied after the rotation, horizontally about the source center.
            // createBitmap then places the transformed result by its own bounds, so the pivot does
            // not shift the output.
            matrix.postScale(-1f, 1f, src.width / 2f, src.height / 2f)
        }

        Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }
    // Compose image for drawImage, rebuilt only when editedBitmap changes and not on every
    // recomposition.
    val previewImageBitmap = remember(editedBitmap) { editedBitmap?.asImageBitmap() }
    
    // Displayed image bounds on screen
    val displayedImageBoundsState = remember { mutableStateOf<Rect?>(null) }
    // Rectangle, in pixels of the canvas box, where the fitted image is drawn. It is set by the
    // fit effect inside BoxWithConstraints and stays null until that effect first runs.
    var displayedImageBounds by displayedImageBoundsState
    val cropBoundsState = remember { mutableStateOf<Rect?>(null) }
    // Crop box in the same coordinates as displayedImageBounds. Every update made here goes
    // through computeCropRectForAspect or updateCropRect, both of which keep the box within those
    // bounds.
    var cropBounds by cropBoundsState

    // Reset crop box when image resets
    LaunchedEffect(editedBitmap, aspectRatio) {
        // Before the first fit there are no bounds, so this effect does nothing and the fit effect
        // seeds the box instead.
        val disp = displayedImageBounds ?: return@LaunchedEffect
        // For example, switching to a 1:1 ratio with bounds 0,0,400,300 resets the box to
        // 50,0,350,300.
        cropBounds = computeCropRectForAspect(disp, aspectRatio.ratio)
    }

    // Children stack in order: the top bar, then the image area with its two canvases, then the
    // bottom toolbox, all over a black background.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Top Controls
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Close calls onDismiss directly and changes no state.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(AppColors.surface.copy(alpha = 0.15f))
            ) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
            }

            Text(
                text = if (profilePhoto) "Reframe profile photo" else "Crop & Rotate",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            // Reset restores rotation 0, no mirror and the default ratio, and re-seeds the crop
            // box from the current bounds at once. If the rotation or mirror actually changed,
            // editedBitmap changes too, and the effects keyed on it then refit the image and the
            // box again.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reset button
                IconButton(
                    onClick = {
                        rotation = 0f
                        isMirrored = false
                        aspectRatio = defaultAspectRatio
                        displayedImageBounds?.let { cropBounds = computeCropRectForAspect(it, defaultAspectRatio.ratio) }
                    },
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(AppColors.surface.copy(alpha = 0.15f))
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = "Reset", tint = Color.White)
                }

                // Apply button
                val applyEnabled = !isSaving && editedBitmap != null && cropBounds != null
                // Enabled only when not saving and both a bitmap and a crop box exist. The click
                // handler checks these again and also requires displayedImageBounds, so applyCrop
                // is only launched with both rectangles present.
                IconButton(
                    onClick = {
                        val cb = cropBounds
                        val disp = displayedImageBounds
                        val customBmp = editedBitmap
                        if (!isSaving && customBmp != null && cb != null && disp != null) {
                            // The crop box and bounds are wrapped in fresh state holders at tap
                            // time, so drags made while saving do not reach these holders.
                            // isSavingState is passed as the live holder that the enabled flag and
                            // the spinner both read.
                            scope.launch {
                                // displayBitmap is the rotated and mirrored bitmap, so cropRect
                                // and displayedImageBounds describe a region of that bitmap as it
                                // is drawn on screen, not of the file behind imageUri.
                                applyCrop(
                                    onApply = onApply,
                                    context = context,
                                    displayBitmap = customBmp,
                                    profilePhoto = profilePhoto,
                                    cropRect = mutableStateOf(cb),
                                    displayedImageBounds = mutableStateOf(disp),
                                    isApplying = isSavingState
                                )
                            }
                        }
                    },
                    enabled = applyEnabled,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(LetsTalkhPrimary)
                ) {
                    // While isSaving is true, the check icon is replaced by a small spinner in the
                    // same button.
                    if (isSaving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = if (profilePhoto) "Use photo" else "Apply",
                            tint = Color.White
                        )
                    }
                }
            }
        }

        // Main Canvas Area Preview + Crop Handles
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 70.dp, bottom = 140.dp) // Bottom reserve for bottom tools and ratio list
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
            // Pixel size left after the 70dp top reserve, the 140dp bottom reserve and 16dp of
            // side padding. The fit below and all crop coordinates are measured within this box.
            val availableWidth = constraints.maxWidth.toFloat()
            val availableHeight = constraints.maxHeight.toFloat()
            
            // Fit image keeping aspect ratio
            LaunchedEffect(availableWidth, availableHeight, editedBitmap) {
                val bmp = editedBitmap ?: return@LaunchedEffect
                val bmpAspect = bmp.width.toFloat() / bmp.height.toFloat()
                val viewAspect = availableWidth / availableHeight
                
                val drawnW: Float
                val drawnH: Float
                val offsetX: Float
                val offsetY: Float
                
                // An image relatively wider than the area is fitted to the width and centered
                // vertically. Otherwise it is fitted to the height and centered horizontally. A
                // quarter turn swaps the bitmap's sides and so can flip which branch runs.
                if (bmpAspect > viewAspect) {
                    drawnW = availableWidth
                    drawnH = availableWidth / bmpAspect
                    offsetX = 0f
                    offsetY = (availableHeight - drawnH) / 2f
                } else {
                    drawnH = availableHeight
                    drawnW = availableHeight * bmpAspect
                    offsetX = (availableWidth - drawnW) / 2f
                    offsetY = 0f
                }
                val bounds = Rect(offsetX, offsetY, offsetX + drawnW, offsetY + drawnH)
                // The old bounds are read before being overwritten, so the comparison below can
                // tell whether the fit moved.
                val previousBounds = displayedImageBounds
                displayedImageBounds = bounds

                // A crop box that already exists is kept here unless the displayed bounds
                // changed, since the effect keyed on editedBitmap and aspectRatio may have fitted
                // it to the previous bounds.
                if (cropBounds == null || previousBounds != bounds) {
                    cropBounds = computeCropRectForAspect(bounds, aspectRatio.ratio)
                }
            }

            // Three states are shown: a spinner while loading, an error text when loading produced
            // no bitmap, and otherwise the image with its crop overlay.
            if (isLoading) {
                CircularProgressIndicator(color = AppColors.accent)
            } else if (previewImageBitmap == null) {
                Text("Could not open this photo", color = Color.White)
            } else {
                // Draw Image & Interactions
                val disp = displayedImageBounds
                // Until the fit effect has run there are no bounds, so neither canvas is composed
                // for that frame.
                if (disp != null) {
                    // The first canvas only draws the image into the fitted rectangle; its offset
                    // and size are truncated to whole pixels.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val drawnImgWidth = disp.width
                        val drawnImgHeight = disp.height
                        
                        drawImage(
                            image = previewImageBitmap,
                            dstOffset = IntOffset(disp.left.toInt(), disp.top.toInt()),
                            dstSize = IntSize(drawnImgWidth.toInt(), drawnImgHeight.toInt())
                        )
                    }
                    
                    // Draw Overlays for cropping
                    val currentDisp: Rect by rememberUpdatedState(disp)
                    // pointerInput(Unit) below keeps one gesture loop alive across recompositions,
                    // so these wrappers give that loop the latest bounds and ratio. cropBounds is
                    // read through its state delegate at each event, so it is current as well.
                    val currentAspectRatio by rememberUpdatedState(aspectRatio)

                    // The second canvas, stacked over the image, both draws the crop overlay and
                    // receives every drag gesture for the image area.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) {
                                // The touch sizes are in dp converted to pixels. minSize is a raw
                                // 80 pixels, the smallest width and height that updateCropRect
                                // lets a drag produce.
                                val handleSizePx = 24.dp.toPx()
                                val edgeTouchAreaPx = 20.dp.toPx()
                                val minSize = 80f

                                // Chosen once at drag start and kept for the whole drag, so
                                // sliding across another handle mid-gesture does not change what
                                // is dragged. It is set back to NONE on end or cancel.
                                var localHandle = DragHandle.NONE

                                // Corner hits use 1.5 times the 24dp handle size as their radius,
                                // so a touch within 36dp of a corner grabs it. Each drag step
                                // consumes the change and replaces cropBounds with the result of
                                // updateCropRect, measured against the current bounds and ratio.
                                detectDragGestures(
                                    onDragStart = { start ->
                                        val cb = cropBounds ?: return@detectDragGestures
                                        localHandle = getDragHandle(start, cb, handleSizePx * 1.5f, edgeTouchAreaPx)
                                    },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        val currentRect = cropBounds ?: return@detectDragGestures
                                        
                                        val updatedRect = updateCropRect(
                                            current = currentRect,
                                            drag = dragAmount,
                                            handle = localHandle,
                                            bounds = currentDisp,
                                            aspectRatio = currentAspectRatio.ratio,
                                            minSize = minSize
                                        )
                                        cropBounds = updatedRect
                                    },
                                    onDragEnd = {
                                        localHandle = DragHandle.NONE
                                    },
                                    onDragCancel = {
                                        localHandle = DragHandle.NONE
                                    }
                                )
                            }
                    ) {
                        // With no crop box, nothing is drawn over the image.
                        val cb = cropBounds ?: return@Canvas

                        // Shadow shade outside crop box
                        clipRect(cb.left, cb.top, cb.right, cb.bottom, clipOp = ClipOp.Difference) {
                            // The Difference clip darkens the whole canvas except the crop box, so
                            // the area to be kept stays at full brightness.
                            drawRect(Color.Black.copy(alpha = 0.65f))
                        }

                        // Draw grid lines for rule-of-thirds
                        val tWidth = cb.width / 3f
                        // Rule-of-thirds grid: two vertical and two horizontal lines, at one third
                        // and two thirds of the box size.
                        val tHeight = cb.height / 3f
                        val gridColor = Color.White.copy(alpha = 0.35f)
                        val gridSw = 1.dp.toPx()

                        drawLine(gridColor, Offset(cb.left + tWidth, cb.top), Offset(cb.left + tWidth, cb.bottom), strokeWidth = gridSw)
                        drawLine(gridColor, Offset(cb.left + 2 * tWidth, cb.top), Offset(cb.left + 2 * tWidth, cb.bottom), strokeWidth = gridSw)
                        drawLine(gridColor, Offset(cb.left, cb.top + tHeight), Offset(cb.right, cb.top + tHeight), strokeWidth = gridSw)
                        drawLine(gridColor, Offset(cb.left, cb.top + 2 * tHeight), Offset(cb.right, cb.top + 2 * tHeight), strokeWidth = gridSw)

                        // Crop frame boundaries
                        drawRect(
                            Color.White.copy(alpha = 0.85f),
                            topLeft = cb.topLeft,
                            size = cb.size,
                            style = Stroke(width = 1.5f.dp.toPx())
                        )

                        // Corner selectors
                        val cornerWidth = 22.dp.toPx()
                        // Each corner gets an L shape of two 22dp strokes, and each edge center a
                        // 16dp bar. These mark the corner and edge zones that getDragHandle tests.
                        val cornerThickness = 3.5.dp.toPx()
                        
                        // Top L
                        drawLine(Color.White, Offset(cb.left, cb.top), Offset(cb.left + cornerWidth, cb.top), strokeWidth = cornerThickness)
                        drawLine(Color.White, Offset(cb.left, cb.top), Offset(cb.left, cb.top + cornerWidth), strokeWidth = cornerThickness)
                        // Top R
                        drawLine(Color.White, Offset(cb.right - cornerWidth, cb.top), Offset(cb.right, cb.top), strokeWidth = cornerThickness)
                        drawLine(Color.White, Offset(cb.right, cb.top), Offset(cb.right, cb.top + cornerWidth), strokeWidth = cornerThickness)
                        // Bottom L
                        drawLine(Color.White, Offset(cb.left, cb.bottom), Offset(cb.left + cornerWidth, cb.bottom), strokeWidth = cornerThickness)
                        drawLine(Color.White, Offset(cb.left, cb.bottom - cornerWidth), Offset(cb.left, cb.bottom), strokeWidth = cornerThickness)
                        // Bottom R
                        drawLine(Color.White, Offset(cb.right - cornerWidth, cb.bottom), Offset(cb.right, cb.bottom), strokeWidth = cornerThickness)
                        drawLine(Color.White, Offset(cb.right, cb.bottom - cornerWidth), Offset(cb.right, cb.bottom), strokeWidth = cornerThickness)

                        // Edge dragging markers
                        val middleIconLength = 16.dp.toPx()
                        // Top edge center
                        drawLine(Color.White, Offset(cb.center.x - middleIconLength / 2, cb.top), Offset(cb.center.x + middleIconLength / 2, cb.top), strokeWidth = cornerThickness)
                        // Bottom edge center
                        drawLine(Color.White, Offset(cb.center.x - middleIconLength / 2, cb.bottom), Offset(cb.center.x + middleIconLength / 2, cb.bottom), strokeWidth = cornerThickness)
                        // Left edge center
                        drawLine(Color.White, Offset(cb.left, cb.center.y - middleIconLength / 2), Offset(cb.left, cb.center.y + middleIconLength / 2), strokeWidth = cornerThickness)
                        // Right edge center
                        drawLine(Color.White, Offset(cb.right, cb.center.y - middleIconLength / 2), Offset(cb.right, cb.center.y + middleIconLength / 2), strokeWidth = cornerThickness)
                    }
                }
            }
        }

        // Bottom Toolbox: Aspect Ratios & Mirror/Rotate
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Aspect Ratio scrollable row
            if (!profilePhoto) {
                // The ratio list is only shown for non-profile photos, so a profile photo keeps
                // the square default; reset also returns to it.
                LazyRow(
                    modifier = Modifier.padding(bottom = 12.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Enum values are widened to Array<Any?> for CropRatioItem. It receives the
                    // state holders themselves rather than their current values.
                    val ratios: Array<Any?> = CropAspectRatio.values().map { it }.toTypedArray()
                    val ratioItem = CropRatioItem(ratios, aspectRatioState, displayedImageBoundsState, cropBoundsState)
                    // One lazy item per ratio, rendered by CropRatioItem.Content with that item's
                    // index.
                    items(ratios.size) { index ->
                        with(ratioItem) { Content(index) }
                    }
                }
            }

            // Main interactive actions (Rotate Left, Rotate Right, Mirror)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rotate Left
                IconButton(
                    onClick = { rotation = (rotation - 90f + 360f) % 360f },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(AppColors.surface.copy(alpha = 0.15f))
                ) {
                    // Each rotate or mirror change produces a new editedBitmap. That triggers both
                    // the crop reset effect and the refit, so the box is re-seeded for the new
                    // orientation.
                    Icon(Icons.AutoMirrored.Filled.RotateLeft, contentDescription = "Rotate left", tint = Color.White)
                }

                // Rotate Right
                IconButton(
                    onClick = { rotation = (rotation + 90f) % 360f },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(AppColors.surface.copy(alpha = 0.15f))
                ) {
                    Icon(Icons.AutoMirrored.Filled.RotateRight, contentDescription = "Rotate right", tint = Color.White)
                }

                // Mirror flip
                IconButton(
                    onClick = { isMirrored = !isMirrored },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (isMirrored) LetsTalkhPrimary else AppColors.surface.copy(alpha = 0.15f))
                ) {
                    Icon(Icons.Default.Flip, contentDescription = "Mirror", tint = Color.White)
                }
            }
        }
    }
}

/**
 * Returns the largest rectangle of the given width-to-height ratio that fits in bounds, centered
 * on the axis with room to spare. A null ratio means free cropping and returns bounds unchanged.
 * For example, bounds 0,0,400,300 with ratio 1 give boundsRatio 1.33 > 1, so the height stays 300,
 * the width becomes 300 and left becomes 50, giving 50,0,350,300.
 */
internal fun computeCropRectForAspect(bounds: Rect, aspectRatio: Float?): Rect {
    if (aspectRatio == null) return bounds
    val boundsRatio = bounds.width / bounds.height
    return if (boundsRatio > aspectRatio) {
        val cropHeight = bounds.height
        val cropWidth = cropHeight * aspectRatio
        val left = bounds.left + (bounds.width - cropWidth) / 2f
        Rect(left, bounds.top, left + cropWidth, bounds.bottom)
    } else {
        // Bounds that are narrower than the ratio keep the full width and center vertically. For
        // example, bounds 0,0,300,400 with ratio 1 give a height of 300 and top 50, so the result
        // is 0,50,300,350.
        val cropWidth = bounds.width
        val cropHeight = cropWidth / aspectRatio
        val top = bounds.top + (bounds.height - cropHeight) / 2f
        Rect(bounds.left, top, bounds.right, top + cropHeight)
    }
}

/**
 * Determines exactly which handle or region is touched on the crop bounds.
 */
internal fun getDragHandle(touch: Offset, cropRect: Rect, handleRadius: Float, edgeThreshold: Float): DragHandle {
    // 1. Check Corners
    val corners = listOf(
        DragHandle.TOP_LEFT to (touch - cropRect.topLeft).getDistance(),
        DragHandle.TOP_RIGHT to (touch - cropRect.topRight).getDistance(),
        DragHandle.BOTTOM_LEFT to (touch - cropRect.bottomLeft).getDistance(),
        DragHandle.BOTTOM_RIGHT to (touch - cropRect.bottomRight).getDistance()
    )
    
    // Corners take priority over edges: the nearest corner is returned if it lies within
    // handleRadius. For example, with a radius of 36, a touch 20 pixels right of and 10 below the
    // top-left corner is about 22.4 away, so it returns TOP_LEFT.
    val closestCorner = corners.minByOrNull { it.second }
    if (closestCorner != null && closestCorner.second <= handleRadius) {
        return closestCorner.first
    }

    // 2. Check Edges
    val insideHorizontal = touch.x >= cropRect.left - edgeThreshold && touch.x <= cropRect.right + edgeThreshold
    // An edge only counts when the touch lies within the box's span on the other axis, widened by
    // edgeThreshold. A touch level with the top edge but far off to the side therefore does not
    // grab it.
    val insideVertical = touch.y >= cropRect.top - edgeThreshold && touch.y <= cropRect.bottom + edgeThreshold
    
    val distTop = abs(touch.y - cropRect.top)
    val distBottom = abs(touch.y - cropRect.bottom)
    val distLeft = abs(touch.x - cropRect.left)
    val distRight = abs(touch.x - cropRect.right)

    // On a small box several edges can qualify at once, and the nearest one wins. For example,
    // with a threshold of 20 and a touch 5 pixels below the top of a 30-pixel-high box, both TOP
    // (5) and BOTTOM (25 is too far, so excluded) are tested, and TOP is returned.
    val edgeHandles = mutableListOf<Pair<DragHandle, Float>>()
    if (distTop <= edgeThreshold && insideHorizontal) edgeHandles.add(DragHandle.TOP to distTop)
    if (distBottom <= edgeThreshold && insideHorizontal) edgeHandles.add(DragHandle.BOTTOM to distBottom)
    if (distLeft <= edgeThreshold && insideVertical) edgeHandles.add(DragHandle.LEFT to distLeft)
    if (distRight <= edgeThreshold && insideVertical) edgeHandles.add(DragHandle.RIGHT to distRight)

    val closestEdge = edgeHandles.minByOrNull { it.second }
    if (closestEdge != null) {
        return closestEdge.first
    }

    // 3. Inside crop bounds area (to move fully)
    if (cropRect.contains(touch)) {
        // A touch inside the box but away from every handle moves the whole box. Anything else
        // yields NONE, which updateCropRect returns unchanged.
        return DragHandle.MOVE
    }

    return DragHandle.NONE
}

/**
 * Performs crop-box updates handling dynamic aspect ratio locks.
 */
internal fun updateCropRect(
    current: Rect,
    drag: Offset,
    handle: DragHandle,
    bounds: Rect,
    aspectRatio: Float?,
    minSize: Float
): Rect {
    // The method works on local copies of the four sides and builds the result from them, so any
    // step a branch rejects returns a rect equal to current.
    var left = current.left
    var top = current.top
    var right = current.right
    var bottom = current.bottom

    when (handle) {
        DragHandle.NONE -> return Rect(left, top, right, bottom)
        
        // For MOVE, each shift is clamped so the box stays inside bounds at its current size. For
        // example, with bounds 0..400, box 50..350 and drag.x 80, the allowed range is -50..50, so
        // the shift is 50 and the box becomes 100..400.
        DragHandle.MOVE -> {
            // Translate the crop box but keep fully inside bounds
            val safeShiftX = drag.x.coerceIn(bounds.left - current.left, bounds.right - current.right)
            val safeShiftY = drag.y.coerceIn(bounds.top - current.top, bounds.bottom - current.bottom)
            
            left += safeShiftX
            right += safeShiftX
            top += safeShiftY
            bottom += safeShiftY
        }

        else -> {
            // In free mode each dragged side moves by the drag and is clamped between the matching
            // bounds edge and the opposite side offset by minSize. A corner moves two sides, an
            // edge moves one, and the ratio is not kept.
            if (aspectRatio == null) {
                // Free form standard corner/edges drags
                when (handle) {
                    DragHandle.TOP_LEFT -> {
                        left = (left + drag.x).coerceIn(bounds.left, right - minSize)
                        top = (top + drag.y).coerceIn(bounds.top, bottom - minSize)
                    }
                    DragHandle.TOP_RIGHT -> {
                        right = (right + drag.x).coerceIn(left + minSize, bounds.right)
                        top = (top + drag.y).coerceIn(bounds.top, bottom - minSize)
                    }
                    DragHandle.BOTTOM_LEFT -> {
                        left = (left + drag.x).coerceIn(bounds.left, right - minSize)
                        bottom = (bottom + drag.y).coerceIn(top + minSize, bounds.bottom)
                    }
                    DragHandle.BOTTOM_RIGHT -> {
                        right = (right + drag.x).coerceIn(left + minSize, bounds.right)
                        bottom = (bottom + drag.y).coerceIn(top + minSize, bounds.bottom)
                    }
                    DragHandle.TOP -> top = (top + drag.y).coerceIn(bounds.top, bottom - minSize)
                    DragHandle.BOTTOM -> bottom = (bottom + drag.y).coerceIn(top + minSize, bounds.bottom)
                    DragHandle.LEFT -> left = (left + drag.x).coerceIn(bounds.left, right - minSize)
                    DragHandle.RIGHT -> right = (right + drag.x).coerceIn(left + minSize, bounds.right)
                    else -> {}
                }
            } else {
                // Locked Aspect Ratio Dragging mindfully framing limits!
                val targetRatio = aspectRatio
                // In locked mode only the horizontal part of a corner drag counts. The new width
                // sets the height through targetRatio while the opposite corner stays fixed. If
                // the derived top or bottom leaves bounds, the height is clamped to bounds and the
                // width recomputed from it. The step is accepted only if the box still fits and
                // both sides are at least minSize.
                when (handle) {
                    DragHandle.TOP_LEFT -> {
                        var proposedLeft = (left + drag.x).coerceIn(bounds.left, right - minSize)
                        var widthPx = right - proposedLeft
                        var heightPx = widthPx / targetRatio
                        // For example, with ratio 1, box 100,50,300,250, bounds 0,0,400,400 and
                        // drag.x -150: proposedLeft is 0, the width is 300, and the top would be
                        // -50. The top clamps to 0, the height becomes 250, the width 250 and left
                        // 50, so the box becomes 50,0,300,250.
                        var proposedTop = bottom - heightPx
                        
                        if (proposedTop < bounds.top) {
                            proposedTop = bounds.top
                            heightPx = bottom - proposedTop
                            widthPx = heightPx * targetRatio
                            proposedLeft = right - widthPx
                        }
                        if (proposedLeft >= bounds.left && widthPx >= minSize && heightPx >= minSize) {
                            left = proposedLeft
                            top = proposedTop
                        }
                    }
                    DragHandle.TOP_RIGHT -> {
                        // Mirrors TOP_LEFT: the right side moves with the drag while the
                        // bottom-left corner stays fixed, and a top past bounds shrinks the width
                        // instead.
                        var proposedRight = (right + drag.x).coerceIn(left + minSize, bounds.right)
                        var widthPx = proposedRight - left
                        var heightPx = widthPx / targetRatio
                        var proposedTop = bottom - heightPx
                        
                        if (proposedTop < bounds.top) {
                            proposedTop = bounds.top
                            heightPx = bottom - proposedTop
                            widthPx = heightPx * targetRatio
                            proposedRight = left + widthPx
                        }
                        if (proposedRight <= bounds.right && widthPx >= minSize && heightPx >= minSize) {
                            right = proposedRight
                            top = proposedTop
                        }
                    }
                    DragHandle.BOTTOM_LEFT -> {
                        // The height grows downward from the fixed top. A bottom past bounds is
                        // clamped and the width recomputed, keeping the right side fixed.
                        var proposedLeft = (left + drag.x).coerceIn(bounds.left, right - minSize)
                        var widthPx = right - proposedLeft
                        var heightPx = widthPx / targetRatio
                        var proposedBottom = top + heightPx
                        
                        if (proposedBottom > bounds.bottom) {
                            proposedBottom = bounds.bottom
                            heightPx = proposedBottom - top
                            widthPx = heightPx * targetRatio
                            proposedLeft = right - widthPx
                        }
                        if (proposedLeft >= bounds.left && widthPx >= minSize && heightPx >= minSize) {
                            left = proposedLeft
                            bottom = proposedBottom
                        }
                    }
                    DragHandle.BOTTOM_RIGHT -> {
                        // The top-left corner stays fixed. Width from the drag sets the height
                        // downward, and a bottom past bounds clamps and shrinks the width so the
                        // ratio holds.
                        var proposedRight = (right + drag.x).coerceIn(left + minSize, bounds.right)
                        var widthPx = proposedRight - left
                        var heightPx = widthPx / targetRatio
                        var proposedBottom = top + heightPx
                        
                        if (proposedBottom > bounds.bottom) {
                            proposedBottom = bounds.bottom
                            heightPx = proposedBottom - top
                            widthPx = heightPx * targetRatio
                            proposedRight = left + widthPx
                        }
                        if (proposedRight <= bounds.right && widthPx >= minSize && heightPx >= minSize) {
                            right = proposedRight
                            bottom = proposedBottom
                        }
                    }
                    // Side handles change the width and derive the height around the current
                    // vertical center. If the new height would cross the top or bottom of bounds,
                    // the whole step is dropped instead of clamped. For example, with ratio 1, box
                    // 100,100,200,200, bounds 0,0,400,300 and drag.x -100, the width becomes 200
                    // and the height 200 around center 150, so top 50 and bottom 250 fit and the
                    // step is accepted.
                    DragHandle.LEFT -> {
                        // Keep Height focal center fixed
                        val proposedLeft = (left + drag.x).coerceIn(bounds.left, right - minSize)
                        val widthPx = right - proposedLeft
                        val heightPx = widthPx / targetRatio
                        
                        val centerY = (top + bottom) / 2f
                        val propTop = centerY - heightPx / 2f
                        val propBottom = centerY + heightPx / 2f
                        
                        if (propTop >= bounds.top && propBottom <= bounds.bottom && widthPx >= minSize && heightPx >= minSize) {
                            left = proposedLeft
                            top = propTop
                            bottom = propBottom
                        }
                    }
                    DragHandle.RIGHT -> {
                        // Same as LEFT with the right side moving. Growing past the top or bottom
                        // of bounds leaves the box as it was for this step.
                        val proposedRight = (right + drag.x).coerceIn(left + minSize, bounds.right)
                        val widthPx = proposedRight - left
                        val heightPx = widthPx / targetRatio
                        
                        val centerY = (top + bottom) / 2f
                        val propTop = centerY - heightPx / 2f
                        val propBottom = centerY + heightPx / 2f
                        
                        if (propTop >= bounds.top && propBottom <= bounds.bottom && widthPx >= minSize && heightPx >= minSize) {
                            right = proposedRight
                            top = propTop
                            bottom = propBottom
                        }
                    }
                    // Top and bottom handles change the height and derive the width around the
                    // current horizontal center. A width that would cross the left or right of
                    // bounds drops the step whole, as with the side handles.
                    DragHandle.TOP -> {
                        val proposedTop = (top + drag.y).coerceIn(bounds.top, bottom - minSize)
                        val heightPx = bottom - proposedTop
                        val widthPx = heightPx * targetRatio
                        
                        val centerX = (left + right) / 2f
                        val propLeft = centerX - widthPx / 2f
                        val propRight = centerX + widthPx / 2f
                        
                        if (propLeft >= bounds.left && propRight <= bounds.right && widthPx >= minSize && heightPx >= minSize) {
                            top = proposedTop
                            left = propLeft
                            right = propRight
                        }
                    }
                    DragHandle.BOTTOM -> {
                        // Same as TOP, with the bottom side moving and the top fixed.
                        val proposedBottom = (bottom + drag.y).coerceIn(top + minSize, bounds.bottom)
                        val heightPx = proposedBottom - top
                        val widthPx = heightPx * targetRatio
                        
                        val centerX = (left + right) / 2f
                        val propLeft = centerX - widthPx / 2f
                        val propRight = centerX + widthPx / 2f
                        
                        if (propLeft >= bounds.left && propRight <= bounds.right && widthPx >= minSize && heightPx >= minSize) {
                            bottom = proposedBottom
                            left = propLeft
                            right = propRight
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    // In every branch the rect is built from the four possibly updated sides. A rejected locked
    // step therefore yields the starting rect, and cropBounds stays visually unchanged.
    return Rect(left, top, right, bottom)
}
