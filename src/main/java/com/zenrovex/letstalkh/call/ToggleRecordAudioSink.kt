/*
 * Forwards each batch of local audio samples from the audio device module to the call recorder.
 */
package com.zenrovex.letstalkh.call

import org.webrtc.audio.JavaAudioDeviceModule

internal class ToggleRecordAudioSink(
    private val recorder: CallRecorder
) : (JavaAudioDeviceModule.AudioSamples) -> Unit {
    override fun invoke(audioSamples: JavaAudioDeviceModule.AudioSamples) {
        recorder.onLocalAudioSamples(audioSamples)
    }
}
