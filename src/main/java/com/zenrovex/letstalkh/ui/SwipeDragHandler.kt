/*
 * Turns horizontal drags into a swipe action. Each drag step moves offsetX by the drag amount,
 * clamped to 0..maxSwipePx, and sets the shared triggered flag while the offset is at or past
 * triggerPx. On release, onSwipe runs only if the flag is still set, then the offset springs back
 * to zero and the flag clears. Cancel does the same reset without calling onSwipe.
 */
package com.zenrovex.letstalkh.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 수평 드래그 제스처를 처리합니다.
 */
internal class SwipeDragHandler(
    private val scope: CoroutineScope,
    private val onSwipe: () -> Unit,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val triggered: MutableState<Boolean>,
    private val maxSwipePx: Float,
    private val triggerPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                scope.launch {
                    // This is read before the reset below. With triggerPx 100, a release at 120
                    // calls onSwipe, but dragging back to 80 first clears the flag and skips it.
                    if (triggered.value) {
                        onSwipe()
                    }
                    offsetX.animateTo(0f)
                    triggered.value = false
                }
            },
            onDragCancel = {
                scope.launch {
                    offsetX.animateTo(0f)
                    triggered.value = false
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                val newOffset = (offsetX.value + dragAmount).coerceIn(0f, maxSwipePx)
                scope.launch { offsetX.snapTo(newOffset) }
                if (newOffset >= triggerPx && !triggered.value) {
                    // The flag is written only when the offset crosses triggerPx, not on every
                    // drag event.
                    triggered.value = true
                } else if (newOffset < triggerPx && triggered.value) {
                    triggered.value = false
                }
                // 드래그 진행분을 소비한다.
                if (dragAmount != 0f) change.consume()
            },
        )
    }
}
