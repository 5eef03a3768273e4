/*
 * Blurs the background of one 8-bit image plane with two box-blur passes. The first pass keeps a
 * running horizontal mean for each row in horizontal. The second keeps a sliding vertical sum for
 * each column in columnSums, with both windows clamped at the edges. Each output pixel then mixes
 * the sharp source value with that mean by a feathered foreground weight. blend allocates the work
 * buffers, while blendInto takes buffers the caller owns.
 */
package com.zenrovex.letstalkh.call

import kotlin.math.max
import kotlin.math.min

/** Blends an 8-bit plane with a box-blurred copy of itself, weighted by a foreground mask. */
object BackgroundBlurPlane {
    fun blend(
        source: ByteArray,
        width: Int,
        height: Int,
        radius: Int,
        foreground: (x: Int, y: Int) -> Float
    ): ByteArray {
        val result = ByteArray(source.size)
        blendInto(source, width, height, radius, IntArray(source.size), IntArray(width), result, foreground)
        return result
    }

    fun blendInto(
        source: ByteArray,
        width: Int,
        height: Int,
        radius: Int,
        horizontal: IntArray,
        columnSums: IntArray,
        output: ByteArray,
        foreground: (x: Int, y: Int) -> Float
    ) {
        require(width > 0 && height > 0 && source.size == width * height)
        require(horizontal.size == source.size && output.size == source.size)
        for (y in 0 until height) {
            var sum = 0
            var right = -1
            var left = 0
            for (x in 0 until width) {
                val newRight = min(width - 1, x + radius)
                // The window left..right slides by adding newly covered pixels on the right and
                // dropping passed ones on the left, shrinking at the edges: with width 5 and
                // radius 2, x 0 averages pixels 0 to 2.
                while (right < newRight) sum += source[y * width + ++right].toInt() and 0xFF
                val newLeft = max(0, x - radius)
                while (left < newLeft) sum -= source[y * width + left++].toInt() and 0xFF
                horizontal[y * width + x] = sum / (right - left + 1)
            }
        }
        columnSums.fill(0)
        var bottom = min(height - 1, radius)
        // Preloads rows 0..min(height-1, radius) so the window for y 0 is complete before the loop
        // starts.
        for (initialRow in 0..bottom) {
            val row = initialRow * width
            for (x in 0 until width) columnSums[x] += horizontal[row + x]
        }
        var top = 0
        for (y in 0 until height) {
            val newTop = max(0, y - radius)
            val newBottom = min(height - 1, y + radius)
            if (newBottom > bottom) {
                val row = newBottom * width
                for (x in 0 until width) columnSums[x] += horizontal[row + x]
                bottom = newBottom
            }
            // Top and bottom each move by at most one row per step, so adding one row and removing
            // one keeps columnSums equal to the window sum; with radius 0 the window stays a
            // single row.
            if (newTop > top) {
                val row = top * width
                for (x in 0 until width) columnSums[x] -= horizontal[row + x]
                top = newTop
            }
            val row = y * width
            // The count follows the clamped rows: height 10 and radius 3 give rows 0 to 3 at y 0,
            // so count 4.
            val count = bottom - top + 1
            for (x in 0 until width) {
                val index = row + x
                val sharp = source[index].toInt() and 0xFF
                val blurred = columnSums[x] / count
                // Feather the mask: values up to 0.15 stay blurred, values from 0.85 stay sharp.
                val alpha = ((foreground(x, y) - 0.15f) / 0.70f).coerceIn(0f, 1f)
                // Foreground 0.5 gives alpha 0.35/0.70 = 0.5, an even mix; toInt truncates, and
                // the value stays in 0..255 because both inputs do.
                output[index] = (sharp * alpha + blurred * (1f - alpha)).toInt().toByte()
            }
        }
    }
}
