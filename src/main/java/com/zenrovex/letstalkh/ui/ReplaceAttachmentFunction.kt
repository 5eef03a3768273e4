/*
 * Binds the draft's replaceAttachment as a plain three-argument function and passes its Boolean
 * result straight back.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.ConversationDraft

internal fun replaceAttachmentFunction(
    attachments: ConversationDraft
): (PendingMediaAttachment, String, List<PendingMediaAttachment>) -> Boolean {
    return attachments::replaceAttachment
}
