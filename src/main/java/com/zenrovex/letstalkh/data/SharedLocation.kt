package com.zenrovex.letstalkh.data

import org.json.JSONObject

/**
 * A location shared in a chat: the content of a LOCATION message is its [encode]d form. A live
 * share carries [liveUntil], moves with each update ([updatedAt]) and ends early once [stopped].
 */
data class SharedLocation(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val updatedAt: Long,
    val liveUntil: Long? = null,
    val stopped: Boolean = false
) {
    /**
     * Finite coordinates within ±90° latitude and ±180° longitude, a label of at most 256
     * characters, and a live end after the last update but no more than the longest share (8 h)
     * after it.
     */
    val isValid: Boolean
        get() = latitude.isFinite() && latitude in -90.0..90.0 &&
            longitude.isFinite() && longitude in -180.0..180.0 &&
            label.length <= MAX_LABEL && updatedAt > 0L &&
            (liveUntil == null || liveUntil - updatedAt in 1L..MAX_LIVE_MS)

    /** True for a live share that was not stopped and whose end is still after [now]. */
    fun isLive(now: Long = System.currentTimeMillis()): Boolean =
        liveUntil != null && !stopped && now < liveUntil

    fun encode(): String = JSONObject()
        .put("lat", latitude)
        .put("lng", longitude)
        .put("label", label)
        .put("updatedAt", updatedAt)
        .apply { if (liveUntil != null) put("liveUntil", liveUntil) }
        .put("stopped", stopped)
        .toString()

    companion object {
        private const val MAX_LABEL = 256
        private const val MAX_LIVE_MS = 8 * 60 * 60_000L

        /** The location in [raw], or null when it is not an encoded, valid location. */
        fun decode(raw: String): SharedLocation? = runCatching {
            val json = JSONObject(raw)
            SharedLocation(
                latitude = json.getDouble("lat"),
                longitude = json.getDouble("lng"),
                label = json.optString("label"),
                updatedAt = json.getLong("updatedAt"),
                liveUntil = if (json.has("liveUntil")) json.getLong("liveUntil") else null,
                stopped = json.optBoolean("stopped")
            )
        }.getOrNull()?.takeIf { it.isValid }
    }
}
