/*
 * Shows a group-invitation message as a card, built from the message's JSON content parsed with
 * Gson into a GroupInvitePayload. Only the receiver sees Accept and Decline. Accepting hands the
 * payload, onOpenGroup and a failure callback to ChatViewModel.acceptGroupInvite; declining passes
 * only the group id to rejectGroupInvite. A local answered flag hides the buttons as soon as
 * either is pressed.
 */
package com.zenrovex.letstalkh.ui.screens.group

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.GroupInvitePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.ChatViewModel
import com.zenrovex.letstalkh.ui.components.messageTextStyle
import com.zenrovex.letstalkh.ui.theme.AppColors

/**
 * A group invitation in a 1:1 chat: the group's name and description. The invited user accepts
 * (then [onOpenGroup] gets the group id) or declines; the sender sees only the invitation.
 */
@Composable
internal fun GroupInviteCard(message: MessageEntity, model: ChatViewModel, onOpenGroup: (String) -> Unit) {
    val context = LocalContext.current
    // The parse is cached per content string. Malformed JSON throws inside runCatching and becomes
    // null, as does a null result from Gson, and the elvis return then draws nothing for this
    // message.
    val invite = remember(message.content) {
        runCatching { Gson().fromJson(message.content, GroupInvitePayload::class.java) }.getOrNull()
    } ?: return
    // Keyed by message id, so a recycled composition for a different message starts unanswered
    // again.
    var answered by remember(message.messageId) { mutableStateOf(false) }
    Column {
        Text("Group invitation", color = AppColors.muted, style = messageTextStyle(11))
        Text(invite.groupName, color = AppColors.text, style = messageTextStyle(15))
        if (invite.groupDescription.isNotBlank()) Text(invite.groupDescription, color = AppColors.muted, style = messageTextStyle(13))
        if (!message.isSentByMe && !answered) {
            Row {
                TextButton(onClick = {
                    answered = true
                    model.acceptGroupInvite(invite, onOpenGroup) {
                        // Clearing the flag on failure brings the buttons back so the user can
                        // retry; the callback's argument is the text shown in the toast.
                        answered = false
                        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                    }
                }) { Text("Accept invitation", color = AppColors.accent) }
                // Decline has no failure path here, so its buttons stay hidden once pressed.
                TextButton(onClick = { answered = true; model.rejectGroupInvite(invite.groupId) }) {
                    Text("Decline", color = AppColors.text)
                }
            }
        }
    }
}
