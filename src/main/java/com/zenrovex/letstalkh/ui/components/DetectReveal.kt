/*
 * Turns any drag into a reveal: onReveal fires at each drag start, and every move is consumed.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectReveal(onReveal: () -> Unit) {
    detectDragGestures(
        onDragStart = { onReveal() },
        onDrag = { change, _ -> change.consume() },
    )
}
