/*
 * Exposes the view model's preview as a suspending metadata-to-Uri function reference.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

private fun BroadcastChatViewModel.previewOf():
        (suspend (MediaAttachmentMetadata) -> Uri?) = this::preview
