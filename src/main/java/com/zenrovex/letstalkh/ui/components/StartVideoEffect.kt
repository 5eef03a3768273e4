/*
 * Turns a queued recording request into a started recording. pendingVideoAudio holds the requested
 * audio flag, or null when nothing is queued.
 */
package com.zenrovex.letstalkh.ui.components

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zenrovex.letstalkh.media.ChatCameraMode
import com.zenrovex.letstalkh.media.ChatCameraSession
import com.zenrovex.letstalkh.media.ChatCameraState
import kotlinx.coroutines.CoroutineScope

/** Starts a pending video recording once the camera is ready in video mode. */
internal fun CoroutineScope.startVideoEffect(
    session: ChatCameraSession,
    pendingVideoAudio: MutableState<Boolean?>,
    hasCamera: MutableState<Boolean>,
    state: State<ChatCameraState>,
    resumed: MutableState<Boolean>,
    mode: MutableState<ChatCameraMode>,
    latestCaptured: State<(Uri) -> Unit>,
) {
    // A local copy allows the non-null smart cast, which a State property cannot get.
    val withAudio = pendingVideoAudio.value
    if (withAudio != null &&
        hasCamera.value &&
        state.value.ready &&
        resumed.value &&
        mode.value == ChatCameraMode.VIDEO
    ) {
        // Clearing before starting consumes the request, so a repeat call with unchanged state
        // starts nothing.
        pendingVideoAudio.value = null
        // The callback reads latestCaptured when a Uri arrives, so the newest handler gets it.
        session.startVideo(withAudio) { latestCaptured.value.invoke(it) }
    }
}
