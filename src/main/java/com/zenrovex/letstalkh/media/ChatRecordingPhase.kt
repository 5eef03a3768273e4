/*
 * Recording lifecycle phases; any phase except IDLE makes the camera state busy.
 */
package com.zenrovex.letstalkh.media

internal enum class ChatRecordingPhase {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING,
}
