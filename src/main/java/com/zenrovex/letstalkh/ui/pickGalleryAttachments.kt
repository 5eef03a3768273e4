/*
 * Builds attachments from gallery URIs on the IO dispatcher and passes the list to addAttachments.
 * It shares the draft, attachments and notice state that the file picker path also uses.
 */
package com.zenrovex.letstalkh.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ConversationDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickGalleryAttachments(
    uris: List<Uri>,
    context: Context,
    securePreferences: SecurePreferences,
    draft: ConversationDraft,
    attachments: ConversationDraft,
    notice: MutableState<String>,
) {
    addAttachments(
        securePreferences = securePreferences,
        draft = draft,
        attachments = attachments,
        notice = notice,
        incoming = withContext(Dispatchers.IO) {
            // Each URI becomes exactly one entry tagged "gallery", and the entries keep the order
            // in which they were picked.
            uris.map { mediaAttachmentFromUri(context, it, "gallery") }
        },
    )
}
