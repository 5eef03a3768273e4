/*
 * Remembers finished calls for 75 seconds so that isCompleted can report them, and blocks a peer
 * that already has maxPerPeer remembered calls. A peer is matched by its id plus its non-blank
 * aliases, so calls whose identity sets overlap count as the same peer. Each public method prunes
 * expired entries first, so expiry is lazy and follows the injected clock.
 */
package com.zenrovex.letstalkh.call

class CallSignalHistory(
    private val now: () -> Long = System::currentTimeMillis,
    private val maxPerPeer: Int = 256,
) {
    private data class TerminalCall(val callId: String, val peers: Set<String>, val expiresAt: Long)

    private val completed = ArrayDeque<TerminalCall>()
    private val blockedUntil = linkedMapOf<String, Long>()

    fun rememberCompleted(callId: String, peerId: String, aliases: List<String> = emptyList()) {
        prune()
        val identities = identities(peerId, aliases)
        /**
         * A call already recorded under any shared identity is neither stored again nor counted
         * twice.
         */
        if (completed.any { it.callId == callId && it.peers.any(identities::contains) }) return
        val expiresAt = now() + RETENTION_MS
        val peerTerminals = completed.count { it.peers.any(identities::contains) }
        // Too many remembered calls for this peer: block new calls from it until expiry instead.
        if (peerTerminals >= maxPerPeer) {
            identities.forEach { blockedUntil[it] = expiresAt }
            return
        }
        completed.addLast(TerminalCall(callId, identities, expiresAt))
    }

    fun isCompleted(callId: String, peerId: String, aliases: List<String> = emptyList()): Boolean {
        prune()
        val identities = identities(peerId, aliases)
        return completed.any { it.callId == callId && it.peers.any(identities::contains) }
    }

    fun permitsNewCall(peerId: String, aliases: List<String> = emptyList()): Boolean {
        prune()
        // A peer passes only if none of its identities has a block ending after now; identities
        // with no block default to 0.
        return identities(peerId, aliases).none { (blockedUntil[it] ?: 0L) > now() }
    }

    private fun prune() {
        val current = now()
        completed.removeAll { it.expiresAt <= current }
        blockedUntil.entries.removeAll { it.value <= current }
    }

    private fun identities(peerId: String, aliases: List<String>) =
        (listOf(peerId) + aliases).filter { it.isNotBlank() }.toSet()

    private companion object {
        const val RETENTION_MS = 75_000L
    }
}
