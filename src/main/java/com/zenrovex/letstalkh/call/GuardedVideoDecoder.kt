/*
 * Delegates to the wrapped decoder and, when initialization or decoding throws a RuntimeException,
 * drops that decoder and answers FALLBACK_SOFTWARE so the caller moves to software decoding. The
 * fallback factory gets one chance, inside initDecode, after the first decoder fails to start;
 * decode does not retry. Once the held decoder is null, initDecode and decode return
 * FALLBACK_SOFTWARE and release returns OK without touching any decoder.
 */
package com.zenrovex.letstalkh.call

import android.util.Log
import org.webrtc.EncodedImage
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoDecoder

/**
 * Wraps a platform video decoder so that runtime failures during
 * initialization or decoding fall back to an optional byte-buffer decoder or
 * to software decoding instead of failing the call.
 */
internal class GuardedVideoDecoder(
    decoder: VideoDecoder,
    private val byteBufferFallback: (() -> VideoDecoder?)? = null,
) : VideoDecoder {

    /**
     * Becomes null after release, and every later call then skips delegation.
     */
    private var decoder: VideoDecoder? = decoder

    override fun initDecode(
        settings: VideoDecoder.Settings?,
        decodeCallback: VideoDecoder.Callback?,
    ): VideoCodecStatus {
        if (settings == null || decodeCallback == null) {
            return VideoCodecStatus.ERR_PARAMETER
        }
        val textureDecoder = decoder ?: return VideoCodecStatus.FALLBACK_SOFTWARE
        try {
            return textureDecoder.initDecode(settings, decodeCallback)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Texture decoder initialization failed; retrying without an EGL texture", e)
            // release() clears the field first, so if the fallback cannot be created or started,
            // the wrapper stays in the released state.
            release()
        }

        return try {
            // A missing factory or a null result means software decoding instead.
            val fallback = byteBufferFallback?.invoke() ?: return VideoCodecStatus.FALLBACK_SOFTWARE
            decoder = fallback
            fallback.initDecode(settings, decodeCallback)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Byte-buffer decoder initialization failed", e)
            release()
            VideoCodecStatus.FALLBACK_SOFTWARE
        }
    }

    override fun decode(frame: EncodedImage?, info: VideoDecoder.DecodeInfo?): VideoCodecStatus {
        if (frame == null) return VideoCodecStatus.ERR_PARAMETER
        return try {
            decoder?.decode(frame, info) ?: VideoCodecStatus.FALLBACK_SOFTWARE
        } catch (e: RuntimeException) {
            Log.w(TAG, "Android decoder failed; requesting software fallback", e)
            release()
            VideoCodecStatus.FALLBACK_SOFTWARE
        }
    }

    override fun release(): VideoCodecStatus {
        val active = decoder ?: return VideoCodecStatus.OK
        // The field is cleared before release is called, so a release that throws still leaves the
        // wrapper released and is never retried.
        decoder = null
        return try {
            active.release()
        } catch (e: RuntimeException) {
            Log.w(TAG, "Android decoder release failed", e)
            VideoCodecStatus.ERROR
        }
    }

    override fun getImplementationName(): String =
        try {
            decoder?.implementationName ?: "Released Android decoder"
        } catch (e: RuntimeException) {
            "Android decoder"
        }

    private companion object {
        const val TAG = "SafeVideoDecoder"
    }
}
