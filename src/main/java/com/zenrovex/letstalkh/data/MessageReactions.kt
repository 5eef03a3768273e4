/*
 * Decides which reaction emoji are accepted and which messages can take a reaction. valid allows
 * null or any entry of the quick or more lists. canReact needs a reactable type, no local-media
 * content, no schedule or deletion, and no expiry at or before now.
 */
package com.zenrovex.letstalkh.data

object MessageReactions {
	val quick: List<String> = listOf("👍", "❤️", "😂", "😮", "😢", "🔥", "🙏", "👏")
	/**
	 * Quick entries are filtered out so no emoji appears in both lists.
	 */
	val more: List<String> = EmojiCatalog.all.filter { it !in quick }
	private val reactableTypes = setOf("TEXT", "MEDIA", "AUDIO", "STATUS_REPLY")

	fun valid(emoji: String?): Boolean {
		return emoji == null || emoji in quick || emoji in more
	}

	fun canReact(message: MessageEntity, now: Long = System.currentTimeMillis()): Boolean {
		return !message.content.startsWith("LOCAL_MEDIA::") &&
			message.type in reactableTypes &&
			message.scheduledAt == null &&
			message.deletedAt == null &&
			(message.expiresAtTimestamp == null || message.expiresAtTimestamp > now)
	}
}
