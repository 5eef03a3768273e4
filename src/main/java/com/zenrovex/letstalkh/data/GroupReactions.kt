/*
 * Keeps each member's group reaction as prefixed JSON in one string, merging changes by timestamp;
 * input without the prefix, or that fails to parse, decodes to an empty map.
 */
package com.zenrovex.letstalkh.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GroupReactions {
    private const val PREFIX = "GROUP_REACTIONS::"
    data class Reaction(val emoji: String?, val changedAt: Long)

    fun decode(raw: String?): Map<String, Reaction> = runCatching {
        raw?.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.let { json ->
            Gson().fromJson<Map<String, Reaction>>(json, object : TypeToken<Map<String, Reaction>>() {}.type)
        }.orEmpty()
    }.getOrDefault(emptyMap())

    fun isGroup(raw: String?) = raw?.startsWith(PREFIX) == true
    fun apply(raw: String?, member: String, emoji: String?, changedAt: Long): String {
        // Last write wins by changedAt. A stored 500 against an incoming 500 keeps the old string,
        // and a member with no entry counts as 0.
        val current = decode(raw); if ((current[member]?.changedAt ?: 0L) >= changedAt) return raw.orEmpty()
        return PREFIX + Gson().toJson(current + (member to Reaction(emoji, changedAt)))
    }
}
