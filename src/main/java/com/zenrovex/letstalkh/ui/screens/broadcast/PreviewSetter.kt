/*
 * Builds a callback that stores the given attachment metadata into this state, replacing any
 * previous value.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.runtime.MutableState
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

private fun (MutableState<MediaAttachmentMetadata?>).previewSetter():
        ((MediaAttachmentMetadata) -> Unit) = {
    this.value = it
}
