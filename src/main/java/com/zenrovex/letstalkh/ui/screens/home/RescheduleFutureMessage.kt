/*
 * Reschedules the message being edited to the timestamp built from date and time, then returns the
 * screen to the compose phase. A null editingId or a throwing onReschedule is caught and reported
 * as error text.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.ui.components.scheduleTimestamp
import java.time.LocalDate
import java.time.LocalTime

internal suspend fun rescheduleFutureMessage(
    onReschedule: suspend (String, Long) -> Unit,
    date: LocalDate,
    time: LocalTime,
    editingId: MutableState<String?>,
    phase: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        onReschedule(editingId.value!!, scheduleTimestamp(date, time))
        phase.value = "compose"
        editingId.value = null
    } catch (exception: Exception) {
        error.value = exception.message ?: exception.toString()
    } finally {
        // Reset in every outcome, so a failed call does not leave busy set.
        busy.value = false
    }
}
