/*
 * Keeps the latest presence for each peer in a state flow, stored under every alias of that peer.
 * A caller takes a token before fetching a snapshot, and any live update for that peer or any
 * clear in between makes snapshot drop it.
 */
package com.zenrovex.letstalkh.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Generation + per-peer revision fence for presence. */
class PresenceTracker {
    data class Token(val generation: Long, val revision: Long)

    private val state = MutableStateFlow<Map<String, PeerPresence>>(emptyMap())
    val flow = state.asStateFlow()
    private var generation = 0L
    private val revisions = mutableMapOf<String, Long>()
    /**
     * Aliases starting with LT in any case are uppercased and others lowercased, so " lt123 " and
     * "LT123" share one entry.
     */
    private fun key(value: String): String = value.trim().let {
        if (it.startsWith("LT", true)) it.uppercase() else it.lowercase()
    }

    @Synchronized fun token(peer: String): Token = Token(generation, revisions[key(peer)] ?: 0)

    @Synchronized fun snapshot(peer: String, expected: Token, presence: PeerPresence) {
        // A newer live update raises this peer's revision and a clear raises the generation, so
        // either makes the token stale.
        if (expected != token(peer)) return
        live(presence)
    }

    @Synchronized fun live(presence: PeerPresence) {
        if (presence.userId.isBlank()) return
        // Earlier keys for the same user are included, so an old pin alias also receives the new
        // presence.
        val keys = listOf(presence.userId, presence.pin) + state.value
            .filterValues { it.userId.equals(presence.userId, true) }
            .keys
        val replacement = keys.filter { it.isNotBlank() }.map(::key).distinct()
        state.value = state.value.toMutableMap()
            .also { existing ->
                replacement.forEach { alias ->
                    existing[alias] = presence
                    revisions[alias] = (revisions[alias] ?: 0) + 1
                }
            }
    }

    @Synchronized fun clear() {
        generation++
        revisions.clear()
        state.value = emptyMap()
    }
}
