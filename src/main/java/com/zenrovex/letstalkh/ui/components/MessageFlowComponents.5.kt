package com.zenrovex.letstalkh.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth

/**
 * YearMonth carries the year, so going back from January gives December of the previous year.
 */
internal fun previousMonth(state: MutableState<YearMonth>) {
    setSelectedMonth(state, selectedMonth(state).minusMonths(1))
}

/**
 * Going forward from December gives January of the next year.
 */
internal fun nextMonth(state: MutableState<YearMonth>) {
    setSelectedMonth(state, selectedMonth(state).plusMonths(1))
}

internal fun selectDate(onSelect: (LocalDate) -> Unit, date: LocalDate) {
    onSelect(date)
}

@Composable
fun FutureTimePicker(
    initial: LocalTime?,
    onDismiss: () -> Unit,
    onSelect: (LocalTime) -> Unit
) {
    // Read only on first composition, because the remember blocks below ignore later changes to
    // initial; null falls back to the current time.
    val currentTime = initial ?: LocalTime.now()
    val hour = remember {
        // 12-hour clock: midnight and noon show as 12
        val h = currentTime.hour % 12
        mutableIntStateOf(if (h == 0) 12 else h)
    }
    val minute = remember { mutableIntStateOf(currentTime.minute) }
    // Hours 12 to 23 count as PM, so 12:30 gives hour 12 with PM set and 00:30 gives hour 12 with
    // AM.
    val isPm = remember { mutableStateOf(currentTime.hour >= 12) }
    // All three step flags start false each time the picker is first composed.
    val isHourStep = remember { mutableStateOf(false) }
    val isMinuteStep = remember { mutableStateOf(false) }
    val isPeriodStep = remember { mutableStateOf(false) }

    Dialog(onDismissRequest = onDismiss) {
        futureTimePickerContent(
            hourState = hour,
            isHourStep = isHourStep,
            minuteState = minute,
            isMinuteStep = isMinuteStep,
            isPmState = isPm,
            isPeriodStep = isPeriodStep,
            onSelect = onSelect,
            onDismiss = onDismiss
        )
    }
}

private fun hour(state: MutableIntState): Int = state.intValue

private fun minute(state: MutableIntState): Int = state.intValue

private fun isPm(state: MutableState<Boolean>): Boolean = state.value

private fun setIsPm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isHourStep(state: MutableState<Boolean>): Boolean = state.value

private fun setIsHourStep(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMinuteStep(state: MutableState<Boolean>): Boolean = state.value

private fun setIsMinuteStep(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPeriodStep(state: MutableState<Boolean>): Boolean = state.value

private fun setIsPeriodStep(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
