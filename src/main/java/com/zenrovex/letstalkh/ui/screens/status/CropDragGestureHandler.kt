/*
 * Lets the user adjust a crop rectangle by dragging a corner or edge handle, writing each result
 * back to shared state. A press that finds no crop rect, or for which getDragHandle returns NONE,
 * is ignored. Otherwise each move of the first pointer is consumed and passed, with bounds and
 * ratio read fresh from State, to updateCropRect until that pointer lifts.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

private class CropDragGestureHandler(
    private val boundsState: State<Rect>,
    private val ratioState: State<CropAspectRatio>,
    private val cropRect: MutableState<Rect?>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Smallest allowed crop size and the touch areas of corners and edges
        val minSizePx = 48.dp.toPx()
        val cornerRadiusPx = 44.dp.toPx()
        val edgeThicknessPx = 30.dp.toPx()

        awaitEachGesture {
            // requireUnconsumed = false lets a press start a drag even if another handler already
            // consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            val rect = cropRect.value ?: return@awaitEachGesture

            val handle = getDragHandle(down.position, rect, cornerRadiusPx, edgeThicknessPx)
            if (handle == DragHandle.NONE) return@awaitEachGesture

            val pointerId = down.id

            // Follow the pointer that started the gesture until it is lifted
            while (true) {
                val event = awaitPointerEvent()
                // Only the pointer that pressed first is followed, so moves of other fingers are
                // ignored.
                val change = event.changes.firstOrNull { it.id == pointerId }

                if (change == null || change.changedToUp() || !change.pressed) {
                    break
                }

                val delta = change.positionChange()
                if (delta != Offset.Zero) {
                    change.consume()
                    // The rect is reread rather than using the captured rect, so each delta builds
                    // on the last update; if it became null mid-drag, the whole gesture ends.
                    cropRect.value = updateCropRect(
                        cropRect.value ?: return@awaitEachGesture,
                        delta,
                        handle,
                        boundsState.value,
                        ratioState.value.ratio,
                        minSizePx
                    )
                }
            }
        }
    }
}
