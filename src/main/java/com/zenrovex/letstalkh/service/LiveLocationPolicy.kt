/*
 * Pure rules for pacing live location updates: how often to sample, whether to send a fix, what
 * counts as movement, and when to save power.
 */
package com.zenrovex.letstalkh.service

object LiveLocationPolicy {
    const val movingIntervalMillis = 30_000L
    const val stationaryIntervalMillis = 60_000L
    const val reducedIntervalMillis = 120_000L
    const val heartbeatMillis = 120_000L
    const val sampleTimeoutMillis = 8_000L

    /**
     * Reduced power takes priority over movement.
     */
    fun interval(moving: Boolean, reducedPower: Boolean): Long = when {
        reducedPower -> reducedIntervalMillis
        moving -> movingIntervalMillis
        else -> stationaryIntervalMillis
    }

    /**
     * Needs at least 30 s since the last send, plus movement or 120 s. At 45 s it sends only if
     * moved, and at 130 s it always sends.
     */
    fun shouldSend(elapsedSinceSend: Long, moved: Boolean): Boolean =
        elapsedSinceSend >= movingIntervalMillis &&
            (moved || elapsedSinceSend >= heartbeatMillis)

    /**
     * The distance must reach the largest of 25 m and both accuracies. With accuracies of 40 and
     * 10, it takes 40 m. Any non-finite input means not moved.
     */
    fun moved(distanceMeters: Float, accuracyMeters: Float, previousAccuracyMeters: Float): Boolean =
        distanceMeters.isFinite() && accuracyMeters.isFinite() && previousAccuracyMeters.isFinite() &&
            distanceMeters >= maxOf(25f, accuracyMeters, previousAccuracyMeters)

    /**
     * A thermal status of 2 or above counts as reduced power.
     */
    fun reducedPower(batterySaver: Boolean, thermalStatus: Int): Boolean =
        batterySaver || thermalStatus >= 2
}
