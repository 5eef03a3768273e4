package com.zenrovex.letstalkh.call

import java.util.concurrent.Executor

/**
 * Finds the person in a small square NV21 image for SelfieBackgroundBlur. done runs on executor
 * with a row-major foreground mask (1 = person) and its width and height, or null values when
 * segmentation failed.
 */
internal interface SelfieSegmenter : AutoCloseable {
    fun segment(nv21: ByteArray, size: Int, rotation: Int, executor: Executor, done: (FloatArray?, Int, Int) -> Unit)
}
