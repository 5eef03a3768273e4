/*
 * Renders one lazy-list row for the message at index by decoding its content as a media payload
 * and showing one TextButton per attachment, each wired to OpenAttachmentAction with the shared
 * busy, error, context, scope and dismiss callback.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.ui.ChatViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.ChatToolMessageItem(
    index: Int,
    items: List<MessageEntity>,
    viewModel: ChatViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    onDismiss: () -> Unit
) {
    val message = items[index]
    // Keyed on content, so decoding reruns only when the text changes; removePrefix leaves
    // unprefixed content untouched, and any parse failure yields null.
    val payload = remember(message.content) {
        runCatching {
            Gson().fromJson(
                message.content.removePrefix("letstalkh-media-v1:"),
                MediaMessagePayload::class.java
            )
        }.getOrNull()
    }

    // A null payload or null attachment list renders no buttons.
    payload?.attachments.orEmpty().forEach { attachment ->
        TextButton(
            onClick = OpenAttachmentAction(
                viewModel,
                attachment,
                context,
                scope,
                busy,
                error,
                onDismiss
            )
        ) { AttachmentNameText(attachment) }
    }
}
