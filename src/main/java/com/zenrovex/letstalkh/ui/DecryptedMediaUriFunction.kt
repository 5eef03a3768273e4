/*
 * Binds getDecryptedMediaUri to the view model as a suspending lookup with a nullable result.
 */
package com.zenrovex.letstalkh.ui

import android.net.Uri
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata

internal fun decryptedMediaUriFunction(viewModel: ChatViewModel): suspend (MediaAttachmentMetadata) -> Uri? {
    return viewModel::getDecryptedMediaUri
}
