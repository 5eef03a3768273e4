/*
 * Passes the preview, plus the mode and front-camera flag read at call time, to the session's
 * bind. When hasCamera is false nothing happens, so the caller must run it again after access is
 * granted.
 */
package com.zenrovex.letstalkh.ui.components

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState

import com.zenrovex.letstalkh.media.ChatCameraMode
import com.zenrovex.letstalkh.media.ChatCameraSession
import kotlinx.coroutines.CoroutineScope

/** Binds the camera session to the preview once camera access is available. */
internal suspend fun CoroutineScope.bindSessionEffect(
    session: ChatCameraSession,
    preview: PreviewView,
    hasCamera: MutableState<Boolean>,
    mode: MutableState<ChatCameraMode>,
    front: MutableState<Boolean>,
) {
    if (hasCamera.value) {
        val currentMode = mode.value
        val currentFront = front.value
        // Later changes to mode or front need another call to take effect.
        session.bind(preview, currentMode, currentFront)
    }
}
