package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun readLongState(state: MutableState<Long?>): Long? {
    return state.value
}

internal fun writeBooleanState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readStringState(state: MutableState<String>): String {
    return state.value
}

// Body of the coroutine started by the Activate button.
private fun activationJob(
    onActivate: suspend (Long?) -> Unit,
    onDone: () -> Unit,
    selectionState: MutableState<Long?>,
    errorState: MutableState<String>,
    activatingState: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    runCatching {
        // A failure leaves the dialog open and shows the error message, or the fallback text when
        // it has none; onDone runs only on success. The activating flag is cleared either way.
        onActivate(readLongState(selectionState))
    }.onSuccess {
        onDone()
    }.onFailure {
            error ->
        errorState.value = error.message ?: "Could not turn on Fade Messages"
    }
    writeBooleanState(activatingState, false)
}

// Leaving the screen is ignored while an activation is running.
private fun backUnlessActivating(
    onBack: () -> Unit,
    activatingState: MutableState<Boolean>,
) {
    if (!readBooleanState(activatingState)) {
        onBack()
    }
}

private fun selectOption(
    value: Long?,
    selectionState: MutableState<Long?>,
) {
    writeLongState(selectionState, value)
}

private fun startActivation(
    scope: CoroutineScope,
    activatingState: MutableState<Boolean>,
    onActivate: suspend (Long?) -> Unit,
    onDone: () -> Unit,
    selectionState: MutableState<Long?>,
    errorState: MutableState<String>,
) {
    // Set before launching, so the label and the back guard switch at once, before the coroutine
    // starts running.
    writeBooleanState(activatingState, true)
    scope.launch(block = activationJob(onActivate, onDone, selectionState, errorState, activatingState))
}

@Composable
private fun RowScope.activateButtonLabel(activatingState: MutableState<Boolean>) {
    Text(
        text = if (readBooleanState(activatingState)) "Activating…" else "Activate",
        color = Color.White,
        style = messageTextStyle(14),
    )
}

/**
 * Seconds and nanoseconds are cut to zero, so 10:30:45.5 and 10:30:00 give the same epoch
 * milliseconds; the result is a whole minute in the given zone.
 */
fun scheduleTimestamp(
    date: LocalDate,
    time: LocalTime,
    zone: ZoneId = ZoneId.systemDefault(),
): Long = ZonedDateTime.of(date, time.withSecond(0).withNano(0), zone).toInstant().toEpochMilli()

@Composable
fun FutureDatePicker(
    initial: LocalDate?,
    onDismiss: () -> Unit,
    onSelect: (LocalDate) -> Unit,
) {
    val today = LocalDate.now()
    // Kept across recompositions; it opens on the month of the initial date, or on the current
    // month when there is none.
    val visibleMonth = remember { mutableStateOf(YearMonth.from(initial ?: today)) }
    Dialog(onDismissRequest = onDismiss) {
        FutureDatePickerContent(onDismiss, today, visibleMonth, onSelect, initial)
    }
}

private fun readYearMonthState(state: MutableState<YearMonth>): YearMonth {
    return state.value
}
