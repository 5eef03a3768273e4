package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenrovex.letstalkh.ui.theme.AppColors
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

// Content of the future date picker: the month header, the weekday names, the grid of days and the
// cancel button.
@Composable
private fun FutureDatePickerContent(
    onCancelDate: () -> Unit,
    today: LocalDate,
    monthState: MutableState<YearMonth>,
    onDateSelected: (LocalDate) -> Unit,
    selectedDate: LocalDate?
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .width(307.dp)
                .height(332.dp)
                .background(AppColors.surface, RoundedCornerShape(10.dp))
                .padding(20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Going back stops at today's month, so no earlier month can be shown; going
                // forward has no limit.
                IconButton(
                    onClick = { monthState.value = monthState.value.minusMonths(1) },
                    modifier = Modifier.size(24.dp),
                    enabled = monthState.value > YearMonth.from(today)
                ) {
                    ArrowGlyph(rotation = 0f, color = AppColors.text)
                }
                Text(
                    text = monthState.value.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = messageTextStyle(14, FontWeight.SemiBold)
                )
                IconButton(
                    onClick = { monthState.value = monthState.value.plusMonths(1) },
                    modifier = Modifier.size(24.dp)
                ) {
                    ArrowGlyph(rotation = 180f, color = Color(0xFFCDCACA))
                }
            }
            Spacer(modifier = Modifier.height(22.dp))
            Row {
                // Index 0 is Sunday and index 6 is Saturday; both weekend names are shown in red.
                listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").forEachIndexed { index, day ->
                    Text(
                        text = day,
                        modifier = Modifier.weight(1f),
                        color = if (index == 0 || index == 6) Color(0xFFFF4C4C) else AppColors.text,
                        textAlign = TextAlign.Center,
                        style = messageTextStyle()
                    )
                }
            }
            // DayOfWeek.value runs from Monday as 1 to Sunday as 7, so taking it mod 7 puts Sunday
            // at column 0 to match the header. A month starting on a Wednesday gets an offset of
            // 3.
            val firstDayOfWeek = monthState.value.atDay(1).dayOfWeek.value % 7
            // Six rows cover the longest case: a 31-day month starting on Saturday needs 6 + 31 =
            // 37 cells.
            repeat(6) { week ->
                Row(modifier = Modifier.fillMaxWidth().height(36.dp)) {
                    repeat(7) { dayOfWeek ->
                        val dayNumber = week * 7 + dayOfWeek - firstDayOfWeek + 1
                        // Cells before day 1 or after the month's last day stay blank. With an
                        // offset of 3, week 0 column 0 gives -2 and shows nothing.
                        val dateForCell = if (dayNumber in 1..monthState.value.lengthOfMonth()) {
                            monthState.value.atDay(dayNumber)
                        } else {
                            null
                        }
                        // Only real days from today onward take clicks. Blank cells and past days
                        // do nothing.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .then(
                                    if (dateForCell != null && !dateForCell.isBefore(today)) {
                                        Modifier.clickable { onDateSelected(dateForCell) }
                                    } else {
                                        Modifier
                                    }
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (dateForCell != null) {
                                Text(
                                    text = dayNumber.toString(),
                                    color = when {
                                        // The past check comes first, so a selected date that is
                                        // now in the past shows the past colour, not the selection
                                        // colour.
                                        dateForCell.isBefore(today) -> AppColors.border
                                        dateForCell == selectedDate -> chatFlowPrimary
                                        else -> AppColors.muted
                                    },
                                    style = messageTextStyle()
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clickable(onClick = onCancelDate),
                contentAlignment = Alignment.TopStart
            ) {
                MessageFlowAsset(
                    "2089d.svg",
                    "Cancel date",
                    modifier = Modifier.size(36.dp)
                )
            }
        }
    }
}
