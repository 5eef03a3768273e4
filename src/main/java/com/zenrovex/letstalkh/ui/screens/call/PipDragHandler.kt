/*
 * Turns each pointer gesture on the PiP into either a drag or a tap. Movement is summed over the
 * gesture, and once that total passes the platform touch slop the gesture becomes a drag that
 * moves the shared offset states within the given bounds. A release before that point counts as a
 * tap and swaps which video is main, unless screen sharing is active.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import com.zenrovex.letstalkh.call.ActiveCallInfo
import kotlin.ranges.coerceIn

/**
 * Handles drag gestures for PiP video view.
 * Allows user to drag PiP around the screen and tap to swap main/PiP views.
 */
internal class PipDragHandler(
    private val callInfo: ActiveCallInfo,
    private val minX: Float,
    private val maxX: Float,
    private val minY: Float,
    private val maxY: Float,
    private val isLocalMain: MutableState<Boolean>,
    private val pipOffsetX: MutableFloatState,
    private val pipOffsetY: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            val touchSlop = viewConfiguration.touchSlop
            // Total path length travelled by the pointer in this gesture.
            var totalDistance = 0f
            var isDragging = false

            while (true) {
                val event = awaitPointerEvent()
                // If the first pointer is missing from this event's changes, the gesture ends with
                // no swap and no further movement.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.changedToUp()) {
                    if (!isDragging) {
                        if (!callInfo.isScreenSharing) isLocalMain.value = !isLocalMain.value
                    }
                    break
                }
                val d = change.positionChange()
                totalDistance += d.getDistance()
                // The path length is compared, not the net displacement: with a slop of 8 px,
                // moving 5 px right and then 5 px back gives 10 and starts a drag, even though the
                // pointer ends where it began.
                if (!isDragging && totalDistance > touchSlop) {
                    isDragging = true
                }
                if (isDragging) {
                    // Moves below the slop are neither consumed nor applied, so the PiP jumps by
                    // no more than the delta after the threshold.
                    change.consume()
                    // For example, an offset of 90 plus a delta of 20 with maxX 100 becomes 100;
                    // coerceIn throws if a min exceeds its max.
                    pipOffsetX.floatValue = (pipOffsetX.floatValue + d.x).coerceIn(minX, maxX)
                    pipOffsetY.floatValue = (pipOffsetY.floatValue + d.y).coerceIn(minY, maxY)
                }
            }
        }
    }
}
