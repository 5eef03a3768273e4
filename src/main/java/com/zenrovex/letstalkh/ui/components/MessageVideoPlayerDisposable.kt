/*
 * Stops the VideoView's playback when the surrounding disposable effect leaves composition or
 * restarts.
 */
package com.zenrovex.letstalkh.ui.components

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private fun DisposableEffectScope.stopPlaybackOnDispose(video: VideoView): DisposableEffectResult =
    onDispose {
        video.stopPlayback()
    }
