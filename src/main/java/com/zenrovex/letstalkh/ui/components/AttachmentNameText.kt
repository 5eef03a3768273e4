/*
 * Shows an attachment's file name as text within a row, never taking more than two lines.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

@Composable
internal fun RowScope.AttachmentNameText(attachment: MediaAttachmentMetadata) {
    Text(
        attachment.fileName,
        maxLines = 2,
    )
}
