package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Thin divider lines along the top and bottom edge of the time wheel.
private fun DrawScope.drawTimeWheelDividers() {
    drawLine(
        color = Color(0xFFC4C4C4),
        start = Offset.Zero,
        end = Offset(size.width, 0f),
        strokeWidth = 0.5.dp.toPx()
    )
    drawLine(
        color = Color(0xFFC4C4C4),
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 0.5.dp.toPx()
    )
}

// One row per value; tapping a row scrolls it into place and reports it as selected.
private fun LazyListScope.timeWheelItems(
    values: List<Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    onValueSelected: State<(Int) -> Unit>,
    label: ((Int) -> String?)?,
    padTwoDigits: Boolean,
    selectedValue: Int
) {
    items(values.size) { index ->
        val value = values[index]
        // Keyed on every captured value so the click lambda is reused across recompositions but
        // never holds a stale index or value. The callback is read through State at click time, so
        // a new callback needs no new lambda.
        val click: () -> Unit = remember(index, scope, listState, onValueSelected, value) {
            {
                scope.launch {
                    // The value is reported only after the scroll animation finishes. If the
                    // coroutine is cancelled first, no selection is reported.
                    listState.animateScrollToItem(index)
                    onValueSelected.value(value)
                }
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(onClick = click),
            contentAlignment = Alignment.Center
        ) {
            // A null label falls back to the number. With padTwoDigits, 7 shows as "07".
            Text(
                text = label?.invoke(value)
                    ?: if (padTwoDigits) "%02d".format(value) else value.toString(),
                style = messageTextStyle(
                    22,
                    if (value == selectedValue) FontWeight.SemiBold else FontWeight.Normal
                ),
                color = if (value == selectedValue) AppColors.text else AppColors.muted,
                textAlign = TextAlign.Center
            )
        }
    }
}
