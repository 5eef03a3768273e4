/*
 * Plays a short accept or reject tone on the voice-call or ring stream.
 */
package com.zenrovex.letstalkh.call

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.delay

private class CallFeedbackPlayer(private val accepted: Boolean) {
    suspend fun play() {
        val generator = runCatching {
            ToneGenerator(if (accepted) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_RING, 60)
        }.getOrNull() ?: return
        try {
            val tone = if (accepted) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK
            // Waits 260 ms so the 220 ms tone can finish before release.
            if (generator.startTone(tone, 220)) delay(260L)
        } finally {
            generator.release()
        }
    }
}
