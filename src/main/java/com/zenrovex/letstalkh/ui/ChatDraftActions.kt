package com.zenrovex.letstalkh.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenrovex.letstalkh.data.IdentityField
import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.ui.components.ConversationDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The composer draft of [peer], kept while the chat is shown and saved when it leaves. */
@Composable
internal fun rememberConversationDraft(prefs: SecurePreferences, peer: String): ConversationDraft {
    val draft = remember(peer) { ConversationDraft(prefs, peer) }
    DisposableEffect(draft) { onDispose { draft.save() } }
    return draft
}

/**
 * Adds [incoming] to the draft's attachments, or leaves them unchanged with a notice when the
 * message would pass 50 attachments or the attachment size limit.
 */
internal fun addAttachments(
    securePreferences: SecurePreferences,
    draft: ConversationDraft,
    attachments: ConversationDraft,
    notice: MutableState<String>,
    incoming: List<PendingMediaAttachment>,
) {
    if (incoming.isEmpty()) return
    val combined = attachments.withAttachments(incoming)
    if (combined == null) {
        notice.value = if (attachments.attachments.size + incoming.size > 50) "A message can contain up to 50 attachments."
        else "These files exceed the attachment limit of ${securePreferences.maxAttachmentBytes / (1024L * 1024L)} MB."
        return
    }
    attachments.attachments = combined
    draft.save()
}

/** Sets whether the contact sees [field]; a failure is shown as a toast. */
internal fun changeIdentitySharing(
    captureScope: CoroutineScope,
    savingIdentity: MutableState<IdentityField?>,
    viewModel: ChatViewModel,
    toastMsg: MutableState<String>,
    field: IdentityField,
    enabled: Boolean,
) {
    if (savingIdentity.value != null) return
    savingIdentity.value = field
    captureScope.launch {
        try {
            viewModel.setContactIdentitySharing(field, enabled)
        } catch (e: Exception) {
            toastMsg.value = e.message ?: "Could not update what this contact can see."
        } finally {
            savingIdentity.value = null
        }
    }
}
