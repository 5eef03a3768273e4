/*
 * Groups a pending send's items, shared caption, view-once flag and any safety failure text.
 */
package com.zenrovex.letstalkh.data

data class MediaSendDraft(
    val caption: String,
    val items: List<MediaDraftItem>,
    val viewOnce: Boolean = false,
    val safetyFailure: String? = null
)
