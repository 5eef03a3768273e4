package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors

/** The active conversation wallpaper: custom photo when set, else graffiti. */
@Composable
fun ChatWallpaper(
    modifier: Modifier = Modifier,
    customPhoto: String? = null,
) {
    // A null or blank photo falls straight to the graffiti, so the async loader only runs for a
    // real model.
    if (!customPhoto.isNullOrBlank()) {
        SubcomposeAsyncImage(
            model = customPhoto,
            contentDescription = null,
            modifier = modifier.background(AppColors.background),
            loading = { GraffitiWallpaper(Modifier.fillMaxSize()) },
            error = { GraffitiWallpaper(Modifier.fillMaxSize()) },
            contentScale = ContentScale.Crop,
        )
    } else {
        GraffitiWallpaper(modifier)
    }
}

/**
 * Fills the area with the graffiti tile, repeated by a bitmap shader at a
 * 352 dp period and tinted for the current theme over a plain background.
 */
@Composable
private fun GraffitiWallpaper(
    modifier: Modifier,
) {
    val dark = AppColors.dark
    val background = if (dark) AppColors.background else Color(0xFFFAF6F4)
    val tint = if (dark) {
        // Light ink, kept faint over the dark background.
        Color(0xFFC4B8C5).copy(alpha = 0.11f)
    } else {
        Color(0xFF986C72).copy(alpha = 0.19f)
    }
    val tile: ImageBitmap = ImageBitmap.imageResource(R.drawable.chat_graffiti_tile)

    Spacer(
        modifier
            // The shader and paint are built once per cache, not every frame.
            .drawWithCache {
                // Pixels per tile pixel for a 352 dp period. For example, a 704 px tile at density
                // 3 gives 1056 / 704 = 1.5.
                val scale = 352.dp.toPx() / tile.width
                val shader = android.graphics.BitmapShader(
                    tile.asAndroidBitmap(),
                    android.graphics.Shader.TileMode.REPEAT,
                    android.graphics.Shader.TileMode.REPEAT,
                ).apply {
                    // Scale the tile so one period spans 352 dp.
                    setLocalMatrix(android.graphics.Matrix().apply { setScale(scale, scale) })
                }
                // Bitmap filtering smooths the tile when the scale is not 1.
                val paint = android.graphics.Paint(
                    android.graphics.Paint.FILTER_BITMAP_FLAG,
                ).apply {
                    this.shader = shader
                    // SRC_IN keeps only the tile's alpha shape and paints it in the tint colour.
                    colorFilter = android.graphics.PorterDuffColorFilter(
                        tint.toArgb(),
                        android.graphics.PorterDuff.Mode.SRC_IN,
                    )
                }
                onDrawBehind {
                    // The background goes first so the tinted tile composites over it.
                    drawRect(background)
                    // The native canvas is used because the Compose draw call cannot take an
                    // Android Paint with a shader.
                    drawContext.canvas.nativeCanvas.drawRect(
                        0f,
                        0f,
                        size.width,
                        size.height,
                        paint,
                    )
                }
            },
    )
}
