/*
 * Applies the result of a camera switch on the engine's main handler, updating the front-camera
 * flag and the mirroring of the local preview.
 */
package com.zenrovex.letstalkh.call

import android.util.Log
import org.webrtc.CameraVideoCapturer

internal class CameraSwitchObserver(
    private val engine: WebRtcCallEngine,
    private val generation: Long,
    private val capturer: CameraVideoCapturer
) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
        // Both the staleness check and the state update run inside this posted block on
        // engine.main.
        engine.main.post {
            // Ignore results that arrive after the call or capturer has changed
            if (engine.isActive && generation == engine.peerGeneration && engine.videoCapturer == capturer) {
                engine.isFrontCamera = isFrontCamera
                engine.localRenderer?.setMirror(isFrontCamera)
            }
        }
    }

    override fun onCameraSwitchError(err: String) {
        // On error the switch is only logged, so isFrontCamera and the mirroring keep their
        // previous values.
        Log.e("WebRtcCallEngine", "Fallback camera switch failed: $err")
    }
}
