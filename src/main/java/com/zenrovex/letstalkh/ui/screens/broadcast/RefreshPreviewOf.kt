/*
 * Exposes the view model's refreshPreview as a suspending function from attachment metadata to a
 * nullable Uri.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

private fun BroadcastChatViewModel.refreshPreviewOf():
        (suspend (MediaAttachmentMetadata) -> Uri?) = this::refreshPreview
