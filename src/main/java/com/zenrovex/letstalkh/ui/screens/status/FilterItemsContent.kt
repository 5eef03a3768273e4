/*
 * Draws one filter option as a column: a StatusFilterPreview built from the shared preview bitmap
 * and this filter, with the filter's title under it. Tapping the option writes it to the shared
 * currentFilter state and clears showFilterSheet. The border colour is chosen from currentFilter
 * each time the option composes. The selected filter gets the primary colour and every other
 * option gets the muted one, so changing the selection recolours the borders.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.graphics.Bitmap

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenrovex.letstalkh.ui.theme.AppColors
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary

internal class FilterItemsContent(
    private val items: Array<Any>,
    private val currentFilter: MutableState<MediaFilter>,
    private val showFilterSheet: MutableState<Boolean>,
    private val filterPreview: State<Bitmap?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The items are typed Any, so each one must be a MediaFilter, or this cast throws
        // ClassCastException.
        val filter = items[index] as MediaFilter
        Column(
            modifier = Modifier.clickable {
                currentFilter.value = filter
                // A selection also closes the sheet, so one tap both chooses a filter and
                // dismisses the options.
                showFilterSheet.value = false
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // filterPreview may hold null, and the value is passed on unchanged. Every option gets
            // the same bitmap and differs only by the filter it is given.
            StatusFilterPreview(
                bitmap = filterPreview.value,
                filter = filter,
                modifier = Modifier
                    .size(72.dp, 90.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(
                        width = 2.dp,
                        color = if (currentFilter.value == filter) LetsTalkhPrimary else AppColors.muted,
                        shape = RoundedCornerShape(10.dp),
                    ),
            )
            Spacer(Modifier.height(4.dp))
            Text(filter.title, color = Color.White, fontSize = 12.sp)
        }
    }
}
