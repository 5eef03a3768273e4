/*
 * Provides a full-screen doodle layer where the user draws freehand strokes over dimmed content.
 * On export, the strokes are saved as a transparent PNG in the app cache, and the file's Uri is
 * passed back. DoodleCanvasOverlay holds all the drawing state. A drag gesture on its Canvas
 * builds the in-progress point list, and when the drag ends, that list becomes a DoodlePath that
 * keeps its own color and pixel width. RainbowColorSlider turns a touch position into a color
 * through sampleRainbow and reports it upward. DoodleThicknessItem sets which width later strokes
 * use. The Done button redraws the same point lists onto an Android Bitmap the size of the last
 * drawn canvas, so the exported image matches the screen.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint as AndroidPaint
import android.graphics.Path as AndroidPath

/**
 * Draws and exports doodles. The result goes to onDone: null when no stroke was committed,
 * otherwise a file Uri pointing to a PNG in context.cacheDir.
 */
@Composable
fun DoodleCanvasOverlay(
    modifier: Modifier = Modifier,
    onDone: (Uri?) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current

    // Committed strokes, oldest first. It is a snapshot state list, so add and removeAt trigger a
    // redraw, and the Undo tint updates with no extra state.
    val paths = remember { mutableStateListOf<DoodlePath>() }
    // Points of the stroke being dragged, in canvas pixel coordinates. Each move assigns a new
    // list rather than mutating the old one, so the state change triggers a redraw.
    var currentPoints by remember { mutableStateOf(emptyList<Offset>()) }
    // Starts at the same value as the cyan entry in RainbowColorSlider's color list.
    var selectedColor by remember { mutableStateOf(Color(0xFF00E5FF)) }
    var selectedThickness by remember { mutableStateOf(DoodleThickness.REGULAR) }
    // The canvas pixel size, recorded on every draw. The Done handler reads it to size the export
    // bitmap, so the exported strokes keep their on-screen coordinates.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
    ) {
        // ── Canvas Drawing Area ──────────────────────────────────────────────
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(selectedColor, selectedThickness) {
                    // The gesture block is keyed on selectedColor and selectedThickness, so it
                    // restarts whenever either one changes. This width and the color captured in
                    // the lambdas therefore always match the current selection. Converting dp to
                    // px here means committed strokes store pixel widths, and the export can use
                    // those widths directly.
                    val activeStrokeWidth = with(density) { selectedThickness.widthDp.dp.toPx() }
                    detectDragGestures(
                        onDragStart = { startOffset ->
                            currentPoints = listOf(startOffset)
                        },
                        onDragEnd = {
                            if (currentPoints.isNotEmpty()) {
                                // Each committed path copies the current color and width, so
                                // choosing a new color or thickness later does not restyle
                                // existing strokes. A path with a single point is still stored
                                // here, but both draw loops skip paths with fewer than two points.
                                paths.add(
                                    DoodlePath(
                                        points = currentPoints,
                                        color = selectedColor,
                                        strokeWidth = activeStrokeWidth
                                    )
                                )
                                // Clearing the list ends the live preview. Otherwise the finished
                                // stroke would be drawn twice, once as committed and once as
                                // active.
                                currentPoints = emptyList()
                            }
                        },
                        onDragCancel = {
                            currentPoints = emptyList()
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            currentPoints = currentPoints + change.position
                        }
                    )
                }
        ) {
            // The float size is truncated to whole pixels, for example 1080.6 becomes 1080.
            canvasSize = IntSize(size.width.toInt(), size.height.toInt())

            // Draw historical paths
            paths.forEach { doodlePath ->
                if (doodlePath.points.size > 1) {
                    // Builds a polyline of straight segments through the recorded points. Round
                    // caps and joins smooth the corners between closely spaced touch samples.
                    val p = Path()
                    p.moveTo(doodlePath.points.first().x, doodlePath.points.first().y)
                    for (i in 1 until doodlePath.points.size) {
                        p.lineTo(doodlePath.points[i].x, doodlePath.points[i].y)
                    }
                    drawPath(
                        path = p,
                        color = doodlePath.color,
                        style = Stroke(
                            width = doodlePath.strokeWidth,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            }

            // Draw current active dragging path
            if (currentPoints.size > 1) {
                val p = Path()
                p.moveTo(currentPoints.first().x, currentPoints.first().y)
                for (i in 1 until currentPoints.size) {
                    p.lineTo(currentPoints[i].x, currentPoints[i].y)
                }
                drawPath(
                    path = p,
                    color = selectedColor,
                    style = Stroke(
                        width = with(density) { selectedThickness.widthDp.dp.toPx() },
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            }
        }

        // ── Top Action Bar ───────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Done button: renders the drawn paths into a bitmap and saves it
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable {
                        // Strokes that are still being dragged are not included in the export;
                        // only committed paths count.
                        if (paths.isEmpty()) {
                            onDone(null) // Nothing drawn, so no image is returned
                            return@clickable
                        }
                        // Compile and draw into a clean, transparent Android Bitmap
                        val bmp = Bitmap.createBitmap(
                            canvasSize.width.coerceAtLeast(1),
                            canvasSize.height.coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888
                        )
                        // This bitmap has the same pixel dimensions as the on-screen canvas, so
                        // the stored points and pixel widths map one to one onto it.
                        val canvasContext = AndroidCanvas(bmp)
                        // This paint mirrors the Compose Stroke settings used on screen: round
                        // cap, round join and stroke style. The exported lines therefore look like
                        // the preview.
                        val paint = AndroidPaint().apply {
                            isAntiAlias = true
                            style = AndroidPaint.Style.STROKE
                            strokeCap = AndroidPaint.Cap.ROUND
                            strokeJoin = AndroidPaint.Join.ROUND
                        }

                        paths.forEach { doodlePath ->
                            if (doodlePath.points.size > 1) {
                                // One Paint object is reused for all paths, so color and width
                                // must be reset for every path before it is drawn.
                                paint.color = doodlePath.color.toArgb()
                                paint.strokeWidth = doodlePath.strokeWidth
                                val ap = AndroidPath()
                                ap.moveTo(doodlePath.points.first().x, doodlePath.points.first().y)
                                for (i in 1 until doodlePath.points.size) {
                                    ap.lineTo(doodlePath.points[i].x, doodlePath.points[i].y)
                                }
                                canvasContext.drawPath(ap, paint)
                            }
                        }

                        // Save compiled Bitmap to disk cache
                        val file = File(context.cacheDir, "doodle_${UUID.randomUUID()}.png")
                        // use closes the stream even if compress throws. For PNG the quality
                        // argument of 100 is ignored, because PNG is lossless. The random UUID
                        // name means repeated exports never overwrite each other.
                        FileOutputStream(file).use { out ->
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                        }
                        // Returns a file-scheme Uri for the cache file, built directly from the
                        // path.
                        onDone(Uri.fromFile(file))
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Done",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }

            // Undo & Doodle toggle grouped side by side on the right
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Undo
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f))
                        .clickable {
                            if (paths.isNotEmpty()) {
                                // Removes only the most recently committed stroke. When the list
                                // is empty, the click does nothing.
                                paths.removeAt(paths.size - 1)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The tint shows the muted color when there is nothing to undo, but the button
                    // stays clickable.
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Undo",
                        modifier = Modifier.size(22.dp),
                        tint = if (paths.isNotEmpty()) Color.White else AppColors.muted
                    )
                }

                // Doodle toggle active button
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(LetsTalkhPrimary),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.doodle),
                        contentDescription = "Doodle Active",
                        modifier = Modifier.size(22.dp),
                        tint = Color.White
                    )
                }
            }
        }

        // ── Right Side Gradient / Multicolor Vertical Slider ──────────────────
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp)
                .width(24.dp)
                .height(300.dp)
        ) {
            // The slider reports colors through the callback, and the overlay stores the color in
            // selectedColor. That change restarts the canvas gesture block, so the next stroke
            // uses the new color.
            RainbowColorSlider(
                selectedColor = selectedColor,
                onColorChanged = { selectedColor = it }
            )
        }

        // ── Bottom Center Thickness Controls ──────────────────────────────────
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each item is given its own enum value and a check against the current selection.
            // Tapping an item only changes the width of strokes drawn afterwards.
            DoodleThicknessItem(
                thickness = DoodleThickness.REGULAR,
                isSelected = selectedThickness == DoodleThickness.REGULAR,
                onClick = { selectedThickness = DoodleThickness.REGULAR }
            )
            DoodleThicknessItem(
                thickness = DoodleThickness.SEMI_BOLD,
                isSelected = selectedThickness == DoodleThickness.SEMI_BOLD,
                onClick = { selectedThickness = DoodleThickness.SEMI_BOLD }
            )
            DoodleThicknessItem(
                thickness = DoodleThickness.BOLD,
                isSelected = selectedThickness == DoodleThickness.BOLD,
                onClick = { selectedThickness = DoodleThickness.BOLD }
            )
        }
    }
}

/**
 * A vertical hue strip. A tap or drag maps the touch's y position to a fraction from 0 at the top
 * to 1 at the bottom, and that fraction is turned into a blended color through sampleRainbow.
 */
@Composable
fun RainbowColorSlider(
    selectedColor: Color,
    onColorChanged: (Color) -> Unit,
    modifier: Modifier = Modifier
) {
    // Vertical hue colors, top to bottom
    val rainbowColors = listOf(
        Color(0xFFFF0055), // Red
        Color(0xFFFF5722), // Orange
        Color(0xFFFFEB3B), // Yellow
        Color(0xFF4CAF50), // Green
        Color(0xFF00E5FF), // Cyan
        Color(0xFF2979FF), // Blue
        Color(0xFF651FFF), // Purple
        Color(0xFFFFFFFF), // White
    )

    // Neither value is read to draw a thumb. currentThumbY only holds the clamped touch y between
    // the clamp and the sampling.
    var sliderFraction by remember { mutableFloatStateOf(1f) }
    var currentThumbY by remember { mutableFloatStateOf(120f) }

    // Brush.verticalGradient spaces the eight colors evenly, just as sampleRainbow splits the
    // fraction into equal segments. The color picked under a finger therefore matches the color
    // shown at that point.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                brush = Brush.verticalGradient(rainbowColors)
            )
            .pointerInput(Unit) {
                // Tap and drag are handled by separate pointerInput blocks keyed on Unit, so
                // neither restarts during recomposition. Here size is the strip's own pixel size,
                // and the y position is clamped to it so touches beyond the ends give the end
                // colors.
                detectTapGestures(onTap = { offset ->
                    currentThumbY = offset.y.coerceIn(0f, size.height.toFloat())
                    onColorChanged(sampleRainbow(rainbowColors, (currentThumbY / size.height).coerceIn(0f, 1f)))
                })
            }
            .pointerInput(Unit) {
                // Uses the finger's absolute position, not the drag delta, so the color follows
                // the finger directly. The change is consumed so the canvas behind does not start
                // a stroke.
                detectDragGestures(
                    onDrag = { change, _ ->
                        change.consume()
                        currentThumbY = change.position.y.coerceIn(0f, size.height.toFloat())
                        onColorChanged(sampleRainbow(rainbowColors, (currentThumbY / size.height).coerceIn(0f, 1f)))
                    }
                )
            }
    )
}

// Calculates the mixed color along a piecewise-linear gradient
private fun sampleRainbow(colors: List<Color>, fraction: Float): Color {
    // For example, with 8 colors and a fraction of 0.5, scaled is 3.5, idx is 3 (green), and
    // subFraction is 0.5, giving a color halfway between green and cyan.
    val scaled = fraction * (colors.size - 1)
    // The upper bound of size minus 2 keeps idx + 1 in range. At a fraction of 1, scaled is 7, idx
    // becomes 6, and subFraction is 1, so the result is exactly the last color. The list needs at
    // least two colors, because otherwise this range is empty and coerceIn throws.
    val idx = scaled.toInt().coerceIn(0, colors.size - 2)
    val subFraction = scaled - idx
    val c1 = colors[idx]
    val c2 = colors[idx + 1]

    // Each channel is interpolated linearly on the color's float components. Alpha is not mixed,
    // so the returned color is always fully opaque.
    val r = c1.red + (c2.red - c1.red) * subFraction
    val g = c1.green + (c2.green - c1.green) * subFraction
    val b = c1.blue + (c2.blue - c1.blue) * subFraction
    return Color(r, g, b)
}

/**
 * A round button that previews one stroke thickness. When selected, it uses the full surface
 * color, a 2dp primary border and a primary tint; otherwise it uses a translucent background, a
 * 1dp border and a fixed pink tint.
 */
@Composable
private fun DoodleThicknessItem(
    thickness: DoodleThickness,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val bgColor = if (isSelected) AppColors.surface else AppColors.surface.copy(alpha = 0.85f)
    val borderColor = if (isSelected) LetsTalkhPrimary else AppColors.border

    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(bgColor)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = borderColor,
                shape = CircleShape
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = R.drawable.doodle),
            contentDescription = thickness.label,
            modifier = Modifier.size(
                when (thickness) {
                    // This when is used as a value, so it must cover every DoodleThickness entry.
                    // Adding a new entry requires a new branch here before the code compiles.
                    DoodleThickness.REGULAR -> 18.dp
                    DoodleThickness.SEMI_BOLD -> 24.dp
                    DoodleThickness.BOLD -> 30.dp
                }
            ),
            tint = if (isSelected) LetsTalkhPrimary else Color(0xFFC2185B)
        )
    }
}
