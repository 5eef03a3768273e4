/*
 * Forwards each upload fraction, with this item's index, the shared fractions array and progress
 * callback, to reportUploaded.
 */
package com.zenrovex.letstalkh.media

import com.zenrovex.letstalkh.data.MediaSendProgress

private class UploadFractionCallback(
    private val fractions: FloatArray,
    private val progress: (MediaSendProgress) -> Unit,
    private val index: Int
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        reportUploaded(fractions, progress, index, fraction)
    }
}
