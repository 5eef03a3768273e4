package com.zenrovex.letstalkh.media.audio

/**
 * Classification of an audio track in a source video.
 *
 * [PASSTHROUGH]: the audio track's codec (AAC, AMR-NB, AMR-WB) is natively supported
 *   by the standard MediaMuxer MP4 pipeline and can be copied bit-for-bit.
 *
 * [TRANSCODE]: the audio track uses a codec (MP3, Opus, Vorbis) that must be
 *   decoded to PCM and re-encoded to AAC.
 *
 * [UNSUPPORTED]: no track or an unrecognized/unsupported codec.
 */
enum class AudioClassification {
    PASSTHROUGH,
    TRANSCODE,
    /**
     * Also returned when the MIME key is absent or no decoder exists for a transcodable codec.
     */
    UNSUPPORTED
}
