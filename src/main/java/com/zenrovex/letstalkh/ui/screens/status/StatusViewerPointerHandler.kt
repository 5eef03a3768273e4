/*
 * Gesture handler for a status viewer that pauses and pages through shared state. A press pauses
 * until release, and taps move the index or call onClose past either end.
 */
package com.zenrovex.letstalkh.ui.screens.status

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import com.zenrovex.letstalkh.data.status.StatusEntity

class StatusViewerPointerHandler(
    private val isPaused: MutableState<Boolean>,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val replying: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val statuses: List<StatusEntity>,
    private val currentIndex: MutableIntState
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            // Holding a press pauses playback until release
            onPress = {
                isPaused.value = true
                exoPlayer.value?.pause()
                tryAwaitRelease()
                isPaused.value = false
                if (!replying.value) {
                    // Playback stays paused after release while a reply is in progress.
                    exoPlayer.value?.play()
                }
            },
            // Left 35% of the width goes back, the rest goes forward
            onTap = { offset ->
                if (offset.x < size.width * 0.35f) {
                    // Example: on a 1000-pixel-wide area, taps with x below 350 go back; at index
                    // 0 the viewer closes instead.
                    if (currentIndex.intValue > 0) currentIndex.intValue--
                    else onClose()
                } else {
                    // At the last index, or with an empty list where size - 1 is -1, a forward tap
                    // closes.
                    if (currentIndex.intValue < statuses.size - 1) currentIndex.intValue++
                    else onClose()
                }
            }
        )
    }
}
