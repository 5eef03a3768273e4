/*
 * Copies a rectangle of a camera luminance plane into a packed width-by-height array, following
 * the plane's row and pixel strides.
 */
@file:JvmName("QrFrameDecoderKt")

package com.zenrovex.letstalkh.ui.screens.contacts

import java.nio.ByteBuffer

fun qrLuminance(
    buffer: ByteBuffer,
    rowStride: Int,
    pixelStride: Int,
    left: Int,
    top: Int,
    width: Int,
    height: Int,
): ByteArray {
    require(width > 0 && height > 0 && left >= 0 && top >= 0 && rowStride > 0 && pixelStride > 0)
    val source = buffer.slice()
    // This is the offset of the rectangle's last pixel, computed in Long. For example, top 0,
    // height 2, rowStride 8, left 1, width 3 and pixelStride 2 give 8 + 6 = 14.
    val lastIndex = (top + height - 1L) * rowStride + (left + width - 1L) * pixelStride
    require(lastIndex < source.limit()) { "Incomplete camera luminance plane" }

    val pixels = ByteArray(width * height)
    repeat(height) { row ->
        val sourceStart = (top + row) * rowStride + left * pixelStride
        if (pixelStride == 1) {
            source.position(sourceStart)
            source.get(pixels, row * width, width)
        } else {
            repeat(width) { column ->
                pixels[row * width + column] = source.get(sourceStart + column * pixelStride)
            }
        }
    }
    return pixels
}
