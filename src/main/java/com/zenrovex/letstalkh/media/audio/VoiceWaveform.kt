package com.zenrovex.letstalkh.media.audio

/**
 * Voice waveform: a set of peak amplitudes plus the clip's playback duration.
 */
data class VoiceWaveform(
    val peaks: List<Float>,
    val durationMs: Long
)
