/*
 * Lets the user drag, pinch and rotate a text overlay. On each gesture event the pan is added to
 * the offsets, the scale is multiplied by the zoom, and the rotation is added. All four values are
 * then copied into the item. The float states drive the on-screen transform, and the item keeps
 * the same values with the overlay.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

/**
 * Drag/pinch/rotate an existing text overlay; writes the transform back to the
 * [TextOverlayItem].
 */
internal class StatusMediaTextGestureHandler(
    private val item: TextOverlayItem,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val scale: MutableFloatState,
    private val rotation: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, rot ->
            offsetX.floatValue += pan.x
            offsetY.floatValue += pan.y
            // Scale stays within 0.5 to 4. For example, a scale of 3.5 zoomed by 1.5 gives 5.25,
            // which is stored as 4.
            scale.floatValue = (scale.floatValue * zoom).coerceIn(0.5f, 4f)
            rotation.floatValue += rot
            // The item is written after the states, so it always receives the clamped scale.
            item.offsetX = offsetX.floatValue
            item.offsetY = offsetY.floatValue
            item.scale = scale.floatValue
            item.rotation = rotation.floatValue
        }
    }
}
