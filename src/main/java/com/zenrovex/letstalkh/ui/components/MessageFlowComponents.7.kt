package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
private fun TimeWheel(
    values: List<Int>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier,
    pad: Boolean = false,
    label: ((Int) -> String)? = null,
    description: String,
    onScrolling: (Boolean) -> Unit = {},
) {
    // Three copies of the values; the wheel starts in the middle copy.
    val repeated = remember(values) {
        values + values + values
    }
    // Start in the middle copy so the wheel can scroll a full set either way. If `selected` is
    // missing, indexOf gives -1, which is coerced to the middle copy's first item. Example: 60
    // values with selected 15 gives index 75.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = values.size + values.indexOf(selected).coerceAtLeast(0),
    )
    val scope = rememberCoroutineScope()
    // These callbacks are read through updated state so the effects keyed on listState always call
    // the latest lambdas without restarting.
    val currentSelect by rememberUpdatedState(onSelect)
    val currentScrolling by rememberUpdatedState(onScrolling)

    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { currentScrolling(it) }
    }

    // Once scrolling stops, report the item nearest to the viewport center.
    LaunchedEffect(listState) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val center = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
            // Emit null during drags and flings so onSelect fires only once the wheel settles.
            if (listState.isScrollInProgress) {
                null
            } else {
                // With no visible items this is null and nothing is reported.
                layoutInfo.visibleItemsInfo.minByOrNull { item ->
                    abs(item.offset + item.size / 2 - center)
                }?.index
            }
        }.collect { index ->
            if (index != null) currentSelect(repeated[index])
        }
    }

    Box(
        modifier = modifier
            .height(132.dp)
            .semantics { contentDescription = description }
    ) {
        // This 44dp band matches the row height and sits behind the centered row.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(44.dp)
                .drawBehind {
                    drawRoundRect(
                        color = Color.White,
                        size = Size(size.width, size.height),
                        cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx())
                    )
                }
        )

        // Rows are 44dp, and the 44dp padding in a 132dp box places the first visible item in the
        // center band.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            flingBehavior = rememberSnapFlingBehavior(listState)
        ) {
            items(repeated.size) { index ->
                val value = repeated[index]
                // This compares values, not indexes, so the matching row in every copy is
                // highlighted.
                val active = value == selected

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clickable {
                            // This reports at once, and the settle effect may report the same
                            // value again after the scroll.
                            currentSelect(value)
                            scope.launch {
                                listState.animateScrollToItem(index)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label?.invoke(value) ?: if (pad) "%02d".format(value) else value.toString(),
                        style = if (active) AppTypography.UserDisplay else AppTypography.ListHeading,
                        color = if (active && label != null) ColorPalette.StatusActive
                        else if (active) ColorPalette.Primary
                        else ColorPalette.Tertiary,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
