/*
 * Stops the recorder, muxes its output and saves the file through EncryptedCallRecordingStore,
 * then shows a confirmation toast on the main looper.
 */
package com.zenrovex.letstalkh.call

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File

internal class RecordingFinalizer(
    private val recorder: CallRecorder,
    private val manager: VoiceCallManager
) {
    operator fun invoke() {
        try {
            // An unsuccessful mux result becomes an exception, so it takes the same catch path as
            // a failed save.
            val recording = recorder.stopAndMux().takeIf { it.success }?.let { File(it.outputPath) }
                ?: error("No playable recording produced")
            EncryptedCallRecordingStore.save(manager.context, recording, recorder.isVideo)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(manager.context, "Encrypted recording saved in Call Recordings", Toast.LENGTH_LONG).show()
            }
        } catch (error: Exception) {
            Log.e("VoiceCallManager", "Could not finalize recording", error)
            File(recorder.outputPath).delete()
            // The output file is deleted in every failure case, but the message is shown only if
            // the recorded call is still the current one.
            if (manager.currentCall.value?.callId == recorder.callId) {
                manager.callStateManager.showRecordingDisallowed("Recording could not be saved")
            }
        }
    }
}
