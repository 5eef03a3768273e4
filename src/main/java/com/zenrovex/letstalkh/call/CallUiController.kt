package com.zenrovex.letstalkh.call

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared call presentation state: whether the call screen is open, the minimized call, the call
 * screen's capture handlers and picture-in-picture mode.
 */
@Singleton
class CallUiController @Inject constructor() {
    /**
     * Id of the minimized call, or null when none is minimized.
     */
    private val minimized = MutableStateFlow<String?>(null)
    val minimizedCallId: StateFlow<String?> = minimized.asStateFlow()
    private val pip = MutableStateFlow(false)
    val inPictureInPicture: StateFlow<Boolean> = pip.asStateFlow()
    private val shown = MutableStateFlow(false)
    /** Whether the full call screen is showing. */
    val open: StateFlow<Boolean> = shown.asStateFlow()
    private val session = MutableStateFlow<Session?>(null)
    /** The call screen on display, or null when none is. */
    val sessions: StateFlow<Session?> = session.asStateFlow()
    fun minimize(id: String) { minimized.value = id; shown.value = false }
    /** Un-minimizes the call and opens the call screen, or closes it with false. */
    fun restore(show: Boolean = true) { minimized.value = null; shown.value = show }
    fun setPictureInPicture(value: Boolean) { pip.value = value }
    fun attach(value: Session) { session.value = value }
    /** Only the session still attached is removed, so a newer screen keeps its handlers. */
    fun detach(value: Session) { session.compareAndSet(value, null) }

    /** What the call screen does when the system reports a screenshot or a screen recording. */
    data class Session(
        val callId: String,
        val onCaptureDetected: () -> Unit,
        val onRecordingDetected: () -> Unit,
    )

    companion object {
        private val notices = MutableSharedFlow<String>(extraBufferCapacity = 8)
        /** Short messages for the user that the app's screens show as they arrive. */
        val messages: SharedFlow<String> = notices.asSharedFlow()
        fun show(message: String) { notices.tryEmit(message) }
    }
}

/**
 * Picture-in-picture needs a connected call with video or screen share from either side.
 */
fun ActiveCallInfo.canShowVideoPip() = state == CallState.CONNECTED &&
        (isVideoOn || isRemoteVideoEnabled || isScreenSharing || isRemoteScreenSharing)
