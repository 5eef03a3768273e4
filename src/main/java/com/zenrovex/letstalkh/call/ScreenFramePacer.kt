package com.zenrovex.letstalkh.call

/**
 * Lets through at most framesPerSecond screen frames a second, judged by the frames' own
 * timestamps: a virtual display can deliver one frame for every display refresh. A frame that comes
 * before the next slot is dropped; after a pause the schedule restarts from the frame that ends it,
 * so no burst follows.
 */
internal class ScreenFramePacer(framesPerSecond: Int) {
    private val intervalNs = 1_000_000_000L / framesPerSecond.coerceIn(1, 60)
    private var nextNs = Long.MIN_VALUE

    @Synchronized
    fun accept(timestampNs: Long): Boolean {
        if (nextNs != Long.MIN_VALUE && timestampNs < nextNs) return false
        // For example at 24 fps (41.7 ms) from a 60 Hz display, frames at 0, 50, 83, 133 ms pass.
        nextNs = if (nextNs == Long.MIN_VALUE || timestampNs - nextNs >= intervalNs) {
            timestampNs + intervalNs
        } else {
            nextNs + intervalNs
        }
        return true
    }
}
