/*
 * Binds getCachedReplyMediaUri to the given view model as a suspending lookup that may return
 * null.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

internal fun cachedReplyMediaUriFunction(viewModel: ChatViewModel): suspend (MediaAttachmentMetadata) -> Uri? {
    return viewModel::getCachedReplyMediaUri
}
