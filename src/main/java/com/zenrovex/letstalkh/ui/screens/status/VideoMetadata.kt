package com.zenrovex.letstalkh.ui.screens.status

/**
 * Metadata read from a video.
 */
data class VideoMetadata(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val rotation: Int,
    val hasAudio: Boolean,
    val mimeType: String,
)
