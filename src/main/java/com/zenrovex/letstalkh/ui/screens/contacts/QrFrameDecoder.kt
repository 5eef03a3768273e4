/*
 * Turns camera frame luminance into QR text by trying several views of the same frame with one
 * shared reader. The byte-array overload wraps raw pixels as a luminance source. The public source
 * overload builds a list of candidate views and tries them in a fixed order. The private overload
 * runs one binarizer per attempt and returns the first text found, or null once every attempt has
 * failed.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer

/** Decodes QR codes only (rejects 1D barcodes). Stateless across frames — the reader is
 *  reset after every attempt because a single instance is reused for every camera frame. */
class QrFrameDecoder {
    /**
     * TRY_HARDER makes each attempt slower but more thorough, and limiting formats to QR means no
     * other barcode type is returned.
     */
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            )
        )
    }

    /**
     * Treats the array as a luminance plane of exactly width by height and uses the whole frame,
     * with no offset and no horizontal mirroring.
     */
    fun decode(pixels: ByteArray, width: Int, height: Int): String? =
        decode(PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false))

    fun decode(source: LuminanceSource): String? {
        val candidates = buildList {
            add(source)
            if (source.isCropSupported) {
                // For a 640x480 frame the side is 480, which gives a centred 480 square and a
                // centred 240 square. Sizes under 80 are dropped. A size equal to both dimensions
                // is also dropped, because that crop would repeat the full frame.
                val side = minOf(source.width, source.height)
                listOf(side, side / 2)
                    .distinct()
                    .filter { it >= 80 && (it != source.width || it != source.height) }
                    .forEach { size ->
                        add(
                            source.crop(
                                (source.width - size) / 2,
                                (source.height - size) / 2,
                                size,
                                size,
                            )
                        )
                    }
            }
        }

        // Every normal-polarity attempt runs before any inverted one, so inverted images cost
        // extra passes only after all normal attempts fail. For each candidate the hybrid
        // binarizer is tried before the global one.
        candidates.forEach { candidate ->
            decode(candidate, global = false)?.let { return it }
            decode(candidate, global = true)?.let { return it }
        }
        candidates.forEach { candidate ->
            decode(candidate.invert(), global = false)?.let { return it }
            decode(candidate.invert(), global = true)?.let { return it }
        }

        return null
    }

    private fun decode(source: LuminanceSource, global: Boolean): String? {
        return try {
            // ReaderException covers not-found, checksum and format failures. Each of them becomes
            // null, so the caller moves on to the next attempt.
            val binarizer = if (global) GlobalHistogramBinarizer(source) else HybridBinarizer(source)
            reader.decodeWithState(BinaryBitmap(binarizer)).text
        } catch (_: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }
}
