/*
 * Schedules the drafted text and attachments for the recipient at the timestamp built from date
 * and time, then resets the draft UI. The reset steps run only if onSchedule returns without
 * throwing. So a failed attempt keeps the text and attachments for a retry and only sets the error
 * message.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.scheduleTimestamp
import java.time.LocalDate
import java.time.LocalTime

internal suspend fun scheduleFutureMessage(
    onSchedule: suspend (
        FutureRecipient,
        String,
        List<PendingMediaAttachment>,
        Long,
    ) -> Unit,
    recipient: FutureRecipient,
    date: LocalDate,
    time: LocalTime,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    text: MutableState<String>,
    attachments: MutableState<List<PendingMediaAttachment>>,
    selectNewPending: MutableState<Boolean>,
    confirmation: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        onSchedule(recipient, text.value, attachments.value, scheduleTimestamp(date, time))
        text.value = ""
        attachments.value = emptyList()
        // Force clears focus even if the focused field would keep it, then hides the keyboard when
        // a controller exists.
        focusManager.clearFocus(force = true)
        keyboard?.hide()
        selectNewPending.value = true
        confirmation.value = null
    } catch (exception: Exception) {
        error.value = exception.message ?: "Could not schedule this message."
    } finally {
        busy.value = false
    }
}
