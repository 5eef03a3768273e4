/*
 * Blurs the background of each camera frame before handing it to the output observer, and passes
 * frames through unchanged while blur is off. Frames are throttled to one every 41.67 ms (about 24
 * per second), with at most one in flight on a single-thread executor. There, each frame is
 * downscaled and copied into reusable plane buffers. A segmentation request goes out at most every
 * 100 ms, and each plane is blended with its box-blurred copy using the latest matching mask. The
 * generation counter discards work started under an earlier enabled state. close() defers
 * releasing the segmenter and executor until no frame or segmentation is in flight.
 */
package com.zenrovex.letstalkh.call

import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

/**
 * Blurs the camera's background on the way to the video source. The person is found by the
 * segmenter; with none, no mask exists and the whole frame is blurred.
 */
internal class SelfieBackgroundBlur(
    private val output: CapturerObserver,
    enabled: Boolean = true,
    private val segmenter: SelfieSegmenter? = null,
) : CapturerObserver, AutoCloseable {
    @Volatile private var enabled = enabled
    @Volatile private var closed = false
    /**
     * Bumped on every toggle; queued frames and segmentation callbacks compare it with the value
     * they captured and drop their results on mismatch.
     */
    @Volatile private var generation = 0L
    /**
     * Earliest time the next frame may be processed; 0 until the first processed frame.
     */
    @Volatile private var nextFrameNs = 0L
    @Volatile private var mask: Mask? = null
    @Volatile internal var isReleased = false
        private set
    private val processing = AtomicBoolean()
    private val segmenting = AtomicBoolean()
    private val releasing = AtomicBoolean()
    private val executor = Executors.newSingleThreadExecutor()
    private val planes = Array(3) { Plane() }
    /**
     * Fields from here on are only touched by the executor thread.
     */
    private var lastMaskNs = 0L
    private var maxEdge = 480
    private var slowFrames = 0
    private var workerGeneration = -1L

    /**
     * Synchronized with the pass-through and forwarding checks, so no frame from the old state is
     * emitted after the toggle returns.
     */
    @Synchronized
    fun setBlurEnabled(value: Boolean) {
        if (enabled != value) {
            enabled = value
            generation++
            mask = null
        }
    }

    override fun onCapturerStarted(success: Boolean) {
        if (!closed) output.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        if (!closed) output.onCapturerStopped()
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        synchronized(this) {
            if (closed) return
            if (!enabled) {
                output.onFrameCaptured(frame)
                return
            }
        }
        val now = System.nanoTime()
        // Frames arriving before their slot, or while another frame is still processing, are
        // dropped rather than queued.
        if (now < nextFrameNs || !processing.compareAndSet(false, true)) return
        // Resynchronizes when the schedule fell more than a period behind. For example, with slot
        // 100 ms and now 110 ms the next slot is 141.67 ms; with now 200 ms it restarts at 200 and
        // becomes 241.67 ms.
        nextFrameNs = if (nextFrameNs == 0L || now - nextFrameNs > 41_666_667L) now else nextFrameNs
        nextFrameNs += 41_666_667L
        val workerGeneration = generation
        // The frame outlives this call on the executor, so it is retained here and released in the
        // worker's finally block.
        frame.retain()
        try {
            executor.execute {
                try {
                    if (closed || !enabled || generation != workerGeneration) return@execute
                    // A new generation restarts the resolution adaptation from 480 px.
                    if (this.workerGeneration != workerGeneration) {
                        this.workerGeneration = workerGeneration
                        maxEdge = 480
                        slowFrames = 0
                    }
                    val started = System.nanoTime()
                    process(frame, workerGeneration)
                    // A pass over 32 ms counts as slow, and a fast one cancels one earlier slow
                    // count.
                    slowFrames = if (System.nanoTime() - started > 32_000_000L) slowFrames + 1 else (slowFrames - 1).coerceAtLeast(0)
                    // Two net slow frames step the long edge down from 480 to 360 and then to 288.
                    // The mask is dropped because its dimensions no longer match.
                    if (slowFrames >= 2 && maxEdge > 288) {
                        maxEdge = if (maxEdge == 480) 360 else 288
                        slowFrames = 0
                        mask = null
                        Log.i("CallBackgroundBlur", "Adapting blur processing to $maxEdge px")
                    }
                } catch (e: Exception) {
                    Log.w("CallBackgroundBlur", "Frame processing failed", e)
                } finally {
                    frame.release()
                    processing.set(false)
                    shutdownIfClosed()
                }
            }
        } catch (_: RejectedExecutionException) {
            frame.release()
            processing.set(false)
        }
    }

    private fun process(frame: VideoFrame, owner: Long) {
        // Scales the longer edge down to maxEdge, never up. For example, 1280x720 at 480 gives
        // scale 0.375 and an output of 480x270; dimensions are rounded down to even values so the
        // chroma planes are exactly half size.
        val scale = minOf(1.0, maxEdge.toDouble() / maxOf(frame.buffer.width, frame.buffer.height))
        val size = ((frame.buffer.width * scale).toInt() / 2 * 2).coerceAtLeast(2)
        val height = ((frame.buffer.height * scale).toInt() / 2 * 2).coerceAtLeast(2)
        val rotation = frame.rotation
        val scaled = frame.buffer.cropAndScale(0, 0, frame.buffer.width, frame.buffer.height, size, height)
        val i420 = try {
            // The scaled buffer is released whether or not the conversion succeeds.
            scaled.toI420() ?: error("Required value was null.")
        } finally {
            scaled.release()
        }
        val ySize = size * height
        try {
            // Copies rows into tightly packed arrays, dropping stride padding; each chroma plane
            // holds a quarter of the luma sample count.
            copyPlane(i420.dataY, i420.strideY, size, height, planes[0].input(ySize))
            copyPlane(i420.dataU, i420.strideU, size / 2, height / 2, planes[1].input(ySize / 4))
            copyPlane(i420.dataV, i420.strideV, size / 2, height / 2, planes[2].input(ySize / 4))
        } finally {
            i420.release()
        }

        val requestedAt = System.nanoTime()
        val segmenter = segmenter
        // At most one segmentation runs at a time, and requests are spaced at least 100 ms apart.
        if (segmenter != null && requestedAt - lastMaskNs >= 100_000_000L && segmenting.compareAndSet(false, true)) {
            lastMaskNs = requestedAt
            // Downsample the planes into a 256x256 NV21 image for the segmenter
            val maskSize = 256
            val segmentationPixels = ByteArray(maskSize * maskSize + maskSize * maskSize / 2)
            val scaledY = planes[0].source
            for (y in 0 until maskSize) {
                // Nearest-neighbour sampling squeezes the frame into the square regardless of
                // aspect ratio; Mask maps it back to frame coordinates.
                val yn = y * height / maskSize
                for (x in 0 until maskSize) segmentationPixels[y * maskSize + x] = scaledY[yn * size + x * size / maskSize]
            }
            for (y in 0 until maskSize / 2) {
                val yn = (height / 2) * y / (maskSize / 2)
                for (x in 0 until maskSize / 2) {
                    val sourceIndex = yn * (size / 2) + x * (size / 2) / (maskSize / 2)
                    // The chroma half stores interleaved V,U pairs, one pair per 2x2 block.
                    val output = maskSize * maskSize + y * maskSize + x * 2
                    segmentationPixels[output] = planes[2].source[sourceIndex]
                    segmentationPixels[output + 1] = planes[1].source[sourceIndex]
                }
            }
            try {
                segmenter.segment(segmentationPixels, maskSize, rotation, executor) { values, maskWidth, maskHeight ->
                    try {
                        // Results are kept only if the state that requested them is still current;
                        // the flag is cleared either way so shutdown can proceed.
                        if (closed || !enabled || generation != owner || values == null) return@segment
                        mask = Mask(values, maskWidth, maskHeight, size, height, rotation, requestedAt)
                    } finally {
                        segmenting.set(false)
                        shutdownIfClosed()
                    }
                }
            } catch (e: Exception) {
                // A synchronous failure clears the flag so later frames can retry segmentation.
                segmenting.set(false)
                Log.w("CallBackgroundBlur", "Segmentation unavailable", e)
            }
        }
        // A mask is used only if it matches the current size and rotation and is under 350 ms old.
        // Without one, alpha is 0 and the whole frame is blurred.
        val latestMask = mask?.takeIf {
            it.width == size && it.height == height && it.rotation == rotation && requestedAt - it.timestamp < 350_000_000L
        }
        val blurred = JavaI420Buffer.allocate(size, height)
        val blurredFrame = VideoFrame(blurred, rotation, frame.timestampNs)
        try {
            // Chroma uses half the radius at half resolution, and reads the mask at the
            // corresponding luma position.
            planes[0].blend(size, height, 12) { x, y -> latestMask?.alpha(x, y) ?: 0f }
            planes[1].blend(size / 2, height / 2, 6) { x, y -> latestMask?.alpha(x * 2, y * 2) ?: 0f }
            planes[2].blend(size / 2, height / 2, 6) { x, y -> latestMask?.alpha(x * 2, y * 2) ?: 0f }
            writePlane(blurred.dataY, blurred.strideY, planes[0].output, size, height)
            writePlane(blurred.dataU, blurred.strideU, planes[1].output, size / 2, height / 2)
            writePlane(blurred.dataV, blurred.strideV, planes[2].output, size / 2, height / 2)
            // Forwarded under the lock only if blur is still on for the same generation.
            synchronized(this) { if (!closed && enabled && generation == owner) output.onFrameCaptured(blurredFrame) }
        } finally {
            // Releases this reference to the new buffer.
            blurredFrame.release()
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        mask = null
        shutdownIfClosed()
    }

    private fun shutdownIfClosed() {
        // The releasing flag makes the segmenter close and executor shutdown happen at most once,
        // even when the worker and the callback race.
        if (closed && !processing.get() && !segmenting.get() && releasing.compareAndSet(false, true)) {
            try {
                segmenter?.close()
            } finally {
                isReleased = true
                executor.shutdown()
            }
        }
    }

    private fun copyPlane(buffer: ByteBuffer, stride: Int, width: Int, height: Int, output: ByteArray) {
        // Uses a duplicate so the frame buffer's own position is left untouched.
        val source = buffer.duplicate()
        for (y in 0 until height) {
            source.position(y * stride)
            source.get(output, y * width, width)
        }
    }

    private fun writePlane(buffer: ByteBuffer, stride: Int, pixels: ByteArray, width: Int, height: Int) {
        for (y in 0 until height) {
            // Moves the target buffer's position directly, row by row at its stride.
            buffer.position(y * stride)
            buffer.put(pixels, y * width, width)
        }
    }

    /**
     * Precomputes per-column and per-row offsets into the mw x mh mask, so each lookup is one
     * addition. For rotation 0 with width 480 and mw 256, column 479 maps to mask column 255.
     */
    private class Mask(val values: FloatArray, val mw: Int, val mh: Int, val width: Int, val height: Int, val rotation: Int, val timestamp: Long) {
        /**
         * At 90 and 270 degrees, frame x selects a mask row and frame y selects a mask column.
         */
        private val transposed = rotation == 90 || rotation == 270
        private val columns = IntArray(width) { x ->
            when (rotation) {
                90 -> x * mh / width * mw
                180 -> (width - 1 - x) * mw / width
                270 -> (width - 1 - x) * mh / width * mw
                else -> x * mw / width
            }
        }
        private val rows = IntArray(height) { y ->
            when {
                rotation == 90 -> (height - 1 - y) * mw / height
                transposed -> y * mw / height
                rotation == 180 -> (height - 1 - y) * mh / height * mw
                else -> y * mh / height * mw
            }
        }

        fun alpha(x: Int, y: Int): Float = values[rows[y] + columns[x]]
    }

    /**
     * Per-plane scratch arrays, reused across frames until the plane size changes.
     */
    private class Plane {
        var source = ByteArray(0)
        var output = ByteArray(0)
        var horizontal = IntArray(0)
        var columnSums = IntArray(0)

        fun input(size: Int): ByteArray {
            if (source.size != size) {
                source = ByteArray(size)
                output = ByteArray(size)
                horizontal = IntArray(size)
            }
            return source
        }

        /**
         * A separable box blur, each pass using a sliding sum that costs constant work per pixel
         * whatever the radius. The result is mixed with the original by the alpha callback.
         */
        inline fun blend(w: Int, h: Int, r: Int, alpha: (Int, Int) -> Float) {
            if (columnSums.size != w) columnSums = IntArray(w)
            val input = source
            val rowBlur = horizontal
            val sums = columnSums
            val result = output
            require(w > 0 && h > 0 && input.size == w * h)
            require(rowBlur.size == input.size && result.size == input.size)
            // Horizontal box blur of every row with a sliding window of radius r
            for (y in 0 until h) {
                // Window bounds are inclusive and clipped at the edges, so the divisor counts only
                // real samples. For example, with r=12 at x=0 the window covers 0..12, which is 13
                // samples.
                var right = -1
                var sum = 0
                var left = 0
                for (x in 0 until w) {
                    val end = minOf(w - 1, x + r)
                    while (right < end) {
                        right++
                        sum += input[y * w + right].toInt() and 0xff
                    }
                    val start = maxOf(0, x - r)
                    while (left < start) {
                        sum -= input[y * w + left].toInt() and 0xff
                        left++
                    }
                    rowBlur[y * w + x] = sum / (right - left + 1)
                }
            }
            // Vertical box blur over the row results, mixed with the original by the mask alpha
            sums.fill(0)
            val lastRow = h - 1
            // Preloads column sums for rows 0..r, the window of the first output row.
            var bottom = minOf(lastRow, r)
            for (row in 0..bottom) {
                val offset = row * w
                for (x in 0 until w) sums[x] += rowBlur[offset + x]
            }
            var top = 0
            for (y in 0 until h) {
                val start = maxOf(0, y - r)
                val end = minOf(lastRow, y + r)
                // Each output row moves the window down one row at each end, updating every column
                // sum.
                if (end > bottom) {
                    val offset = end * w
                    for (x in 0 until w) sums[x] += rowBlur[offset + x]
                    bottom = end
                }
                if (start > top) {
                    val offset = top * w
                    for (x in 0 until w) sums[x] -= rowBlur[offset + x]
                    top = start
                }
                val rowOffset = y * w
                val count = bottom - top + 1
                for (x in 0 until w) {
                    val index = rowOffset + x
                    val original = input[index].toInt() and 0xff
                    val blurredValue = sums[x] / count
                    // Alpha of 0.15 or less keeps the fully blurred value and 0.85 or more keeps
                    // the original. Alpha 0.5 gives weight 0.5, an even mix.
                    val weight = ((alpha(x, y) - 0.15f) / 0.7f).coerceIn(0f, 1f)
                    // A weighted average of two bytes stays within 0..255, so truncation and the
                    // byte conversion keep the value.
                    result[index] = (original * weight + blurredValue * (1f - weight)).toInt().toByte()
                }
            }
        }
    }
}
