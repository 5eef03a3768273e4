/*
 * Suspends until WebRTC stats arrive and returns the total bytes received over all inbound RTP
 * streams, or null when there is no active peer connection or the stats cannot be read.
 */
package com.zenrovex.letstalkh.call

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.RTCStatsCollectorCallback

internal class MediaBytesReceiver(private val engine: WebRtcCallEngine) {
    suspend operator fun invoke(): Long? =
        suspendCancellableCoroutine { continuation ->
            val pc = engine.peerConnection
            // Resumes at once with null, so the caller never waits on a missing or inactive
            // connection.
            if (pc == null || !engine.isActive) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }
            try {
                pc.getStats(RTCStatsCollectorCallback { report ->
                    // Null when the peer connection was replaced or the call ended meanwhile
                    val total = if (engine.peerConnection === pc && engine.isActive) {
                        // Sums bytesReceived over the inbound-rtp entries; for example, audio at
                        // 1200 and video at 50000 give 51200, and an entry without a numeric value
                        // adds 0.
                        report.statsMap.values
                            .filter { it.type == "inbound-rtp" }
                            .sumOf {
                                (it.members["bytesReceived"] as? Number)?.toLong() ?: 0L
                            }
                    } else null
                    if (continuation.isActive) continuation.resume(total)
                })
            } catch (_: IllegalStateException) {
                if (continuation.isActive) continuation.resume(null)
            }
        }
}
