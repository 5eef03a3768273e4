/*
 * Turns each picked URI into a pending attachment of kind "file", keeping the input order and
 * count.
 */
package com.zenrovex.letstalkh.ui

import android.content.Context
import android.net.Uri
import com.zenrovex.letstalkh.data.PendingMediaAttachment

internal suspend fun pickedFileAttachments(uris: List<Uri>, context: Context): List<PendingMediaAttachment> =
    uris.map { uri -> mediaAttachmentFromUri(context, uri, "file") }
