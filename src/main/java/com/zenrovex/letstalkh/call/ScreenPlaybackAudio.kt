package com.zenrovex.letstalkh.call

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Process
import androidx.annotation.RequiresApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Captures what other apps play (media, games, unknown usage) through the screen share's
 * MediaProjection and hands it to the ScreenAudioMixer. Apps that forbid capture are silent here.
 * onError is called from the capture thread when capture fails after it started.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class ScreenPlaybackAudio(
    private val mixer: ScreenAudioMixer,
    private val onError: (Exception) -> Unit,
) {
    @Volatile private var record: AudioRecord? = null
    @Volatile private var thread: Thread? = null

    /** False when the capture could not start (no permission, no projection audio). */
    @SuppressLint("MissingPermission")
    fun start(projection: MediaProjection): Boolean {
        if (record != null) return true
        return try {
            val config = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            val created = AudioRecord.Builder()
                .setAudioFormat(format)
                .setAudioPlaybackCaptureConfig(config)
                .setBufferSizeInBytes(maxOf(minimum, CHUNK_BYTES * 2))
                .build()
            if (created.state != AudioRecord.STATE_INITIALIZED) {
                created.release()
                return false
            }
            created.startRecording()
            record = created
            thread = Thread({ capture(created) }, "ScreenPlaybackAudio").apply { start() }
            true
        } catch (e: Exception) {
            // SecurityException without RECORD_AUDIO, UnsupportedOperationException without audio.
            stop()
            false
        }
    }

    fun stop() {
        val current = record ?: return
        record = null
        thread?.interrupt()
        thread = null
        runCatching { current.stop() }
        current.release()
    }

    private fun capture(source: AudioRecord) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val chunk = ByteBuffer.allocateDirect(CHUNK_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        while (record === source) {
            chunk.clear()
            val read = source.read(chunk, CHUNK_BYTES)
            if (read < 0) {
                // stop() releases the record while a read may be running; that is not an error.
                if (record === source) {
                    stop()
                    onError(IllegalStateException("Device audio capture failed ($read)"))
                }
                return
            }
            if (read == 0) continue
            chunk.limit(read)
            mixer.enqueue(chunk, SAMPLE_RATE, CHANNELS, read / (2 * CHANNELS))
        }
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 2
        /** 10 ms of 48 kHz stereo 16-bit audio. */
        const val CHUNK_BYTES = SAMPLE_RATE / 100 * CHANNELS * 2
    }
}
