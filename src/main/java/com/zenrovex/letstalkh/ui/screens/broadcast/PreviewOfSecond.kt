/*
 * Wraps the view model's preview method as a suspending function value returning a nullable Uri.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

private fun BroadcastChatViewModel.previewOf():
        (suspend (MediaAttachmentMetadata) -> Uri?) = this::preview
