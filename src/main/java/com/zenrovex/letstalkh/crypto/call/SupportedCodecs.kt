/*
 * Lists the audio and video codec names, defaulting to opus and to VP8 plus H264.
 */
package com.zenrovex.letstalkh.crypto.call

data class SupportedCodecs(
    val audio : List<String> = listOf("opus"),
    val video : List<String> = listOf("VP8","H264")
)
