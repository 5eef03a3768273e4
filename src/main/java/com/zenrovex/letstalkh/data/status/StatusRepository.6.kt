package com.zenrovex.letstalkh.data.status

import android.content.Context
import android.net.Uri
import android.util.Log
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.security.MediaSecurityPipeline
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class StatusRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val chatApi: LetsTalkhApi,
    private val mediaApi: LetsTalkhApi,
    private val securePreferences: SecurePreferences
) {
    /**
     * mkdirs runs on every access, so the directory is recreated if the cache was cleared.
     */
    private val statusMediaCacheDir: File
        get() = File(context.cacheDir, "status_media").apply { mkdirs() }

    val statuses = MutableStateFlow<List<StatusGroup>>(emptyList())
    val myStatuses = MutableStateFlow<List<Status>>(emptyList())
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private var currentRefreshJob: Deferred<Unit>? = null
    private val refreshMutex = kotlinx.coroutines.sync.Mutex()

    @Synchronized
    private fun generateTempKeys(): Triple<String, String, String> {
        // A 32-byte key and 16-byte IV become 64 and 32 hex characters.
        val keyBytes = ByteArray(32).apply { SecureRandom().nextBytes(this) }
        val ivBytes = ByteArray(16).apply { SecureRandom().nextBytes(this) }
        return Triple(keyBytes.toHexString(), ivBytes.toHexString(), "")
    }

    private suspend fun uploadStatusFileToServer(localPathOrUri: String, mimeType: String): StatusAttachment? = withContext(Dispatchers.IO) {
        // Created before the try so the finally block can always delete it; it receives the
        // encrypted bytes that are uploaded.
        val tempFile = File.createTempFile("status_upload_", ".bin", context.cacheDir)
        try {
            val localFile = when {
                localPathOrUri.startsWith("/") -> File(localPathOrUri)
                // A URI without a path becomes File(""), which fails the existence check below.
                localPathOrUri.startsWith("file://") -> File(Uri.parse(localPathOrUri).path ?: "")
                localPathOrUri.startsWith("content://") -> {
                    // The MIME type is matched by substring, and anything that is neither video
                    // nor gif is cached as jpg.
                    val ext = when {
                        mimeType.contains("video") -> "mp4"
                        mimeType.contains("gif") -> "gif"
                        else -> "jpg"
                    }
                    val cachePath = saveMediaToCache(Uri.parse(localPathOrUri), ext)
                    File(cachePath)
                }
                else -> null
            }

            // An unknown scheme, a missing file or a zero-length file gives null and nothing is
            // uploaded.
            if (localFile == null || !localFile.exists() || localFile.length() == 0L) {
                Log.w("StatusRepo", "File for status upload does not exist or empty: $localPathOrUri")
                return@withContext null
            }

            val userId = securePreferences.getUserId() ?: ""
            // The PIN is used only when the user id is missing or blank.
            val ownerPin = userId.ifBlank { securePreferences.getPin() ?: "" }
            val pipeline = MediaSecurityPipeline(context)
            
            val encryptionResult = pipeline.encryptMediaStream(localFile.inputStream(), tempFile, true)

            val requestFile = tempFile.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            val filePart = MultipartBody.Part.createFormData("file", "status.bin", requestFile)
            val pinBody = ownerPin.toRequestBody("text/plain".toMediaTypeOrNull())

            val response = mediaApi.uploadMedia(
                file = filePart,
                ownerPin = pinBody,
                mediaType = "status"
            )

            val body = response.body()
            if (response.isSuccessful && body != null) {
                return@withContext StatusAttachment(
                    mediaUrl = remoteStatusMediaUrl(body.url) ?: error("Required value was null."),
                    key = encryptionResult.keyHex,
                    iv = encryptionResult.ivHex,
                    sha256 = encryptionResult.sha256Hex
                )
            } else {
                Log.e("StatusRepo", "Failed to upload status file: code=${response.code()}")
                return@withContext null
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so coroutine cancellation propagates instead of
            // being turned into a null result.
            throw e
        } catch (e: Exception) {
            Log.e("StatusRepo", "Exception uploading status file", e)
            return@withContext null
        } finally {
            // Runs on every exit, including the early null return and cancellation, so the
            // encrypted temp file never outlives the call.
            tempFile.delete()
        }
    }
}
