/*
 * Holds one message edit: the target id, the new text, the edit time and optional caption flags or
 * captions.
 */
package com.zenrovex.letstalkh.data

data class MessageEditPayload(
  val messageId: String,
  val content: String,
  val editedAt: Long,
  val imageCaption: Boolean = false,
  // Optional per-attachment captions.
  val mediaCaptions: List<AttachmentCaption>? = null
)
