/*
 * Draws a labelled vertical slider for an incoming call: a round knob that the user drags up to
 * answer or down to decline, with an arrow hinting at the direction. Drag deltas move the knob
 * through a float state that is read in the offset lambda. On release, the knob snaps back and
 * fires the callback if it went far enough. The accessibility click path and the drag path share
 * one committed flag, so both are locked out until the timed effect clears it.
 */
package com.zenrovex.letstalkh.ui.screens.call

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Vertical slide control that calls [onComplete] once the knob is dragged past the threshold or clicked. */
@Composable
fun IncomingCallSlider(
    answer: Boolean,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The pointerInput block is keyed only on answer and threshold, so it is not restarted when
    // onComplete changes; reading latestAction.value makes both paths call the newest lambda.
    val latestAction = rememberUpdatedState(onComplete)
    val density = LocalDensity.current
    // The threshold is smaller than the travel, so the knob can move 8 dp past the commit point.
    // At density 2 the threshold is 96 px and the travel is 112 px.
    val threshold = with(density) { 48.dp.toPx() }
    val travel = with(density) { 56.dp.toPx() }
    val offset = remember { mutableFloatStateOf(0f) }
    // While this is true, neither a drag nor an accessibility click invokes the callback. This
    // stops a double fire from one gesture followed by another.
    val committed = remember { mutableStateOf(false) }
    val label = if (answer) "Slide up to answer" else "Slide down to decline"

    // Allow another commit after a short pause
    LaunchedEffect(committed.value) {
        if (committed.value) {
            // Once committed flips back to false, the effect is relaunched with the new key, but
            // the if skips the body, so no loop forms.
            delay(1500)
            committed.value = false
        }
    }

    Column(
        modifier = modifier.width(136.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 12.sp
        )
        Box(
            modifier = Modifier.size(92.dp, 184.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (answer) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .align(if (answer) Alignment.TopCenter else Alignment.BottomCenter)
                    .size(28.dp),
                tint = Color.White.copy(alpha = 0.55f)
            )
            Box(
                modifier = Modifier
                    .offset { IntOffset(0, offset.floatValue.roundToInt()) }
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(if (answer) Color(0xFF388E3C) else Color(0xFFD32F2F))
                    .semantics {
                        contentDescription = label
                        this.role = Role.Button
                        // The lambda returns true even when a commit is already pending, so the
                        // click counts as handled without firing again.
                        onClick(label = label) {
                            if (!committed.value) {
                                committed.value = true
                                latestAction.value()
                            }
                            true
                        }
                    }
                    .pointerInput(answer, threshold) {
                        detectVerticalDragGestures(
                            onVerticalDrag = { change, amount ->
                                change.consume()
                                offset.floatValue = if (answer) {
                                    (offset.floatValue + amount).coerceIn(-travel, 0f)
                                } else {
                                    (offset.floatValue + amount).coerceIn(0f, travel)
                                }
                            },
                            onDragEnd = {
                                val completed = if (answer) {
                                    // At density 2, an offset of -100 px passes (-100 <= -96), but
                                    // -90 px fails and only snaps back.
                                    offset.floatValue <= -threshold
                                } else {
                                    offset.floatValue >= threshold
                                }
                                offset.floatValue = 0f
                                if (completed && !committed.value) {
                                    // The offset is reset to 0 before this check, so the knob
                                    // returns to centre whether or not the drag commits.
                                    committed.value = true
                                    latestAction.value()
                                }
                            },
                            onDragCancel = { offset.floatValue = 0f }
                        )
                    }
            ) {
                Icon(
                    imageVector = if (answer) Icons.Filled.Call else Icons.Filled.CallEnd,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = Color.White
                )
            }
        }
    }
}
