package com.zenrovex.letstalkh.call

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Shared call presentation state: the minimized call and picture-in-picture mode. */
@Singleton
class CallUiController @Inject constructor() {
    /**
     * Id of the minimized call, or null when none is minimized.
     */
    private val minimized = MutableStateFlow<String?>(null)
    val minimizedCallId: StateFlow<String?> = minimized.asStateFlow()
    private val pip = MutableStateFlow(false)
    val inPictureInPicture: StateFlow<Boolean> = pip.asStateFlow()
    fun minimize(id: String) { minimized.value = id }
    fun restore() { minimized.value = null }
    fun setPictureInPicture(value: Boolean) { pip.value = value }
}

/**
 * Picture-in-picture needs a connected call with video or screen share from either side.
 */
fun ActiveCallInfo.canShowVideoPip() = state == CallState.CONNECTED &&
        (isVideoOn || isRemoteVideoEnabled || isScreenSharing || isRemoteScreenSharing)
