/*
 * Cancels every scheduled message through the callback, stores any exception text in error, and
 * always clears busy.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MessageEntity

internal suspend fun cancelAllFutureMessages(
    scheduled: List<MessageEntity>,
    onCancel: suspend (String) -> Unit,
    deleteAll: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // A throw stops the loop partway, so earlier ids stay cancelled and deleteAll stays true.
        scheduled.forEach { onCancel(it.messageId) }
        deleteAll.value = false
    } catch (t: Exception) {
        error.value = t.message ?: t.toString()
    } finally {
        busy.value = false
    }
}
