/*
 * Shows a camera capture dialog until a media URI is known, then opens the status media editor on
 * that URI in a full-screen dialog. A caller-supplied sourceUri skips capture. Edited items become
 * attachments that are passed to onAdd, whose result decides between closing and showing an error
 * toast.
 */
package com.zenrovex.letstalkh.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.data.status.statusMediaType
import com.zenrovex.letstalkh.ui.mediaAttachmentFromUri
import com.zenrovex.letstalkh.ui.screens.status.StatusMediaEditorScreen

@Composable
fun ChatCameraEditor(
    onDismiss: () -> Unit,
    sourceUri: Uri? = null,
    initialCaption: String = "",
    onAdd: (String, List<PendingMediaAttachment>) -> Boolean
) {
    val context = LocalContext.current
    // Kept as a String so rememberSaveable can restore it after recreation, and parsed back into a
    // Uri below.
    var capturedUri by rememberSaveable { mutableStateOf<String?>(null) }
    // sourceUri takes priority, so when it is given the camera is never shown and the editor's
    // showCamera flag is false.
    val editorUriText = sourceUri?.toString() ?: capturedUri
    if (editorUriText == null) {
        ChatCameraDialog(onDismiss = onDismiss) { capturedUri = it.toString() }
        return
    }
    val uri = remember(editorUriText) { Uri.parse(editorUriText) }
    // The media type is looked up again only when the URI changes.
    val type = remember(uri) { statusMediaType(context, uri) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        StatusMediaEditorScreen(
            uri = uri,
            type = type,
            onDismiss = onDismiss,
            showStatusCaption = true,
            initialCaption = initialCaption,
            showCamera = sourceUri == null
        ) { caption, _, items ->
            val attachments = items.map { item ->
                mediaAttachmentFromUri(context, Uri.parse(item.uri), "camera").copy(caption = item.caption)
            }
            val accepted = onAdd(caption, attachments)
            // A false result leaves the editor open, so the user can change the selection and try
            // again.
            if (accepted) onDismiss() else Toast.makeText(context, "Could not add these attachments. Check the chat and attachment limit.", Toast.LENGTH_LONG).show()
        }
    }
}
