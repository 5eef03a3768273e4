/*
 * Stops the recording held in the shared state when the Compose effect is disposed.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Disposable effect to stop active recording on dispose
class ActiveRecordingDisposer(private val activeRecording: MutableState<Recording?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            activeRecording.value?.stop()
        } catch (e: Exception) {
            // ignore
        }
        // Cleared even if stop threw, so no stale recording remains.
        activeRecording.value = null
    }
}
