package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.time.LocalTime

/**
 * Time picker that reads and writes caller-owned state. The hour, minute and AM/PM states change
 * as the wheels move. Each scrolling flag is set by its wheel and gates the confirm button.
 * onTimeSelected gets the time only on confirm, and onCancel is passed straight to the cancel
 * button.
 */
@Composable
private fun FutureTimePickerContent(
    hourState: MutableIntState,
    hourScrolling: MutableState<Boolean>,
    minuteState: MutableIntState,
    minuteScrolling: MutableState<Boolean>,
    pmState: MutableState<Boolean>,
    pmScrolling: MutableState<Boolean>,
    onTimeSelected: (LocalTime) -> Unit,
    onCancel: () -> Unit
) {
    // Display wheel picker for future time selection
    Column(
        modifier = Modifier
            .padding(top = 80.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 291 by 164 panel gives each of the three wheels weight 1f, so they split the
        // width left after the ":" text. The AM/PM wheel uses items 0 and 1, stored as the Boolean
        // pmState.
        Row(
            modifier = Modifier
                .width(291.dp)
                .height(164.dp)
                .background(AppColors.surface, RoundedCornerShape(12.dp))
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Hour wheel
            TimeWheel(
                items = (1..12).toList(),
                selectedItem = hourState.intValue,
                onItemChange = { hourState.intValue = it },
                modifier = Modifier.weight(1f),
                accessibilityLabel = "Hour",
                onScrollingChange = { hourScrolling.value = it }
            )
            Text(":", style = messageTextStyle(24))
            // Minute wheel
            TimeWheel(
                items = (0..59).toList(),
                selectedItem = minuteState.intValue,
                onItemChange = { minuteState.intValue = it },
                modifier = Modifier.weight(1f),
                circular = true,
                accessibilityLabel = "Minute",
                onScrollingChange = { minuteScrolling.value = it }
            )
            // AM/PM wheel
            TimeWheel(
                items = listOf(0, 1),
                selectedItem = if (pmState.value) 1 else 0,
                onItemChange = { pmState.value = it == 1 },
                formatItem = { if (it == 1) "PM" else "AM" },
                modifier = Modifier.weight(1f),
                accessibilityLabel = "AM or PM",
                onScrollingChange = { pmScrolling.value = it }
            )
        }

        Spacer(modifier = Modifier.height(28.dp))

        // Action buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(25.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
        ) {
            // Confirm button, disabled while any wheel is still scrolling
            val isAnyScrolling = hourScrolling.value || minuteScrolling.value || pmScrolling.value
            // Converts the 12-hour wheel values to 24-hour time. The % 12 maps 12 to 0, so 12 AM
            // becomes 0, 12 PM becomes 12 and 7 PM becomes 19. With hours limited to 1..12 and
            // minutes to 0..59 by the wheels, LocalTime.of gets values in its valid range. Confirm
            // is disabled while any wheel scrolls, so it is not clicked while a wheel is still
            // moving.
            IconButton(
                onClick = {
                    val hour24 = hourState.intValue % 12 + (if (pmState.value) 12 else 0)
                    val minute = minuteState.intValue
                    onTimeSelected(LocalTime.of(hour24, minute))
                },
                modifier = Modifier
                    .size(45.dp)
                    .background(chatFlowPrimary, shape = CircleShape),
                enabled = !isAnyScrolling
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_check_circle),
                    contentDescription = "Confirm",
                    tint = Color.White
                )
            }

            // Cancel button
            IconButton(
                onClick = onCancel,
                modifier = Modifier
                    .size(45.dp)
                    .background(Color.Black, shape = CircleShape)
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_cancel),
                    contentDescription = "Cancel",
                    tint = Color.White
                )
            }
        }
    }
}
