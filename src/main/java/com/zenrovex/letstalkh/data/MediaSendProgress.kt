/*
 * Reports send progress as a label with an optional fraction and optional error text.
 */
package com.zenrovex.letstalkh.data

data class MediaSendProgress(
    val label: String,
    val fraction: Float? = null,
    val error: String? = null
)
