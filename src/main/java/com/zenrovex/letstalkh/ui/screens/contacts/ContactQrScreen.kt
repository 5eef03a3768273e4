package com.zenrovex.letstalkh.ui.screens.contacts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Draws [content] as a black-on-white QR code, 1024 pixels square with a two-module quiet zone.
 * With a [logo] the code is encoded with error correction H, which survives about 30% of it being
 * covered, and the logo is drawn on a white pad in the centre, a fifth of the width across, so it
 * hides far less than that.
 */
fun createContactQrBitmap(content: String, logo: Bitmap? = null): Bitmap {
    val size = 1024
    val hints = buildMap<EncodeHintType, Any> {
        put(EncodeHintType.CHARACTER_SET, "UTF-8")
        put(EncodeHintType.MARGIN, 2)
        if (logo != null) put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H)
    }
    // The matrix comes back at the requested size, each module scaled up to whole pixels.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size) { index ->
        if (matrix.get(index % size, index / size)) Color.BLACK else Color.WHITE
    }
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
    if (logo != null && logo.width > 0 && logo.height > 0) {
        // The logo keeps its aspect ratio inside a centred box a fifth of the code's width.
        val box = size / 5f
        val scale = minOf(box / logo.width, box / logo.height)
        val width = logo.width * scale
        val height = logo.height * scale
        val left = (size - width) / 2f
        val top = (size - height) / 2f
        val canvas = Canvas(bitmap)
        // A white pad a little larger than the logo keeps its edge clear of the modules around it.
        val pad = box / 10f
        canvas.drawRoundRect(
            RectF(left - pad, top - pad, left + width + pad, top + height + pad),
            pad, pad,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE },
        )
        canvas.drawBitmap(
            logo,
            null,
            RectF(left, top, left + width, top + height),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    }
    return bitmap
}
