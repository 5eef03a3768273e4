/*
 * Adapts the draft's attachmentCaption into an index-to-caption function value.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import com.zenrovex.letstalkh.ui.components.ConversationDraft

private fun ConversationDraft.attachmentCaptionOf(): (Int) -> String =
    {
        attachmentCaption(it)
    }
