package com.zenrovex.letstalkh.data.broadcast

/**
 * Coordination helpers for broadcasts: encodes and decodes the list of per-recipient child message ids
 * and aggregates the children's statuses into one broadcast status.
 */
object BroadcastDelivery {
    /**
     * Only strings starting with this prefix are read as child lists. For any other value,
     * children() returns an empty list.
     */
    private const val PREFIX = "BROADCAST_CHILDREN::"

    /**
     * Duplicates are dropped, so ["a","b","a"] encodes as PREFIX + "a,b".
     */
    fun encode(ids: List<String>): String = PREFIX + ids.distinct().joinToString(",")

    fun children(raw: String?): List<String> =
        raw?.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.split(',')?.filter { it.isNotBlank() }?.distinct() ?: emptyList()

    // Any failure wins; then all read, some read, all delivered, all at least sent; anything else is still sending.
    fun status(expected: Int, statuses: List<String>): String = when {
        // Missing statuses count as failure: expected 3 with 2 statuses gives FAILED, and so does
        // expected 0.
        expected <= 0 || statuses.size < expected -> "FAILED"
        statuses.any { it == "FAILED" || it == "PREPARATION_INTERRUPTED" } -> "FAILED"
        statuses.all { it == "READ" || it == "SEEN" } -> "READ"
        statuses.any { it == "READ" || it == "SEEN" } -> "PARTIAL_READ"
        statuses.all { it == "DELIVERED" } -> "DELIVERED"
        statuses.all { it == "SENT" || it == "DELIVERED" } -> "SENT"
        else -> "SENDING"
    }
}
