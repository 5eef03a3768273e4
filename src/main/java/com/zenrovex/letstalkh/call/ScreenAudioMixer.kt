package com.zenrovex.letstalkh.call

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Mixes the device audio captured during a screen share (ScreenPlaybackAudio) into the
 * microphone's 16-bit PCM buffers before WebRTC sends them. Captured audio waits, mono, in a
 * CallPcmBuffer at the microphone's rate; each microphone buffer takes as many samples as it has
 * frames, and silence when none wait.
 */
internal class ScreenAudioMixer {
    private var sampleRate = 48_000
    private var pending = CallPcmBuffer(sampleRate)
    private var scratch = ShortArray(0)

    /** From the capture thread: 16-bit PCM, interleaved when channels > 1. */
    @Synchronized
    fun enqueue(payload: ByteBuffer, inputSampleRate: Int, channels: Int, frames: Int) {
        pending.enqueue(payload, 16, inputSampleRate, channels, frames)
    }

    /** From the microphone's thread: adds the waiting audio to every channel, clipped to 16 bits. */
    @Synchronized
    fun mix(buffer: ByteBuffer, sampleRate: Int, channels: Int) {
        if (channels <= 0 || sampleRate <= 0) return
        // Queued audio was resampled for another rate, so it is dropped with the buffer.
        if (sampleRate != this.sampleRate) {
            this.sampleRate = sampleRate
            pending = CallPcmBuffer(sampleRate, sampleRate / 2)
        }
        val samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val frames = samples.remaining() / (2 * channels)
        if (frames == 0) return
        // read() fills the whole array, so it is sized to this buffer's frames.
        if (scratch.size != frames) scratch = ShortArray(frames)
        val screen = scratch
        pending.read(screen)
        val start = samples.position()
        for (frame in 0 until frames) {
            val added = screen[frame].toInt()
            if (added == 0) continue
            for (channel in 0 until channels) {
                val index = start + (frame * channels + channel) * 2
                val mixed = (samples.getShort(index) + added).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                samples.putShort(index, mixed.toShort())
            }
        }
    }

    /** Drops the audio waiting to be sent, e.g. while the call is on hold. */
    @Synchronized
    fun discardPending() = pending.clear()

    /** Forgets everything, when screen audio stops or starts again. */
    @Synchronized
    fun clear() {
        pending.clear()
        scratch = ShortArray(0)
    }
}
