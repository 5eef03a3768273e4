/*
 * Pairs a stored message entity with its list of media Uris.
 */
package com.zenrovex.letstalkh.data.repository

import android.net.Uri
import com.zenrovex.letstalkh.data.MessageEntity

data class OpenedGhostMessage(
    val message: MessageEntity,
    val mediaUris: List<Uri>
)
