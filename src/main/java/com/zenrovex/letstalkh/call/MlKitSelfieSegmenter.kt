/*
 * Wraps one ML Kit segmentation client, built with the object in stream mode. segment passes the
 * square NV21 frame and its rotation to the client, and the completion listener runs on the
 * caller's executor. The listener copies the float mask out of the result's byte buffer and then
 * calls done. close releases the client.
 */
package com.zenrovex.letstalkh.call

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteOrder
import java.util.concurrent.Executor

/** ML Kit's selfie segmentation in stream mode, with masks at the input's own size. */
internal class MlKitSelfieSegmenter : SelfieSegmenter {
    private val segmenter = Segmentation.getClient(
        SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .enableRawSizeMask()
            .build()
    )

    override fun segment(nv21: ByteArray, size: Int, rotation: Int, executor: Executor, done: (FloatArray?, Int, Int) -> Unit) {
        // size is passed as both width and height, so the frame must be size by size.
        segmenter.process(InputImage.fromByteArray(nv21, size, size, rotation, InputImage.IMAGE_FORMAT_NV21))
            .addOnCompleteListener(executor) { task ->
                if (!task.isSuccessful) {
                    // A failed task reports no mask and zero dimensions, and nothing is read from
                    // its result.
                    done(null, 0, 0)
                    return@addOnCompleteListener
                }
                val result = task.result
                // One float per mask pixel, for example 256 by 256 gives 65,536 values, filled row
                // by row.
                val values = FloatArray(result.width * result.height)
                // duplicate() leaves the result buffer's own position and order untouched.
                val maskBuffer = result.buffer.duplicate().order(ByteOrder.nativeOrder())
                // The duplicate shares the original's position, so rewinding makes the copy start
                // at the first mask byte.
                maskBuffer.rewind()
                maskBuffer.asFloatBuffer().get(values)
                done(values, result.width, result.height)
            }
    }

    override fun close() = segmenter.close()
}
