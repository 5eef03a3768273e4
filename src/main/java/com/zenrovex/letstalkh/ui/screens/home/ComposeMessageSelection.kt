/*
 * Loads a chosen message into the compose form state: its peer becomes the recipient, and its
 * schedule time is split into date and time text in the device zone. The phase then switches to
 * compose.
 */
package com.zenrovex.letstalkh.ui.screens.home

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MessageEntity
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

internal class ComposeMessageSelection(
    private val message: MessageEntity,
    private val recipientId: MutableState<String>,
    private val dateText: MutableState<String>,
    private val timeText: MutableState<String>,
    private val pendingSelection: MutableState<String?>,
    private val phase: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        recipientId.value = message.peerId
        // Falls back to the message timestamp when no schedule time is set
        val scheduledAt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(message.scheduledAt ?: message.timestamp), ZoneId.systemDefault())
        dateText.value = scheduledAt.toLocalDate().toString()
        // LocalTime.toString drops zero seconds, so 09:30:00 gives "09:30" while 09:30:15 gives
        // "09:30:15".
        timeText.value = scheduledAt.toLocalTime().toString()
        pendingSelection.value = message.messageId
        phase.value = "compose"
    }
}
