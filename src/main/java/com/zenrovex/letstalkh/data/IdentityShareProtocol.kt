/*
 * Builds and parses identity share strings made of the marker, the field key, "::" and then the
 * JSON of an IdentityShareUpdate. decode returns null for a payload that is too long, names an
 * unknown field, fails to parse, has a change time outside the allowed window or carries an
 * invalid value. validValue holds the rules for each field, and recordId names the stored record
 * by user, field and direction.
 */
package com.zenrovex.letstalkh.data

import com.google.gson.Gson

/** Codec for identity share payloads. */
object IdentityShareProtocol {
    const val WIRE_TYPE = "CAPTURE_SETTING"
    const val QUEUE_PREFIX = "$WIRE_TYPE::IDENTITY_SHARE::"
    const val MARKER = "IDENTITY_SHARE::"
    fun queuedFieldPrefix(field: IdentityField) = "$QUEUE_PREFIX${field.wire}::"

    fun encode(gson: Gson, field: IdentityField, update: IdentityShareUpdate): String =
        "$MARKER${field.wire}::${gson.toJson(update)}"

    fun decode(gson: Gson, payload: String, now: Long): Pair<IdentityField, IdentityShareUpdate>? {
        if (!payload.startsWith(MARKER) || payload.length > 3072) return null
        val body = payload.removePrefix(MARKER)
        val field = IdentityField.entries.firstOrNull { it.wire == body.substringBefore("::") } ?: return null
        val update = runCatching { gson.fromJson(body.substringAfter("::", ""), IdentityShareUpdate::class.java) }.getOrNull() ?: return null
        val change = update.changedAt
        // changedAt must be positive and at most 300000 past now; with now at 1000, values from 1
        // to 301000 pass.
        if (change !in 1..now + 300_000) return null
        // A null value skips validation and is accepted.
        update.value?.let { if (!validValue(field, it)) return null }
        return field to update
    }

    fun validValue(field: IdentityField, value: String): Boolean {
        if (value.isBlank() || value != value.trim() || value.any { it.isISOControl() }) return false
        return when (field) {
            IdentityField.DISPLAY_NAME -> value.length <= 256
            // This only checks the rough shape: exactly one @ with text on both sides, and no
            // whitespace.
            IdentityField.EMAIL -> value.length <= 254 && value.none { it.isWhitespace() } &&
                value.count { it == '@' } == 1 && value.substringBefore('@').isNotEmpty() &&
                value.substringAfter('@').isNotEmpty()
        }
    }

    fun recordId(userId: String, field: IdentityField, outgoing: Boolean) =
        "identity-share:${if (outgoing) "sent" else "received"}:$userId:${field.wire}"
}
