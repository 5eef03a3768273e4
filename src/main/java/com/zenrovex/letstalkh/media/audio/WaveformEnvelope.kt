/*
 * Reduces decoded PCM to 48 peak amplitudes spread evenly over the track's duration. addPcm maps
 * each frame to a bucket by its timestamp and keeps the largest absolute sample of any channel
 * there. finish normalizes the peaks after the last buffer.
 */
package com.zenrovex.letstalkh.media.audio

import android.media.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 波形の点数 */
private const val WAVEFORM_POINT_COUNT = 48

internal class WaveformEnvelope(private val durationUs: Long) {
    private val peaks = FloatArray(WAVEFORM_POINT_COUNT)
    private var hasSamples = false

    // 16-bit と float の PCM を扱う
    fun addPcm(buffer: ByteBuffer, encoding: Int, channels: Int, sampleRate: Int, presentationTimeUs: Long) {
        if (channels <= 0 || sampleRate <= 0) return
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_16BIT -> Short.SIZE_BYTES
            AudioFormat.ENCODING_PCM_FLOAT -> Float.SIZE_BYTES
            // それ以外の encoding は扱わない
            else -> return
        }
        val pcm = buffer.order(ByteOrder.nativeOrder())
        // Whole frames only, e.g. 4096 bytes of stereo 16-bit PCM is 1024 frames.
        val frames = pcm.remaining() / bytesPerSample / channels
        // Fractional bucket index, e.g. 48 buckets over 2_000_000 µs with a buffer at 500_000 µs
        // gives 12.0.
        val startBucket = presentationTimeUs.toDouble() * peaks.size / durationUs
        // Buckets advanced per frame, e.g. 48 kHz over 2 s gives 0.0005.
        val frameUs = 1_000_000.0 * peaks.size / sampleRate / durationUs
        repeat(frames) { frame ->
            val bucket = (startBucket + frame * frameUs).toInt().coerceIn(peaks.indices)
            repeat(channels) {
                val value = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                    kotlin.math.abs(pcm.float)
                } else {
                    // 0x8000(32768) で割って正規化する
                    kotlin.math.abs(pcm.short.toInt()) / 32768f
                }
                // NaN and infinite floats are ignored; louder floats are capped at 1.
                if (value.isFinite() && value > peaks[bucket]) {
                    peaks[bucket] = value.coerceAtMost(1f)
                }
            }
        }
        hasSamples = hasSamples || frames > 0
    }

    fun finish(): VoiceWaveform? {
        if (!hasSamples) return null
        // 静音ノイズ床まで 1 に伸ばさない
        val peak = peaks.max().coerceAtLeast(0.08f)
        return VoiceWaveform(
            peaks = peaks.map { it / peak },
            durationMs = durationUs / 1_000L,
        )
    }
}
