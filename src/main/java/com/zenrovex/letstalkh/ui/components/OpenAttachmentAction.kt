package com.zenrovex.letstalkh.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.media.DocumentOpener
import com.zenrovex.letstalkh.ui.ChatViewModel
import kotlinx.coroutines.CoroutineScope

internal class OpenAttachmentAction(
    private val viewModel: ChatViewModel,
    private val attachment: MediaAttachmentMetadata,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onDismiss: () -> Unit
) : () -> Unit {
    /**
     * Being a () -> Unit lets this be passed straight as a click handler. The work runs through
     * submit with the shared busy, error and dismiss state.
     */
    override fun invoke() = submit(scope, busy, error, onDismiss) {
        // A null uri becomes an exception so nothing is handed to DocumentOpener.
        val uri = viewModel.getDecryptedMediaUri(attachment)
            ?: throw IllegalStateException("Could not load this attachment.")
        DocumentOpener.open(context, uri, attachment.fileName, attachment.mimeType)
    }
}
