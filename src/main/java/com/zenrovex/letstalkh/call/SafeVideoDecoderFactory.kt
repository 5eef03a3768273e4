package com.zenrovex.letstalkh.call

import org.webrtc.EglBase
import org.webrtc.HardwareVideoDecoderFactory
import org.webrtc.PlatformSoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoDecoderFallback

/**
 * The decoders of WebRTC's DefaultVideoDecoderFactory, with every hardware decoder behind a
 * GuardedVideoDecoder: a texture decoder that fails to initialize is retried writing to byte
 * buffers, and one that fails while decoding hands over to WebRTC's software decoder instead of
 * failing the call. The native software factory is made on first use, not on construction.
 */
internal class SafeVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory {
    private val hardware = HardwareVideoDecoderFactory(eglContext)
    private val byteBufferHardware = HardwareVideoDecoderFactory(null)
    private val platformSoftware = PlatformSoftwareVideoDecoderFactory(eglContext)
    private val software by lazy { SoftwareVideoDecoderFactory() }

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
        val fallback = software.createDecoder(info) ?: platformSoftware.createDecoder(info)
        val primary = hardware.createDecoder(info)?.let { decoder ->
            GuardedVideoDecoder(decoder) { byteBufferHardware.createDecoder(info) }
        }
        return when {
            primary != null && fallback != null -> VideoDecoderFallback(fallback, primary)
            else -> primary ?: fallback
        }
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> =
        (software.supportedCodecs + hardware.supportedCodecs + platformSoftware.supportedCodecs)
            .distinct().toTypedArray()
}
