package com.zenrovex.letstalkh.media.audio

import java.io.IOException

/**
 * Exceptions raised during the audio transcode process.
 */
sealed class AudioTranscodeException(message: String, cause: Throwable? = null) : IOException(message, cause) {

    /**
     * Raised when the source codec has no hardware or software decoder on this device.
     */
    class UnsupportedCodec(val mimeType: String) : AudioTranscodeException("Audio codec $mimeType is not supported on this device.")

    /**
     * Raised when a failure occurs during the transcode process.
     */
    class TranscodeFailed(message: String, cause: Throwable? = null) : AudioTranscodeException(message, cause)
}
