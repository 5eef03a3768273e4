/*
 * Builds TalkAndFlipEngine over the app's main client, with an interceptor that records each
 * request together with its body and answers with a fixed status and JSON body. Transcription
 * reads the AAC track of a voice note through Robolectric's media extractor, posts it and trims
 * the returned text; a 413 status becomes a VoiceTranscriptionException carrying a readable
 * message. Speech synthesis is completed by driving the Robolectric TextToSpeech shadow from the
 * looper's idle hook and writes into a per-chat folder; once the Elite flag is off it returns null
 * instead.
 */
package com.zenrovex.letstalkh.media

import com.zenrovex.letstalkh.BuildConfig
import android.media.MediaFormat
import android.net.Uri
import android.speech.tts.TextToSpeech
import com.zenrovex.letstalkh.awaitOnMainLooper
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.File
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** Talk & Flip for an Elite user: a voice note is transcribed by the server, a text is spoken into a voice file. */
@RunWith(RobolectricTestRunner::class)
class TalkAndFlipTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The Elite flag and the token are set before any engine exists; the token is what the
     * Authorization check below expects.
     */
    private val preferences = SecurePreferences(context).apply { setElite(true); jwtToken = "session-token" }
    /**
     * Shared by every engine one test builds; each entry holds the request and a copy of its body,
     * read through a Buffer so the uploaded bytes can be compared later.
     */
    private val requests = mutableListOf<Pair<Request, ByteArray>>()

    /** The app's main client, with the backend answering [code] and [body] behind it. */
    private fun engine(code: Int, body: String) = TalkAndFlipEngine(
        context, preferences,
        NetworkModule.provideOkHttpClient(AuthInterceptor(preferences)).newBuilder().addInterceptor(Interceptor { chain ->
            requests += chain.request() to Buffer().also { chain.request().body?.writeTo(it) }.readByteArray()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }).build()
    )

    @Test
    fun voiceNoteIsTranscribedByTheServer() {
        // 600 bytes repeating the values 0 to 96, easy to find again inside the upload.
        val aac = ByteArray(600) { (it % 97).toByte() }
        val note = Uri.fromFile(File(context.cacheDir, "voice_note.m4a").apply { writeBytes(aac) })
        // Registers the bytes as one AAC track, 44.1 kHz mono, for the data source of this file
        // Uri, which is what the engine opens.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(context, note, null), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1), aac
        )
        // The server's text has spaces at both ends; the engine returns it trimmed.
        assertEquals("See you at eight", awaitOnMainLooper { engine(200, """{"text":" See you at eight "}""").transcribeVoiceNote(note) })
        val (sent, upload) = requests.single()
        assertEquals("${BuildConfig.API_BASE_URL}api/v1/voice/transcriptions", sent.url.toString())
        assertEquals("Bearer session-token", sent.header("Authorization"))
        // The audio bytes appear unchanged somewhere in the request body, which may wrap them in
        // other content.
        assertTrue(String(upload, Charsets.ISO_8859_1).contains(String(aac, Charsets.ISO_8859_1))) // the AAC audio, as it was

        val refused = assertThrows(VoiceTranscriptionException::class.java) {
            // A 413 answer becomes a VoiceTranscriptionException with the message checked below.
            awaitOnMainLooper { engine(413, "{}").transcribeVoiceNote(note) }
        }
        assertEquals("This voice note is too long to transcribe.", refused.message)
    }

    @Test
    fun textIsSpokenIntoTheChatsVoiceFiles() {
        // The backend answers 500, and synthesis still returns a file.
        val engine = engine(500, "")
        // On each idle pass, onIdle looks for the latest TextToSpeech instance and, while nothing
        // has been synthesised to file yet, sets a successful synthesis result and then fires
        // initialisation. The null check stops it from firing again once the engine has called
        // synthesizeToFile.
        val uri = awaitOnMainLooper(onIdle = {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { speech ->
                shadowOf(speech).takeIf { it.lastSynthesizeToFile == null }?.apply {
                    simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
                    onInitListener.onInit(TextToSpeech.SUCCESS)
                }
            }
        }) { engine.synthesizeTextToVoiceFile("Running ten minutes late", "group_42") }
        // The engine returns a file Uri as a string.
        val file = File(Uri.parse(uri).path!!)
        // Voice files land in noBackupFilesDir/talk_and_flip/<chat id>, here group_42.
        assertEquals(File(context.noBackupFilesDir, "talk_and_flip/group_42"), file.parentFile)
        assertEquals("Running ten minutes late\n", file.readText()) // what the speech engine stand-in writes

        preferences.setElite(false)
        // With Elite turned off, the same engine returns null for the same request.
        assertNull(awaitOnMainLooper { engine.synthesizeTextToVoiceFile("Running ten minutes late", "group_42") })
    }
}
