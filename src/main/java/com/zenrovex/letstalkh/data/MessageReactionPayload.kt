/*
 * Records one reaction change on a message; the emoji may be null.
 */
package com.zenrovex.letstalkh.data

data class MessageReactionPayload(
	val messageId: String,
	val emoji: String?,
	val changedAt: Long
)
