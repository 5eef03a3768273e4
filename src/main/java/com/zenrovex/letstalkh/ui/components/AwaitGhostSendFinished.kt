/*
 * Follows one pointer after its down event until it lifts or vanishes, writing the vertical drag
 * offset and the largest distance moved into state shared with the caller on each move.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.awaitGhostSendFinished(
    released: Ref.BooleanRef,
    down: PointerInputChange,
    distance: Ref.FloatRef,
    drag: MutableFloatState
): Boolean {
    // Returns true at once if an earlier call already recorded the release.
    if (released.element) return true
    var event = awaitPointerEvent()
    while (true) {
        // If the pointer is missing from the event, the gesture counts as finished; every exit
        // returns true.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return true
        // Vertical drag offset relative to the initial touch.
        drag.floatValue = change.position.y - down.position.y
        // Keeps the largest straight-line distance seen: a move of (3, 4) stores 5 even if the
        // finger later comes back.
        distance.element = max(distance.element, (change.position - down.position).getDistance())
        released.element = !change.pressed
        change.consume()
        if (released.element) return true
        event = awaitPointerEvent()
    }
}
