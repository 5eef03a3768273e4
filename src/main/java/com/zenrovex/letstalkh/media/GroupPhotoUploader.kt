/*
 * Turns a user-picked image into a group photo and uploads it, returning the URL the server gives
 * back. All work runs on the IO dispatcher. The image is copied to a quarantine file, decoded at
 * reduced size, turned upright from its EXIF orientation and re-encoded as WebP. The quarantine
 * file is deleted whatever happens. The bytes are then posted as multipart data with the sender
 * id, and a relative result path is made absolute.
 */
package com.zenrovex.letstalkh.media

import com.zenrovex.letstalkh.BuildConfig
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.security.MediaSafetyInspector
import com.zenrovex.letstalkh.security.SecurePreferences

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class GroupPhotoUploader @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: LetsTalkhApi,
    private val preferences: SecurePreferences,
) {
    suspend fun upload(uri: Uri): String = withContext(Dispatchers.IO) {
        // The sender id is checked before any file work, so an unregistered account fails without
        // copying or decoding anything.
        val senderId = preferences.getUserId()?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Your account is not registered.")
        // Only image types pass through; an unknown or non-image type falls back to image/jpeg.
        val inputType = context.contentResolver.getType(uri)
            ?.takeIf { it.startsWith("image/") }
            ?: "image/jpeg"
        val quarantined = MediaSafetyInspector(context).quarantine(
            uri,
            inputType,
            "group_photo",
            67_108_864L,
        )
        val bytes = try {
            // A bounds-only decode reads the dimensions without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(quarantined.absolutePath, bounds)
            // The sample size doubles until the larger side divided by it is at most
            // MAX_DIMENSION. For example, 4000x3000 gives 4000/2=2000, then 4000/4=1000, so the
            // sample is 4.
            var sample = 1
            while (
                maxOf(bounds.outWidth / sample, bounds.outHeight / sample) > MAX_DIMENSION
            ) sample *= 2
            val bitmap = BitmapFactory.decodeFile(
                quarantined.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: throw IllegalStateException("This group photo could not be read.")
            // A missing or unreadable EXIF block is treated as normal orientation, which leaves
            // the matrix as identity.
            val orientation = runCatching {
                ExifInterface(quarantined).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val matrix = android.graphics.Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                // Transpose and transverse are a rotation followed by a horizontal mirror, using
                // 90 and 270 degrees respectively.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(270f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            }
            var normalized: Bitmap? = null
            try {
                // An identity matrix reuses the decoded bitmap; otherwise createBitmap makes a
                // filtered, transformed copy.
                normalized = if (matrix.isIdentity) {
                    bitmap
                } else {
                    android.graphics.Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        true,
                    )
                }
                ByteArrayOutputStream().use { output ->
                    if (!normalized.compress(Bitmap.CompressFormat.WEBP, QUALITY, output)) {
                        throw IllegalStateException("This group photo could not be prepared.")
                    }
                    output.toByteArray()
                }
            } finally {
                // The transformed copy is recycled only when it is a separate object, so the
                // shared bitmap is never recycled twice.
                if (normalized !== bitmap) normalized?.recycle()
                bitmap.recycle()
            }
        } finally {
            // The quarantine file is removed on both success and failure.
            quarantined.delete()
        }

        val part = MultipartBody.Part.createFormData(
            name = "file",
            filename = "group_photo.webp",
            body = bytes.toRequestBody("image/webp".toMediaType()),
        )
        val response = api.uploadMedia(
            part,
            senderId.toRequestBody("text/plain".toMediaType()),
        )
        if (!response.isSuccessful) {
            // The error body is closed before throwing, and the message includes the HTTP status
            // code.
            response.errorBody()?.close()
            throw IllegalStateException(
                "Group photo upload failed (${response.code()}). Please try again.",
            )
        }
        val uploadedUrl = response.body()?.url?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("The group photo upload returned no URL.")
        // An https URL is returned as it is. A path starting with a slash gets the fixed host
        // prepended: trimEnd drops the host's trailing slash, so "/media/a.webp" ends up with
        // exactly one slash between host and path. Anything else, including http, is rejected.
        if (uploadedUrl.startsWith("https://")) uploadedUrl
        else if (uploadedUrl.startsWith("/")) {
            BuildConfig.API_BASE_URL.trimEnd('/') + uploadedUrl
        } else {
            throw IllegalStateException("The group photo URL is invalid.")
        }
    }

    private companion object {
        /**
         * MAX_DIMENSION caps the sampled longer side, and QUALITY is the WebP compression quality
         * from 0 to 100.
         */
        const val MAX_DIMENSION = 1024
        const val QUALITY = 85
    }
}
