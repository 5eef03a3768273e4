package com.zenrovex.letstalkh.media.audio

import android.media.MediaCodecList
import android.media.MediaFormat

/**
 * Stateless classification helper identifying if an audio codec is bit-for-bit safe
 * or requires transcoding on-device.
 */
object AudioCodecSupport {

    /**
     * Classify an audio track's [MediaFormat].
     */
    fun classifyAudio(format: MediaFormat): AudioClassification {
        // A format without a MIME type cannot be matched against either set, so it is rejected
        // first.
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return AudioClassification.UNSUPPORTED
        
        // 1. Trusted containers: Passthrough if MediaMuxer supports them in MP4
        // AAC, AMR-NB, AMR-WB
        val trustedMimes = setOf(
            MediaFormat.MIMETYPE_AUDIO_AAC,        // audio/mp4a-latm
            MediaFormat.MIMETYPE_AUDIO_AMR_NB,    // audio/3gpp
            MediaFormat.MIMETYPE_AUDIO_AMR_WB,    // audio/amr-wb
            "audio/mp4a-latm"
        )

        // This match is exact and case-sensitive, unlike the decoder lookup below, which ignores
        // case.
        if (mime in trustedMimes) {
            return AudioClassification.PASSTHROUGH
        }

        // 2. Untrusted or compressed formats (MP3, Opus, Vorbis): Transcode if decoder exists
        val untrustedMimes = setOf(
            MediaFormat.MIMETYPE_AUDIO_MPEG,      // audio/mpeg
            MediaFormat.MIMETYPE_AUDIO_OPUS,      // audio/opus
            MediaFormat.MIMETYPE_AUDIO_VORBIS,    // audio/vorbis
            "audio/ogg"
        )

        // A recognised codec still falls back to UNSUPPORTED when the device lists no decoder, so
        // TRANSCODE implies a decoder was found.
        if (mime in untrustedMimes) {
            return if (hasDecoderFor(mime)) {
                AudioClassification.TRANSCODE
            } else {
                AudioClassification.UNSUPPORTED
            }
        }

        return AudioClassification.UNSUPPORTED
    }

    private fun hasDecoderFor(mime: String): Boolean {
        // Every regular codec is scanned on each call; encoders are skipped, since only decoding
        // is needed here.
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return codecList.codecInfos.any { info ->
            !info.isEncoder && info.supportedTypes.any { type ->
                type.equals(mime, ignoreCase = true)
            }
        }
    }
}
