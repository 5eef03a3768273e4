/*
 * Immutable chat camera state; busy holds while a photo is in progress or recording has left IDLE.
 */
package com.zenrovex.letstalkh.media

internal data class ChatCameraState(
    val ready: Boolean = false,
    val canFlip: Boolean = false,
    val takingPhoto: Boolean = false,
    val recording: ChatRecordingPhase = ChatRecordingPhase.IDLE,
    val seconds: Long = 0L,
    val error: String? = null,
) {
    val busy: Boolean get() = takingPhoto || recording != ChatRecordingPhase.IDLE
}
