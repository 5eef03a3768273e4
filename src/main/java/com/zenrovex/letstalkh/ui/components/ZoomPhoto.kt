/*
 * Adds pinch zoom, panning and double-tap zoom to content through a composed modifier. Scale and
 * translation are remembered per photo, so both reset when it changes; the two gesture detectors
 * write that state, and a graphicsLayer applied after clipping reads it.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.zoomPhoto(
    photo: Any?,
) = composed {

    // Pinch keeps scale within 1 to 5, while double-tap sets only 1 or 2.
    val scale = remember(photo) { mutableFloatStateOf(1f) }
    val translation = remember(photo) { mutableStateOf(Offset.Zero) }

    val modifier = Modifier.pointerInput(photo) {
        detectTransformGestures(panZoomLock = false) { centroid: Offset,
                                                       pan: Offset,
                                                       zoom: Float,
                                                       _: Float ->
            val newScale = (scale.floatValue * zoom).coerceIn(1f, 5f)

            val center = Offset(size.width / 2f, size.height / 2f)

            // Zoom around the gesture centroid, then clamp so the scaled image keeps covering the bounds
            val k = (centroid - center)
            // Keeps the point under the centroid fixed by scaling its distance from translation by
            // the zoom ratio; k=(100,0), translation zero, scale 1 to 2 gives x=-100.
            val pointInLocalSpace = (k + ((translation.value - k) * (newScale / scale.floatValue)))
            val offset = pointInLocalSpace + pan

            // Each side overhangs by size*(scale-1)/2; width 400 at scale 2 allows ±200, and scale
            // 1 allows no pan.
            val xLimit = (size.width * (newScale - 1f)) / 2
            val yLimit = (size.height * (newScale - 1f)) / 2
            translation.value = Offset(
                offset.x.coerceIn(-xLimit, xLimit),
                offset.y.coerceIn(-yLimit, yLimit)
            )
            // Set after translation, which needs the previous scale.
            scale.floatValue = newScale
        }
    }.pointerInput(photo) {
        detectTapGestures(
            onDoubleTap = { offset ->
                scale.floatValue = if (scale.floatValue > 1f) 1f else 2f
                translation.value = if (scale.floatValue == 1f) Offset.Zero
                else {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    (center - offset)
                }
            }
        )
    }.graphicsLayer {
        scaleX = scale.floatValue
        scaleY = scale.floatValue

        translationX = translation.value.x
        translationY = translation.value.y
    }

    this.clipToBounds().then(modifier)
}
