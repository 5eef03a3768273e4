/*
 * Queues call audio as mono 16-bit samples in a ring at a fixed output rate. Enqueue takes
 * interleaved little-endian PCM, downmixes it and resamples it linearly. Read drains fixed-size
 * blocks. Every method is synchronized so producer and consumer may use different threads.
 */
package com.zenrovex.letstalkh.call

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The default 24,000 samples hold 0.5 s at 48 kHz.
 */
class CallPcmBuffer(
    private val outputSampleRate: Int = 48_000,
    capacitySamples: Int = 24_000,
) {
    private val samples = ShortArray(capacitySamples)
    private var head = 0
    private var size = 0

    @Synchronized
    fun enqueue(payload: ByteBuffer, bits: Int, inputSampleRate: Int, channels: Int, frames: Int) {
        // Non-16-bit data and out-of-range rates, channel counts or frame counts are dropped
        // silently.
        if (
            bits != 16 ||
            inputSampleRate !in 8_000..192_000 || channels !in 1..8 || frames <= 0
        ) {
            return
        }
        val source = payload.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Caps frames at what the payload holds; the duplicate leaves the caller's buffer position
        // unchanged.
        val availableFrames = minOf(frames, source.remaining() / channels)
        if (availableFrames == 0) return
        val origin = source.position()
        // For example, 480 frames at 16 kHz become 1,440 samples at 48 kHz.
        val outputFrames = ((availableFrames.toLong() * outputSampleRate) / inputSampleRate).toInt()

        // Downmix one input frame to mono by averaging its channels.
        fun monoAt(index: Int): Int {
            var sum = 0
            repeat(channels) { channel -> sum += source[origin + index * channels + channel].toInt() }
            return sum / channels
        }
        // Linear resampling to the output rate; the oldest samples are dropped when full.
        for (outputFrame in 0 until outputFrames) {
            val cursor = outputFrame.toDouble() * inputSampleRate / outputSampleRate
            // Clamping repeats the last input frame rather than reading past the payload.
            val left = cursor.toInt().coerceAtMost(availableFrames - 1)
            val right = (left + 1).coerceAtMost(availableFrames - 1)
            val fraction = cursor - left
            val sample = ((monoAt(left) * (1.0 - fraction)) + (monoAt(right) * fraction)).toInt()
                .toShort()
            if (size == samples.size) {
                head = (head + 1) % samples.size
                size--
            }
            samples[(head + size) % samples.size] = sample
            size++
        }
    }

    @Synchronized
    fun read(output: ShortArray) {
        // A short queue leaves trailing silence, and consumed slots are zeroed.
        output.fill(0)
        val count = minOf(size, output.size)
        repeat(count) { index ->
            output[index] = samples[head]
            samples[head] = 0
            head = (head + 1) % samples.size
            size--
        }
    }

    @Synchronized
    fun clear() {
        samples.fill(0)
        head = 0
        size = 0
    }
}
