/*
 * Holds at most one pending video upgrade: an outgoing one from request or an incoming one from
 * receive, which times out TIMEOUT_MS after creation or approval. Each public method first calls
 * expire, which drops a timed-out request and stale replay entries. An incoming request must be
 * approved before commit clears it, while resolve clears a request of either direction when both
 * the id and the direction match.
 */
package com.zenrovex.letstalkh.call

import java.util.UUID
import kotlin.math.min

class VideoUpgrade {
    var pending: VideoUpgradeRequest? = null
        private set

    private val seen = LinkedHashMap<String, Long>()

    fun request(now: Long): VideoUpgradeRequest? {
        expire(now)
        if (pending != null) {
            return null
        }
        pending = VideoUpgradeRequest(UUID.randomUUID().toString(), false, now + TIMEOUT_MS, false)
        return pending
    }

    fun receive(id: String?, sentAt: Long, now: Long): VideoUpgradeRequest? {
        expire(now)
        if (!validId(id)) {
            return null
        }
        requireNotNull(id)
        // Accepts a sentAt from just under 30 s ago up to 10 s ahead, and rejects a repeated id or
        // a seen map that already holds 32 entries.
        if (sentAt <= now - TIMEOUT_MS || sentAt > now + 10_000 || seen.containsKey(id) || seen.size >= 32) {
            return null
        }
        // An id is tracked until its sentAt leaves the window, so sentAt = now + 5000 is kept until
        // now + 35000.
        seen[id] = sentAt + TIMEOUT_MS
        val current = pending
        // A pending incoming request is kept; against an outgoing one the lower id wins.
        if (current != null && (current.incoming || current.id <= id)) {
            return null
        }
        // The expiry is capped by now, so sentAt = now + 5000 still expires at now + 30000.
        pending = VideoUpgradeRequest(id, true, min(sentAt, now) + TIMEOUT_MS, false)
        return pending
    }

    fun resolve(id: String?, incoming: Boolean, now: Long): Boolean {
        expire(now)
        val current = pending ?: return false
        if (current.id != id || current.incoming != incoming) {
            return false
        }
        pending = null
        return true
    }

    fun approve(id: String, now: Long): Boolean {
        expire(now)
        val current = pending
        if (current == null) {
            return false
        } else {
            // Approval works only once, for an incoming request with this id, and it restarts the
            // timeout.
            return !(current.id != id || !current.incoming || current.approved) && run {
                pending = current.copy(expiresAt = now + TIMEOUT_MS, approved = true)
                true
            }
        }
    }

    fun commit(id: String?, now: Long): Boolean {
        expire(now)
        val current = pending
        // A received request that was never approved cannot be committed.
        return current != null && current.approved && resolve(id, incoming = true, now)
    }

    fun expire(now: Long) {
        seen.values.removeAll { it <= now }
        val current = pending
        if (current != null && current.expiresAt <= now) {
            pending = null
        }
    }

    /**
     * The round trip must reproduce the string exactly, so only lowercase canonical UUIDs pass.
     */
    private fun validId(id: String?): Boolean =
        id != null && id.length == 36 && runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)

    companion object {
        const val REQUEST = "VIDEO_UPGRADE_REQUEST"
        const val RESPONSE = "VIDEO_UPGRADE_RESPONSE"
        const val COMMIT = "VIDEO_UPGRADE_COMMIT"
        const val CANCEL = "VIDEO_UPGRADE_CANCEL"
        const val TIMEOUT_MS = 30_000L
    }
}
