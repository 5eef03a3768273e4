/*
 * Returns a DisposableEffect result that calls cancelRecording on the recorder when the effect
 * leaves composition.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

import androidx.compose.runtime.DisposableEffectResult
import com.zenrovex.letstalkh.media.AudioRecorderHelper

internal fun RecorderDisposable(recorder: AudioRecorderHelper) = object : DisposableEffectResult {
    override fun dispose() {
        recorder.cancelRecording()
    }
}
