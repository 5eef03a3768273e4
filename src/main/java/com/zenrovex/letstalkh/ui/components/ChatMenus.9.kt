package com.zenrovex.letstalkh.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.zenrovex.letstalkh.data.MediaCaptionEdit
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.MessagePrivacy
import com.zenrovex.letstalkh.data.status.StatusProtocol
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.ChatViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Shared messages are keyed by their message id so rows keep their state across updates.
private fun LazyListScope.chatToolDialogSharedItems(
    shared: State<List<MessageEntity>>,
    itemContent: @Composable LazyItemScope.(MessageEntity) -> Unit,
) {
    items(chatToolDialogList(shared), key = { it.messageId }, itemContent = itemContent)
}

/**
 * The action runs first, so the dialog closes only after it returns. If the action throws, the
 * dialog stays open.
 */
private fun chatToolDialogRunAndClose(action: () -> Unit, onClose: () -> Unit) {
    action()
    onClose()
}

private fun resetChatToolDialogWallpaper(
    preferences: SecurePreferences,
    conversationId: String,
    onClose: () -> Unit,
) {
    preferences.setChatWallpaper(conversationId, null)
    onClose()
}

@Composable
private fun chatToolDialogActions(
    tool: ChatTool,
    busy: MutableState<Boolean>,
    draft: MutableState<String?>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    preferences: SecurePreferences,
    conversationId: String,
    model: ChatViewModel,
    progress: MutableFloatState,
) {
    // Only these four tools get a confirm button. Other tools show just the close button.
    if (tool == ChatTool.BLOCK || tool == ChatTool.MUTE || tool == ChatTool.CLEAR || tool == ChatTool.FONT) {
        TextButton(
            onClick = {
                chatToolDialogSubmit(scope, busy, draft, onClose) {
                    when (tool) {
                        // Saves the slider value as it is when the button is pressed.
                        ChatTool.FONT -> preferences.setChatFontScale(conversationId, progress.floatValue)
                        ChatTool.CLEAR -> model.clearLocalHistory(conversationId)
                        ChatTool.BLOCK -> model.blockConnectionRequest(conversationId, true)
                        ChatTool.MUTE -> model.muteConnectionRequest(conversationId, 1_000_000, 0L)

                        else -> Unit
                    }
                }
            },
            enabled = !chatToolDialogBusy(busy),
        ) {
            chatToolDialogConfirmLabel(tool)
        }
    }
}

@Composable
private fun RowScope.chatToolDialogConfirmLabel(tool: ChatTool) {
    Text(if (tool == ChatTool.FONT) "Save" else "Confirm")
}

@Composable
private fun chatToolDialogCloseButton(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    tool: ChatTool,
    draft: MutableState<String?>,
) {
    // Closing is disabled while a submit is running, so the dialog cannot be dismissed partway
    // through one.
    TextButton(onClick = onClose, enabled = !chatToolDialogBusy(busy)) {
        chatToolDialogCloseLabel(tool, draft)
    }
}

@Composable
private fun RowScope.chatToolDialogCloseLabel(tool: ChatTool, draft: MutableState<String?>) {
    // Shows "Close" for the shared list, or once a draft exists.
    Text(
        if (tool == ChatTool.SHARED || chatToolDialogDraft(draft) != null) "Close" else "Cancel",
    )
}

/**
 * Uses the same check as copyMessages, so a message offered for copying is always one that
 * copyMessages will include.
 */
fun canCopyMessage(message: MessageEntity): Boolean = copyableMessageText(message) != null

private fun copyableMessageText(message: MessageEntity): String? {
    // Deleted messages and messages that MessagePrivacy forbids exporting are never copyable,
    // whatever their type. Results that are empty or blank also count as not copyable.
    if (message.deletedAt != null || !MessagePrivacy.canExport(message)) return null
    return when (message.type) {
        // Media payloads sent as text are not copied.
        "TEXT" -> message.content.takeUnless { it.startsWith("letstalkh-media-v1:") }
        "MEDIA" -> MediaCaptionEdit.copyText(message)
        "STATUS_REPLY" -> StatusProtocol.decodeReply(message.content)?.text
        else -> null
    }?.takeIf { it.isNotBlank() }
}

fun copyMessages(
    context: Context,
    messages: List<MessageEntity>,
    senderName: (MessageEntity) -> String,
) {
    // The date format follows the device locale, so month names differ between devices.
    val formatter = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault())
    // Lines are ordered by timestamp, whatever order the caller passes. Messages with no copyable
    // text are skipped rather than written as empty lines.
    val text = messages.sortedBy { it.timestamp }
        .mapNotNull { message ->
            val value = copyableMessageText(message) ?: return@mapNotNull null
            "[${formatter.format(Date(message.timestamp))}] ${senderName(message)}: $value"
        }
        .joinToString("\n")
    // If nothing is copyable, the clipboard keeps its previous contents instead of being cleared.
    if (text.isEmpty()) return
    context.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newPlainText("Messages", text))
}

private fun setEditIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setEditValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

fun setEditText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun chatToolDialogMessage(state: State<MessageEntity?>): MessageEntity? {
    return state.value
}

private fun setChatToolDialogDraft(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setChatToolDialogProgress(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun chatToolDialogList(state: State<List<MessageEntity>>): List<MessageEntity> {
    return state.value
}
