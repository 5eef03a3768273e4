/*
 * Interprets each press on the send button as a tap, a long press or an upward swipe. Every
 * gesture resets the drag offset, marks dragging, follows the same pointer until release, then
 * picks one outcome from the final vertical offset and the largest distance moved. The shared
 * states let the UI draw the drag while it happens. Callbacks are read through State at the moment
 * they fire.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max

internal class GhostSendButtonPointerHandler(
    private val dragThreshold: Float,
    private val drag: MutableFloatState,
    private val dragging: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val currentModeChange: State<(Boolean) -> Unit>,
    private val currentSend: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Accepts presses that another handler has already consumed; consuming this one keeps
            // parent handlers from also reacting.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            drag.floatValue = 0f
            dragging.value = true
            var finished = false
            var maxDistance = 0f
            var menuOpened = false
            try {
                // Follows the press until release; null when the long-press timeout elapses first.
                val initialResult = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    while (!finished) {
                        val event = awaitPointerEvent()
                        val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                        drag.floatValue = pointer.position.y - down.position.y
                        maxDistance = max(maxDistance, (pointer.position - down.position).getDistance())
                        finished = !pointer.pressed
                        pointer.consume()
                    }
                    // Reached only when the pointer is released or lost before the timeout.
                    true
                }
                // A press held past the timeout without leaving touch slop opens the menu, and
                // menuOpened then blocks the tap-to-send branch.
                if (initialResult == null && maxDistance < viewConfiguration.touchSlop) {
                    menu.value = true
                    menuOpened = true
                }
                // Skipped when the first loop already saw the release; otherwise tracking
                // continues after the timeout.
                while (!finished) {
                    val event = awaitPointerEvent()
                    val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                    // Vertical offset: negative when the finger moves up.
                    drag.floatValue = pointer.position.y - down.position.y
                    val distance = (pointer.position - down.position).getDistance()
                    maxDistance = max(maxDistance, distance)
                    if (!pointer.pressed) finished = true
                    pointer.consume()
                }

                when {
                    // Order matters: with dragThreshold 40, an offset of -90 switches mode, -60
                    // opens the menu, and anything else may send.
                    drag.floatValue < -dragThreshold * 2 -> {
                        currentModeChange.value(true)
                        menu.value = false
                    }

                    drag.floatValue < -dragThreshold -> menu.value = true
                    // Sends only when the pointer never left touch slop, whatever the final
                    // offset.
                    !menuOpened && maxDistance < viewConfiguration.touchSlop -> {
                        currentSend.value()
                    }
                }
            } finally {
                // Runs on release and on cancellation, so dragging never stays true.
                dragging.value = false
            }
        }
    }
}
