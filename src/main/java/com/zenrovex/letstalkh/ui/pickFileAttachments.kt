/*
 * Reads the picked file URIs into attachments on the IO dispatcher. It then passes them to
 * addAttachments together with the draft, attachments and notice state.
 */
package com.zenrovex.letstalkh.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ConversationDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickFileAttachments(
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
        incoming = withContext(Dispatchers.IO) { pickedFileAttachments(uris, context) },
    )
}
