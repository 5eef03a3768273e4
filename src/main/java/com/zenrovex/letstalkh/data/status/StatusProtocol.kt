/*
 * Helpers for status posts: visibility window checks, validation and decoding of incoming replies
 * through one shared Gson instance, fallback summaries, sharing decisions from block lists and the
 * "status" audience rule, and deterministic ids for deletion markers and outgoing control
 * messages.
 */
package com.zenrovex.letstalkh.data.status

import com.google.gson.Gson
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID

object StatusProtocol {
    const val version = 2
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so one day; with the strict > in active, a status
     * exactly this old is already inactive.
     */
    const val lifetime = 24 * 60 * 60 * 1000L
    const val replyType = "STATUS_REPLY"
    val reactions = listOf("❤️", "😂", "😮", "😢", "🙏", "🔥")
    private val gson = Gson()

    // Timestamps up to five minutes in the future are tolerated for clock skew.
    fun active(status: StatusEntity, now: Long): Boolean =
        status.timestamp > now - lifetime && status.timestamp <= now + 5 * 60_000L

    /**
     * Accepts only strings that UUID.fromString parses; null or malformed input gives false
     * instead of throwing.
     */
    fun validId(id: String?): Boolean = id != null && runCatching { UUID.fromString(id) }.isSuccess

    /**
     * Name-based UUID, so the same status and sender always yield the same marker string.
     */
    fun deletedMarker(status: String, sender: String): String = UUID.nameUUIDFromBytes(
        "status-deleted/$status/$sender".toByteArray(Charsets.UTF_8),
    ).toString()

    fun decodeReply(raw: String): StatusReply? = runCatching {
        gson.fromJson(raw, StatusReply::class.java)?.takeIf {
            // Gson can leave these non-null fields null, hence the ?. checks; summary must be
            // present and at most 160 chars, matching summary(), and text at most 16,384 chars;
            // any parse error or failed check gives null.
            validId(it.statusId) && it.ownerId?.isBlank() == false && it.ownerId.length <= 128 &&
                it.statusType in setOf("TEXT", "IMAGE", "VIDEO", "GIF", "AUDIO") &&
                it.summary?.length?.let { size -> size <= 160 } == true && it.postedAt > 0L &&
                it.text?.isBlank() == false && it.text.length <= 16 * 1024 &&
                (it.reaction == null || reactions.contains(it.reaction))
        }
    }.getOrNull()

    /**
     * Text, then caption, each only if not blank and cut to 160 chars; otherwise a label by type.
     */
    fun summary(status: StatusEntity): String = status.text?.takeIf { it.isNotBlank() }?.take(160)
        ?: status.caption?.takeIf { it.isNotBlank() }?.take(160)
        ?: when (status.type) {
            "IMAGE" -> "Photo status"
            "VIDEO" -> "Video status"
            "GIF" -> "GIF status"
            "AUDIO" -> "Voice status"
            else -> "Status"
        }

    fun canShare(preferences: SecurePreferences, contact: ContactEntity): Boolean {
        if (contact.userId.isBlank() || contact.publicKeyHex.isBlank() ||
            preferences.isBlocked(contact.pin) || preferences.isBlocked(contact.userId)
        ) return false
        val rule = preferences.accountSettings.rule("status")
        // Any other audience value, including an unknown one, shares with every non-blocked
        // contact that has a key.
        return when (rule.audience) {
            "except" -> contact.pin !in rule.contacts
            "only" -> contact.pin in rule.contacts
            "me" -> false
            else -> true
        }
    }

    fun durableControl(type: String): Boolean = type in setOf(
        "STATUS_UPDATE",
        "STATUS_VIEW",
        "STATUS_REACTION",
        "STATUS_SCREENSHOT",
    )

    fun control(
        peer: String,
        kind: String,
        statusId: String,
        body: String,
        expires: Long,
        now: Long,
    ): MessageEntity {
        // Deterministic id so repeated controls for the same status and peer replace each other.
        val key = UUID.nameUUIDFromBytes(
            "status/$kind/$statusId/$peer".toByteArray(Charsets.UTF_8),
        ).toString()
        // Content is "kind::body", e.g. "STATUS_VIEW::x"; the message starts SCHEDULED at now.
        return MessageEntity(
            messageId = key,
            peerId = peer,
            content = "$kind::$body",
            timestamp = now,
            isSentByMe = true,
            status = "SCHEDULED",
            type = "EPHEMERAL_CONTROL",
            expiresAtTimestamp = expires,
            scheduledAt = now,
        )
    }
}
