package com.zenrovex.letstalkh.security

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Media Security Pipeline
 *
 * Media processing with:
 * - EXIF metadata stripping from images (GPS, device info, timestamps)
 * - SHA-256 integrity verification for downloaded media
 * - AES-256-GCM encrypt/decrypt
 * - Format and dimension validation to prevent malicious payloads
 *
 * Encryption protocol:
 * - AES-256-GCM with 12-byte IV, 128-bit auth tag
 * - Key stored as 64-char hex string (32 bytes)
 * - IV stored as 24-char hex string (12 bytes)
 * - Ciphertext includes auth tag appended by Cipher.doFinal()
 */
internal class MediaSecurityPipeline(private val context: Context) {

  companion object {
    private const val AES_KEY_SIZE_BYTES = 32
    private const val AES_GCM_ALGORITHM = "AES/GCM/NoPadding"
    private const val WEBP_QUALITY = 85
    private const val MAX_IMAGE_DIMENSION = 8192  // Prevent max dimension bombs
    private const val MAX_DECODED_PIXELS: Long = 8192L * 8192L  // 64M pixels (~256MB at ARGB_8888)

    private val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
    private val PNG_MAGIC = byteArrayOf(
      0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A.toByte(),
    )
    private val WEBP_RIFF = "RIFF".toByteArray()
    private val WEBP_WEBP = "WEBP".toByteArray()
    private val GIF_MAGIC = "GIF8".toByteArray()
    private const val GCM_IV_SIZE_BYTES = 12
    /**
     * A 128-bit tag adds 16 bytes to every non-chunked ciphertext.
     */
    private const val GCM_TAG_LENGTH_BITS = 128

    private const val TAG = "MediaSecurityPipeline"
  }

  /**
   * Process a media URI for upload with integrity protection.
   *
   * Steps:
   * 1. Copy the URI into quarantine and inspect it
   * 2. Images: decode, apply EXIF orientation and re-encode to WebP, then encrypt
   *    the result in memory (AES-256-GCM)
   * 3. Other media: stream-encrypt into a temp file
   * 4. Return PreparedMedia, or null on a non-safety failure
   */
  fun prepareForUpload(uri: Uri, mimeType: String, chunked: Boolean = false): PreparedMedia? =
    prepareForUpload(uri, mimeType, chunked, checkedSnapshot = null)

  /**
   * Prepare an already-quarantined, inspected snapshot. The file must live directly
   * in the quarantine directory.
   */
  internal fun prepareQuarantinedForUpload(
    file: File,
    mimeType: String,
    chunked: Boolean,
  ): PreparedMedia? {
    // Canonical paths resolve symlinks and ".." segments, so only a regular file sitting directly
    // in the quarantine directory passes; files in nested subdirectories are rejected too.
    require(file.isFile &&
      file.canonicalFile.parentFile == File(context.cacheDir, "media_quarantine").canonicalFile)
    return prepareForUpload(Uri.fromFile(file), mimeType, chunked, checkedSnapshot = file)
  }

  /** Produces and atomically validates the private checked original before transcoding. */
  internal fun quarantineAndEncryptOriginal(
    uri: Uri,
    name: String,
    mime: String,
    chunked: Boolean,
    limit: Long,
    checkpoint: () -> Unit,
  ): Pair<File, PreparedMedia> {
    // Images are refused here because they take the decode and re-encode path in prepareForUpload
    // instead of being encrypted as they are.
    require(uri.scheme in setOf("content", "file") && !isImageMimeType(mime))
    val quarantineDir = File(context.cacheDir, "media_quarantine").apply { mkdirs() }
    val checked = File.createTempFile("check_", ".bin", quarantineDir)
    var encrypted: File? = null
    return try {
      encrypted = createSecureTempFile("enc_media_")
      val input = context.contentResolver.openInputStream(uri)
        ?: throw MediaSafetyException("the attachment cannot be read.")
      val outcome = input.use { source ->
        FileOutputStream(checked).use { fileOut ->
          val scanning = MediaFileSafety.scanningOutput(fileOut)
          // Every byte read here is counted against the limit and copied into the checked file, so
          // the checked copy and the ciphertext come from the same single pass over the source.
          val limited = object : FilterInputStream(source) {
            private var remaining = limit
            override fun read(): Int =
              ByteArray(1).let { if (read(it, 0, 1) == -1) -1 else it[0].toInt() and 0xff }
            override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
              // Runs before each read, so the caller can abort the copy by throwing from it; that
              // exception reaches the catch below and both files are deleted.
              checkpoint()
              val count = source.read(bytes, offset, length)
              if (count > 0) {
                // A read that would take the total past the limit throws; reaching the limit
                // exactly is allowed. With a limit of 100, reads of 60 and 40 pass and any further
                // byte fails.
                if (count.toLong() > remaining) {
                  throw MediaSafetyException("the attachment exceeds the safety size limit.")
                }
                remaining -= count
                scanning.write(bytes, offset, count)
              } else if (count == 0 && length > 0) {
                throw MediaSafetyException("the attachment could not be read.")
              }
              return count
            }
          }
          encryptMediaStream(limited, encrypted, chunked)
        }
      }
      // Length is recorded before inspection so that a change in size made during inspection can
      // be detected below.
      val probe = checked.length()
      MediaSafetyInspector(context)
        .inspectQuarantinedCopy(checked, mime, name)
      if (checked.length() == probe) {
        checked to PreparedMedia(
          ByteArray(0), outcome.keyHex, outcome.ivHex, outcome.sha256Hex,
          mime, probe, encrypted, if (chunked) 2 else 1,
        )
      } else {
        // The checked copy changed during inspection; encrypt its current contents.
        val reEncrypted = FileInputStream(checked).use { encryptMediaStream(it, encrypted, chunked) }
        checked to PreparedMedia(
          ByteArray(0), reEncrypted.keyHex, reEncrypted.ivHex, reEncrypted.sha256Hex,
          mime, checked.length(), encrypted, if (chunked) 2 else 1,
        )
      }
    } catch (e: Exception) {
      // On any failure both files are removed before rethrowing; on success the caller owns both
      // the checked file and the encrypted file.
      encrypted?.delete(); checked.delete(); throw e
    }
  }

  private fun prepareForUpload(
    uri: Uri,
    mimeType: String,
    chunked: Boolean,
    checkedSnapshot: File?,
  ): PreparedMedia? {
    var result: PreparedMedia? = null
    var dummyTempFile: File? = null
    var ownedCheckedFile: File? = null
    try {
      // A caller-supplied snapshot is already quarantined and inspected, so it is used directly
      // and this call does not delete it.
      val checkedUri = if (checkedSnapshot != null) uri else run {
        val checked = MediaSafetyInspector(context).quarantine(
          uri,
          mimeType,
          uri.lastPathSegment.orEmpty(),
          SecurePreferences(context).maxAttachmentBytes,
        )
        ownedCheckedFile = checked
        Uri.fromFile(checked)
      }
      if (isImageMimeType(mimeType)) {
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(checkedUri)?.use {
          BitmapFactory.decodeStream(it, null, boundsOptions)
        }
        // BitmapFactory leaves width and height at -1 when the bounds decode fails, which also
        // covers a stream that could not be opened.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
          throw IllegalArgumentException("Cannot decode image")
        }
        val decodeOptions = BitmapFactory.Options().apply {
          inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var sampleSize = 1
        // Doubles until the longer side is at most 2560. For 6000x4000 the longer side is 6000 at
        // 1, 3000 at 2 and 1500 at 4, so 4 is used.
        while (maxOf(boundsOptions.outWidth / sampleSize, boundsOptions.outHeight / sampleSize) > 2560) {
          sampleSize *= 2
        }
        decodeOptions.inSampleSize = sampleSize
        val decoded = context.contentResolver.openInputStream(checkedUri)?.use {
          BitmapFactory.decodeStream(it, null, decodeOptions)
        } ?: throw IllegalStateException("Cannot decode image")
        // An unreadable EXIF block is treated as normal orientation rather than failing the
        // upload.
        val orientation = runCatching {
          context.contentResolver.openInputStream(checkedUri)?.use {
            ExifInterface(it).getAttributeInt(
              ExifInterface.TAG_ORIENTATION,
              ExifInterface.ORIENTATION_NORMAL,
            )
          }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val orientationMatrix = Matrix()
        when (orientation) {
          ExifInterface.ORIENTATION_ROTATE_90 -> orientationMatrix.setRotate(90f)
          ExifInterface.ORIENTATION_ROTATE_180 -> orientationMatrix.setRotate(180f)
          ExifInterface.ORIENTATION_ROTATE_270 -> orientationMatrix.setRotate(270f)
          ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
            orientationMatrix.setScale(-1f, 1f)
          ExifInterface.ORIENTATION_FLIP_VERTICAL ->
            orientationMatrix.setScale(1f, -1f)
          // postScale mirrors after the rotation, so transpose is rotate 90 then flip
          // horizontally, and transverse is rotate 270 then flip.
          ExifInterface.ORIENTATION_TRANSPOSE -> {
            orientationMatrix.setRotate(90f)
            orientationMatrix.postScale(-1f, 1f)
          }
          ExifInterface.ORIENTATION_TRANSVERSE -> {
            orientationMatrix.setRotate(270f)
            orientationMatrix.postScale(-1f, 1f)
          }
        }
        // Orientation is applied to the pixels because the WebP written from the bitmap does not
        // carry the source EXIF orientation tag.
        val oriented = if (orientationMatrix.isIdentity) decoded else
          Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, orientationMatrix, true)
        val output = ByteArrayOutputStream()
        // WEBP_LOSSY exists only from API 30; older releases use the deprecated WEBP format.
        val format = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
          Bitmap.CompressFormat.WEBP_LOSSY
        } else {
          @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        }
        try {
          // A false return becomes an IllegalStateException, which the outer catch turns into a
          // null result. The finally recycles both bitmaps and skips the second recycle when no
          // rotated copy was made.
          check(oriented.compress(format, WEBP_QUALITY, output))
        } finally {
          if (oriented !== decoded) oriented.recycle()
          decoded.recycle()
        }
        val encrypted = encryptMedia(output.toByteArray())
        result =
          PreparedMedia(
          encryptedBytes = encrypted.encryptedBytes,
          keyHex = encrypted.keyHex,
          ivHex = encrypted.ivHex,
          sha256Hex = encrypted.sha256Hex,
          mimeType = "image/webp",
          originalSizeBytes = output.size().toLong(),
        )
      } else {
        val tmp = createSecureTempFile("enc_media_")
        dummyTempFile = tmp
        // encryptMediaStream closes this stream whether it finishes or fails.
        val input = context.contentResolver.openInputStream(checkedUri)
            ?: throw IllegalStateException("Cannot read attachment")
        val enc = encryptMediaStream(input, tmp, chunked)
        result =
          PreparedMedia(
          encryptedBytes = ByteArray(0),
          keyHex = enc.keyHex,
          ivHex = enc.ivHex,
          sha256Hex = enc.sha256Hex,
          mimeType = mimeType,
          originalSizeBytes = if (chunked) tmp.length() - 48L else tmp.length() - 16L,
          encryptedFile = tmp,
          encryptionVersion = if (chunked) 2 else 1,
        )
      }
    } catch (e: Exception) {
      // Set only on the non-image path, so the image path leaves nothing here to delete.
      dummyTempFile?.delete()
      // Safety failures propagate to the caller; any other failure is logged and the method
      // returns null.
      if (e is MediaSafetyException) throw e
      Log.e(TAG, "prepareForUpload failed for $mimeType", e)
    } finally {
      // Only a copy quarantined by this call is deleted, on success and failure alike.
      ownedCheckedFile?.delete()
    }
    return result
  }

  /**
   * Strips EXIF metadata from an image by clearing the listed tags with ExifInterface.
   * This removes GPS coordinates, device make/model, timestamps, and other identifying tags.
   */
  fun stripImageMetadata(imageBytes: ByteArray): ByteArray {
    // Any failure is rethrown as a safety exception, so bytes whose tags were not cleared are
    // never returned.
    var tempFile: File? = null
    return try {
      // Write to temp file for ExifInterface
      tempFile = createSecureTempFile("strip_")
      tempFile.writeBytes(imageBytes)

      val exif = ExifInterface(tempFile.absolutePath)

      // Tags to clear
      val stripped = listOf(
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_SOFTWARE,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_IMAGE_UNIQUE_ID,
        ExifInterface.TAG_CAMERA_OWNER_NAME,
        ExifInterface.TAG_BODY_SERIAL_NUMBER,
        ExifInterface.TAG_LENS_MAKE,
        ExifInterface.TAG_LENS_MODEL,
        ExifInterface.TAG_LENS_SERIAL_NUMBER,
        ExifInterface.TAG_USER_COMMENT,
        ExifInterface.TAG_ARTIST,
        ExifInterface.TAG_COPYRIGHT,
        ExifInterface.TAG_IMAGE_DESCRIPTION,
      )

      for (tag in stripped) {
        // A null value removes the tag; saveAttributes then rewrites the temp file in place.
        exif.setAttribute(tag, null)
      }
      exif.saveAttributes()

      val result = tempFile.readBytes()
      tempFile.delete()

      Log.d(TAG, "Stripped EXIF metadata: ${imageBytes.size} → ${result.size} bytes")
      result
    } catch (e: Exception) {
      tempFile?.delete()
      throw MediaSafetyException("the image metadata could not be safely removed.")
    }
  }

  /**
   * Transcodes an image by fully decoding and re-encoding to WebP format.
   * This drops trailing payloads, hidden data, and malformed headers.
   */
  fun transcodeImage(inputBytes: ByteArray): ByteArray {
    try {
      // 1. Verify image dimensions before full decode to prevent max dimension bombs.
      val probeOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, probeOpts)

      if (probeOpts.outWidth <= 0 || probeOpts.outHeight <= 0) {
        Log.w(TAG, "Invalid image dimensions: ${probeOpts.outWidth}x${probeOpts.outHeight}")
        throw MediaSafetyException("the image has invalid dimensions.")
      }
      // Oversized dimensions are only logged here; memory is bounded by the pixel budget and the
      // sample size below.
      if (probeOpts.outWidth > MAX_IMAGE_DIMENSION || probeOpts.outHeight > MAX_IMAGE_DIMENSION) {
        Log.w(TAG, "Image too large: ${probeOpts.outWidth}x${probeOpts.outHeight}, capping at $MAX_IMAGE_DIMENSION")
      }
      val pixelCount = probeOpts.outWidth.toLong() * probeOpts.outHeight.toLong()
      val sampleSize = if (pixelCount > MAX_DECODED_PIXELS) {
        // Compute sample size so the *downsampled* image stays within the pixel budget.
        var s = 1
        // Uses integer division. A 16384x16384 source is 268,435,456 pixels; at s = 2 it becomes
        // 8192x8192 = 67,108,864, which is within budget, so s is 2.
        while ((probeOpts.outWidth / s).toLong() * (probeOpts.outHeight / s) > MAX_DECODED_PIXELS) s *= 2
        s
      } else {
        1
      }

      // 2. Full decode with prescribed sample size to bound memory.
      val decodeOpts = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
      }
      val bitmap = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, decodeOpts)
        ?: throw MediaSafetyException("the image could not be decoded.")

      // 3. Re-encode to WebP — destroys all trailing payloads and invalid headers
      val output = ByteArrayOutputStream()
      val format =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
          Bitmap.CompressFormat.WEBP_LOSSY
        } else {
          @Suppress("DEPRECATION")
          Bitmap.CompressFormat.WEBP
        }
      bitmap.compress(format, WEBP_QUALITY, output)
      bitmap.recycle()

      val result = output.toByteArray()
      Log.d(TAG, "Transcoded image: ${inputBytes.size} → ${result.size} bytes (WebP)")
      return result
    } catch (e: Exception) {
      Log.e(TAG, "Image transcoding failed", e)
      // Every failure, including the safety exceptions thrown above, leaves as one generic safety
      // exception.
      throw MediaSafetyException("the image could not be safely re-encoded.")
    }
  }

  /**
   * Encrypt image bytes with a random AES-256-GCM key.
   * Key and IV are generated fresh per call — never reused.
   */
  fun encryptMedia(plainBytes: ByteArray): EncryptedMediaResult {
    val random = SecureRandom()

    // Generate random key and IV — fresh per file
    val keyBytes = ByteArray(AES_KEY_SIZE_BYTES).also { random.nextBytes(it) }
    val ivBytes = ByteArray(GCM_IV_SIZE_BYTES).also { random.nextBytes(it) }

    val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
    val secretKey = SecretKeySpec(keyBytes, "AES")
    val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, ivBytes)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

    // Output is the plaintext length plus the 16-byte tag, so 1000 plain bytes give 1016.
    val encrypted = cipher.doFinal(plainBytes) // includes GCM auth tag appended

    // The hash covers the ciphertext with its tag, so receivers can check it before attempting
    // decryption.
    val sha = sha256(encrypted)

    Log.d(TAG, "Encrypted media: ${plainBytes.size} → ${encrypted.size} bytes")

    return EncryptedMediaResult(
      encryptedBytes = encrypted,
      keyHex = bytesToHex(keyBytes),
      ivHex = bytesToHex(ivBytes),
      sha256Hex = sha,
    )
  }

  /**
   * Encrypt a stream's contents into [outputFile], hashing the ciphertext as it is written.
   * Key and IV are generated fresh per call.
   */
  fun encryptMediaStream(inputStream: java.io.InputStream, outputFile: File, chunked: Boolean = false): EncryptedMediaResult {
    val random = SecureRandom()
    val keyBytes = ByteArray(AES_KEY_SIZE_BYTES).also { random.nextBytes(it) }
    val ivBytes = ByteArray(GCM_IV_SIZE_BYTES).also { random.nextBytes(it) }

    val sha256Digest = MessageDigest.getInstance("SHA-256")

    // The caller's stream is consumed and closed here.
    inputStream.use { input ->
      java.security.DigestOutputStream(FileOutputStream(outputFile), sha256Digest).use { digestOut ->
        if (chunked) {
          // Chunked framing for large media.
          ChunkedMediaCipher.encrypt(input, digestOut, keyBytes, ivBytes)
        } else {
          val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
          cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(GCM_TAG_LENGTH_BITS, ivBytes))
          // Closing the cipher stream finishes the cipher and writes the GCM tag, so the tag
          // reaches the file and the digest only when this block ends.
          javax.crypto.CipherOutputStream(digestOut, cipher).use { cipherOut ->
            input.copyTo(cipherOut, bufferSize = 256 * 1024)
          }
        }
      }
    }

    // Read only after the streams are closed, so the digest includes the final tag bytes.
    val sha = bytesToHex(sha256Digest.digest())
    return EncryptedMediaResult(
      encryptedBytes = ByteArray(0), // not stored in bytes, streaming only
      keyHex = bytesToHex(keyBytes),
      ivHex = bytesToHex(ivBytes),
      sha256Hex = sha,
      encryptedFile = outputFile,
    )
  }

  /**
   * Decrypt media bytes after verifying SHA-256 integrity.
   * If the hash doesn't match, returns null — request will be dropped.
   */
  fun decryptMedia(
    encryptedBytes: ByteArray,
    keyHex: String,
    ivHex: String,
    expectedSha256: String,
  ): ByteArray? {
    return try {
      // 1. Verify SHA-256 integrity FIRST (before decrypting)
      val actualSha = sha256(encryptedBytes)
      // Comparison is case-sensitive. bytesToHex produces lowercase, so expectedSha256 must be
      // lowercase hex to match.
      if (actualSha != expectedSha256) {
        Log.e(TAG, "Media integrity failure! Expected $expectedSha256 but got $actualSha")
        return null
      }

      // 2. Decrypt with AES-256-GCM
      val keyBytes = hexToBytes(keyHex)
      // Malformed key or IV hex throws and ends in the catch below, which returns null just like a
      // failed tag check.
      val ivBytes = hexToBytes(ivHex)

      val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
      val secretKey = SecretKeySpec(keyBytes, "AES")
      val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, ivBytes)
      cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

      val decrypted = cipher.doFinal(encryptedBytes) // Verifies GCM auth tag

      // 3. Probe image dimensions; the outcome is only logged
      validateGenericImage(decrypted)
      decrypted
    } catch (e: Exception) {
      Log.e(TAG, "Media decryption failed", e)
      null
    }
  }

  /**
   * Decrypt a media stream in real-time as it downloads.
   * Writes bytes sequentially to the output file, verifying SHA-256.
   * If SHA-256 fails, deletes partial file and returns false.
   */
  fun decryptMediaStream(
    inputStream: java.io.InputStream,
    outputFile: File,
    keyHex: String,
    ivHex: String,
    expectedSha256Hex: String,
    scanDownload: Boolean = false
  ): Boolean {
    return try {
      val keyBytes = hexToBytes(keyHex)
      val ivBytes = hexToBytes(ivHex)

      val sha256Digest = MessageDigest.getInstance("SHA-256")

      // The hash is taken over the received bytes as the decryptor reads them, not over the
      // decrypted output.
      inputStream.use { rawIn ->
        java.security.DigestInputStream(rawIn, sha256Digest).use { dIn ->
          FileOutputStream(outputFile).use { fileOut ->
            val out = if (scanDownload) MediaFileSafety.scanningOutput(fileOut) else fileOut
            ChunkedMediaCipher.decrypt(dIn, out, keyBytes, ivBytes)
          }
        }
      }

      val actualSha = bytesToHex(sha256Digest.digest())
      if (!actualSha.equals(expectedSha256Hex, ignoreCase = true)) {
        Log.e(TAG, "Media integrity failure! Expected $expectedSha256Hex but got $actualSha")
        // Plaintext is already on disk when the hash is checked, so the file is deleted on a
        // mismatch and on any exception below.
        outputFile.delete()
        return false
      }

      true
    } catch (e: Exception) {
      Log.e(TAG, "Media stream decryption failed", e)
      outputFile.delete()
      false
    }
  }

  /**
   * Verify SHA-256 integrity and decrypt in one operation.
   *
   * Steps:
   * 1. Calculate SHA-256 of encrypted bytes
   * 2. Compare with expected hash
   * 3. If match → decrypt and return plaintext
   * 4. If mismatch → log tampering attempt, drop immediately
   *
   * Encrypted bytes are only handled in memory here.
   */
  fun verifyAndDecrypt(
    encryptedBytes: ByteArray,
    keyHex: String,
    ivHex: String,
    expectedSha256Hex: String,
  ): ByteArray? {
    return try {
      // 1. Verify SHA-256 integrity FIRST (before decrypting)
      val actualSha = sha256(encryptedBytes)
      // Unlike decryptMedia, this comparison ignores case.
      if (!actualSha.equals(expectedSha256Hex, ignoreCase = true)) {
        Log.e(TAG, "SHA-256 MISMATCH! Expected=$expectedSha256Hex Actual=$actualSha")
        Log.e(TAG, "File has been tampered with during transit — dropping immediately")
        return null
      }

      // 2. Decrypt with AES-256-GCM (verifies auth tag automatically)
      val keyBytes = hexToBytes(keyHex)
      val ivBytes = hexToBytes(ivHex)

      val cipher = Cipher.getInstance(AES_GCM_ALGORITHM)
      val secretKey = SecretKeySpec(keyBytes, "AES")
      val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, ivBytes)
      cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

      val decrypted = cipher.doFinal(encryptedBytes) // Verifies GCM auth tag

      Log.d(TAG, "Decrypted media: ${encryptedBytes.size} → ${decrypted.size} bytes")
      decrypted
    } catch (e: Exception) {
      Log.e(TAG, "Media decryption failed", e)
      null
    }
  }

  /**
   * Validate decrypted media for structural integrity.
   *
   * Detects:
   * - Invalid file headers/signatures
   * - Corrupted chunks or suspicious trailing data
   * - Truncated files (incomplete payloads)
   * - Invalid image dimensions (max dimension bomb)
   *
   * Returns true if the structure is valid; non-image types are accepted.
   */
  fun validateMediaStructure(
    decryptedBytes: ByteArray,
    mimeType: String,
  ): Boolean {
    // Empty input fails for every type, including non-image types that are otherwise accepted.
    if (decryptedBytes.isEmpty()) return false
    return try {
      when {
        // JPEG validation
        mimeType.startsWith("image/jpeg") || mimeType.startsWith("image/jpg") -> {
          validateJpeg(decryptedBytes)
        }
        // PNG validation
        mimeType.startsWith("image/png") -> {
          validatePng(decryptedBytes)
        }
        // WebP validation
        mimeType.startsWith("image/webp") -> {
          validateWebp(decryptedBytes)
        }
        // GIF validation
        mimeType.startsWith("image/gif") -> {
          validateGif(decryptedBytes)
        }
        // Other images or files
        mimeType.startsWith("image/") -> {
          validateGenericImage(decryptedBytes)
        }
        else -> true // Allow non-image files
      }
    } catch (e: Exception) {
      // Any exception from a validator counts as invalid.
      Log.e(TAG, "Media structure validation failed", e)
      false
    }
  }

  /**
   * Store decrypted media in cache (not in bitmap cache).
   * Returns the stored file.
   */
  fun secureStore(bytes: ByteArray): File {
    val cacheDir = File(context.cacheDir, "secure_media")
    cacheDir.mkdirs()
    // A random UUID name avoids collisions. The file is not deleted here and belongs to the
    // caller.
    val file = File(cacheDir, "media_blob_${java.util.UUID.randomUUID()}")
    file.writeBytes(bytes)
    Log.d(TAG, "Securely stored ${bytes.size} bytes at ${file.absolutePath}")
    return file
  }

  // ── Private Format Validation Helpers ──

  /**
   * Validate JPEG file structure.
   * JPEG files must start with magic bytes and may end with EOI marker.
   */
  private fun validateJpeg(bytes: ByteArray): Boolean {
    if (bytes.size < 3) return false

    // Check JPEG magic bytes (0xFF 0xD8 0xFF)
    if (!startsWith(bytes, JPEG_MAGIC)) {
      Log.w(TAG, "JPEG: Invalid file signature")
      return false
    }

    // Check for suspicious trailing data (anything after EOI marker)
    // JPEG EOI marker is 0xFF 0xD9
    val eoiIndex = findLastPattern(bytes, byteArrayOf(0xFF.toByte(), 0xD9.toByte()))
    // Only bytes after the last FF D9 pair count as trailing, and with no such pair the check is
    // skipped. A 5000-byte file whose last EOI is at offset 3000 has 1998 trailing bytes and is
    // rejected.
    if (eoiIndex >= 0 && eoiIndex < bytes.size - 2) {
      val trailingBytes = bytes.size - eoiIndex - 2
      Log.w(TAG, "JPEG: $trailingBytes bytes of trailing data after EOI marker")
      // Allow small amounts of padding (up to 1KB), but reject larger amounts
      if (trailingBytes > 1024) {
        Log.e(TAG, "JPEG: Suspicious trailing data (>1KB), potential payload")
        return false
      }
    }

    // Try to decode dimensions to ensure structure is valid
    return validateImageDimensions(bytes)
  }

  /**
   * Validate PNG file structure.
   * PNG files must start with magic bytes and have valid chunk structure.
   */
  private fun validatePng(bytes: ByteArray): Boolean {
    if (bytes.size < 8) return false

    // Check PNG magic bytes
    if (!startsWith(bytes, PNG_MAGIC)) {
      Log.w(TAG, "PNG: Invalid file signature")
      return false
    }

    // Validate chunk structure by scanning through chunks
    var offset = 8
    var hasIhdr = false

    // Stops once fewer than 12 bytes remain, so a truncated final chunk ends the scan without an
    // error.
    while (offset + 12 <= bytes.size) {
      // Reads a big-endian 32-bit length; a value of 2^31 or more comes out negative and is
      // rejected below.
      val chunkLen = (
        (bytes[offset].toInt() and 0xFF) shl 24 or
          ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
          ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
          (bytes[offset + 3].toInt() and 0xFF)
        )

      if (chunkLen < 0 || chunkLen > bytes.size) {
        Log.w(TAG, "PNG: Invalid chunk length: $chunkLen")
        return false
      }

      val chunkType = String(bytes, offset + 4, 4)
      if (chunkType == "IHDR") hasIhdr = true
      if (chunkType == "IEND") {
        // Check for trailing data after IEND
        if (offset + 12 < bytes.size) {
          val trailing = bytes.size - (offset + 12)
          if (trailing > 0) {
            Log.w(TAG, "PNG: $trailing bytes trailing after IEND")
            if (trailing > 1024) return false
          }
        }
        break
      }

      // Each chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC. An IHDR chunk of
      // length 13 therefore advances the offset by 25.
      offset += 12 + chunkLen
    }

    if (!hasIhdr) {
      Log.w(TAG, "PNG: Missing IHDR chunk")
      return false
    }

    return validateImageDimensions(bytes)
  }

  /**
   * Validate WebP file structure.
   */
  private fun validateWebp(bytes: ByteArray): Boolean {
    if (bytes.size < 12) return false

    // Check RIFF header
    if (!startsWith(bytes, WEBP_RIFF)) {
      Log.w(TAG, "WebP: Missing RIFF header")
      return false
    }

    // Check WEBP identifier at offset 8
    if (!(bytes[8] == WEBP_WEBP[0] &&
        bytes[9] == WEBP_WEBP[1] &&
        bytes[10] == WEBP_WEBP[2] &&
        bytes[11] == WEBP_WEBP[3])
    ) {
      Log.w(TAG, "WebP: Missing WEBP identifier")
      return false
    }

    return validateImageDimensions(bytes)
  }

  /**
   * Validate GIF file structure.
   */
  private fun validateGif(bytes: ByteArray): Boolean {
    if (bytes.size < 6) return false

    // Check GIF magic bytes (GIF87a or GIF89a)
    if (!startsWith(bytes, GIF_MAGIC)) {
      Log.w(TAG, "GIF: Invalid file signature")
      return false
    }

    return validateImageDimensions(bytes)
  }

  /**
   * Validate generic image using Android BitmapFactory.
   */
  private fun validateGenericImage(bytes: ByteArray): Boolean {
    return validateImageDimensions(bytes)
  }

  /**
   * Decode only image dimensions to validate without loading full bitmap.
   * Prevents max dimension bomb attacks.
   */
  private fun validateImageDimensions(bytes: ByteArray): Boolean {
    val options = BitmapFactory.Options().apply {
      inJustDecodeBounds = true
    }

    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

    // A failed bounds decode leaves -1 here, so undecodable data fails the first check.
    val width = options.outWidth
    val height = options.outHeight

    // Check for invalid dimensions
    if (width <= 0 || height <= 0) {
      Log.w(TAG, "Image has invalid dimensions: ${width}x$height")
      return false
    }

    // Check for oversized dimensions (max dimension bomb)
    if (width > MAX_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION) {
      Log.e(TAG, "Image exceeds dimension limit: ${width}x$height > $MAX_IMAGE_DIMENSION")
      return false
    }

    // Check for excessive total pixels (again, max dimension bomb)
    val pixelCount = width.toLong() * height.toLong()
    if (pixelCount > MAX_DECODED_PIXELS) {
      Log.e(TAG, "Image pixel count exceeds limit: $pixelCount > $MAX_DECODED_PIXELS")
      return false
    }

    return true
  }

  // ── Private Helpers ──

  private fun readUriBytes(uri: Uri): ByteArray? {
    return try {
      if (uri.scheme == ContentResolver.SCHEME_FILE && uri.path != null) {
        File(uri.path!!).takeIf { it.exists() }?.let { return it.readBytes() }
      }
      context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: uri.path?.let { File(it).takeIf { f -> f.exists() }?.readBytes() }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to read URI: $uri", e)
      try {
        uri.path?.let { File(it).takeIf { f -> f.exists() }?.readBytes() }
      } catch (_: Exception) { null }
    }
  }

  private fun isImageMimeType(mimeType: String): Boolean =
    mimeType.startsWith("image/")

  /**
   * Lowercase hex of the digest, always 64 characters.
   */
  private fun sha256(data: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(data)
    return bytesToHex(digest)
  }

  private fun createSecureTempFile(prefix: String): File {
    val dir = File(context.cacheDir, "media_processing")
    dir.mkdirs()
    // createTempFile picks a unique name, so concurrent calls in the same directory don't collide.
    return File.createTempFile(prefix, null, dir)
  }

  private fun startsWith(source: ByteArray, prefix: ByteArray): Boolean {
    if (source.size < prefix.size) return false
    for (i in prefix.indices) {
      if (source[i] != prefix[i]) return false
    }
    return true
  }

  private fun findLastPattern(data: ByteArray, pattern: ByteArray): Int {
    // When data is shorter than the pattern the range is empty and -1 is returned.
    for (i in data.size - pattern.size downTo 0) {
      var found = true
      for (j in pattern.indices) {
        if (data[i + j] != pattern[j]) {
          found = false
          break
        }
      }
      if (found) return i
    }
    return -1
  }

  /**
   * Writes two lowercase digits per byte. A negative Byte is formatted as its unsigned value, so
   * -1 becomes "ff".
   */
  private fun bytesToHex(bytes: ByteArray): String =
    bytes.joinToString("") { "%02x".format(it) }

  private fun hexToBytes(hex: String): ByteArray {
    // An odd length throws IllegalStateException. Digits of either case parse, so "0aFF" gives
    // 0x0a, 0xff.
    check(hex.length % 2 == 0) { "Hex string must have even length" }
    return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
  }
}
