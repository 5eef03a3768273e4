package org.webrtc.audio;

/** Installs a record data callback on the module's audio input. */
public final class PlaybackAudioBridge {

    private PlaybackAudioBridge() {}

    /**
     * Placed in org.webrtc.audio so the audioInput field is reachable.
     */
    public static void install(JavaAudioDeviceModule module, AudioRecordDataCallback callback) {
        module.audioInput.setAudioRecordDataCallback(callback);
    }
}
