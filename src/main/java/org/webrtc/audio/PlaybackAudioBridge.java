package org.webrtc.audio;

/** Installs a record data callback on the module's audio input. */
public final class PlaybackAudioBridge {

    private PlaybackAudioBridge() {}

    /**
     * Sets it on the builder, before the module is created: the builder's setter is the one every
     * served stream-webrtc-android has.
     */
    public static JavaAudioDeviceModule.Builder install(JavaAudioDeviceModule.Builder builder, AudioRecordDataCallback callback) {
        return builder.setAudioRecordDataCallback(callback);
    }
}
