/*
 * Runs uploadMediaDraft end to end over the app's media OkHttp client and Retrofit API, with an
 * interceptor playing the server. The interceptor checks the bearer token, appends each PATCH body
 * to received and reports the byte count so far as Upload-Offset. A POST finishes the upload: it
 * gets 422 unless X-Content-SHA256 matches the hex SHA-256 of everything received, and otherwise
 * it gets a JSON receipt with a relative URL. Finally the test decrypts the received bytes with
 * the key, IV and hash from the returned draft, proving the server holds exactly the encrypted
 * document.
 */
package com.zenrovex.letstalkh.media

import com.zenrovex.letstalkh.BuildConfig
import android.net.Uri
import com.zenrovex.letstalkh.data.MediaDraftItem
import com.zenrovex.letstalkh.data.MediaSendDraft
import com.zenrovex.letstalkh.data.MediaSendProgress
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.MediaSecurityPipeline
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Sending a file in a chat: it is quarantined, encrypted into a durable copy and sent to the server in resumable
 * blocks; the saved draft carries the backend URL and the key a recipient needs.
 */
@RunWith(RobolectricTestRunner::class)
class MediaUploadTest {
    @Test
    fun attachmentIsEncryptedAndUploadedResumably() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The token is stored first so that AuthInterceptor can add the Authorization header the
        // server checks.
        val preferences = SecurePreferences(context).apply { jwtToken = "session-token" }
        val document = "%PDF-1.4\nminutes of the meeting\n%%EOF\n".toByteArray()
        val source = File(context.filesDir, "minutes.pdf").apply { writeBytes(document) }
        val received = ByteArrayOutputStream()
        // The server side of the resumable protocol: PUT opens at offset 0, PATCH appends, POST finishes.
        val server = Interceptor { chain ->
            val request = chain.request()
            assertEquals("Bearer session-token", request.header("Authorization"))
            // Only PATCH bodies are kept; each body is written into an okio Buffer to get its
            // bytes.
            request.body?.takeIf { request.method == "PATCH" }?.let { received.write(Buffer().also(it::writeTo).readByteArray()) }
            // The digest covers only the bytes received so far, so a POST matches only after every
            // block has arrived, in order.
            val sha = MessageDigest.getInstance("SHA-256").digest(received.toByteArray()).joinToString("") { "%02x".format(it) }
            // The receipt's url is relative; the test later expects it resolved against
            // API_BASE_URL.
            val receipt = """{"asset_id":"a1","url":"/api/v1/media/0b7e2c0a-6a44-4f7e-9d55-2f1c3a9e8b10","file_name":"minutes.pdf",
                "mime_type":"application/pdf","size_bytes":${received.size()},"delete_token":"d1"}"""
            Response.Builder().request(request).protocol(Protocol.HTTP_1_1).message("")
                .code(if (request.method == "POST" && request.header("X-Content-SHA256") != sha) 422 else 200)
                .header("Upload-Offset", received.size().toString())
                .body((if (request.method == "POST") receipt else "").toResponseBody("application/json".toMediaType()))
                .build()
        }
        // The server interceptor is appended after those the client already has, so it sees the
        // request they produce and answers without any network access.
        val client = NetworkModule.provideMediaOkHttpClient(AuthInterceptor(preferences)).newBuilder().addInterceptor(server).build()
        val engine = MediaUploadEngine(context, NetworkModule.provideMediaLetsTalkhApi(NetworkModule.provideMediaRetrofit(client)))
        // The draft has empty text and a single file item whose size is the plaintext length.
        val draft = MediaSendDraft("", listOf(MediaDraftItem(Uri.fromFile(source).toString(), "minutes.pdf", "application/pdf", document.size.toLong(), "file")))
        val saved = mutableListOf<MediaSendDraft>()
        val progress = mutableListOf<MediaSendProgress>()

        // Progress updates and every saved copy of the draft are collected by the two lambdas; the
        // other arguments are passed as they stand.
        val sent = uploadMediaDraft(this, draft, engine, { progress += it }, false, false, "user-1", null) { saved += it }

        val metadata = sent.items.single().metadata!!
        // The last saved draft equals the returned one, so the finished state is persisted.
        assertEquals(sent, saved.last())
        // The relative url from the receipt comes back prefixed with the backend base URL.
        assertEquals("${BuildConfig.API_BASE_URL}api/v1/media/0b7e2c0a-6a44-4f7e-9d55-2f1c3a9e8b10", metadata.url)
        assertEquals("d1", metadata.deletionToken)
        assertArrayEquals(document, MediaSecurityPipeline(context).decryptMedia(
            received.toByteArray(), metadata.encryptionKeyHex!!, metadata.encryptionIvHex!!, metadata.sha256Hex!!
        ))
        assertTrue(File(sent.items.single().encryptedPath!!).isFile) // kept for a resumed retry
        // The final progress report is exactly 1.
        assertEquals(1f, progress.last().fraction)
        // The quarantine folder in the cache is empty or gone once the upload ends.
        assertTrue(File(context.cacheDir, "media_quarantine").list().isNullOrEmpty())
    }
}
