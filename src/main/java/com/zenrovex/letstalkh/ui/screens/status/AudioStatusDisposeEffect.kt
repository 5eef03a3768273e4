package com.zenrovex.letstalkh.ui.screens.status

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AudioStatusDisposeEffect(
    private val mediaPlayerDelegate: MutableState<MediaPlayer?>,
    private val mediaRecorderDelegate: MutableState<MediaRecorder?>
) : DisposableEffectResult {
    /**
     * Clears both states after releasing, so no released instance stays reachable through them.
     */
    override fun dispose() {
        try {
            // The player is stopped before release. A failed stop does not skip the releases; any
            // other exception ends the remaining steps early and is swallowed.
            try {
                mediaPlayerDelegate.value?.stop()
            } catch (_: Exception) {
                // no-op
            }
            mediaPlayerDelegate.value?.release()
            mediaPlayerDelegate.value = null
            mediaRecorderDelegate.value?.release()
            mediaRecorderDelegate.value = null
        } catch (_: Exception) {
            // no-op
        }
    }
}
