package com.zenrovex.letstalkh.data

/** Name, size and SHA-256 of one blob for a resumable media upload. */
data class ResumableMediaUpload(
    val name: String,
    val size: Long,
    val sha256: String,
)
