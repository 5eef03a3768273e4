/*
 * Hands callers the draft's attachmentCaption as a bound reference, so they need no
 * ConversationDraft.
 */
package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.ConversationDraft

internal fun attachmentCaptionFunction(attachments: ConversationDraft): (Int) -> String {
    return attachments::attachmentCaption
}
