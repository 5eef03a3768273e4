/*
 * Wraps the draft's replaceAttachment as a function value, forwarding pending attachment, caption
 * and full list, and returning its Boolean.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.data.PendingMediaAttachment
import com.zenrovex.letstalkh.ui.components.ConversationDraft

private fun ConversationDraft.replaceAttachmentOf(): (PendingMediaAttachment, String, List<PendingMediaAttachment>) -> Boolean =
    {
        pending,
        caption,
        all -> replaceAttachment(pending, caption, all)
    }
