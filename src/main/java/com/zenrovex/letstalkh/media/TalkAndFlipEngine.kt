package com.zenrovex.letstalkh.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.google.gson.JsonParser
import com.zenrovex.letstalkh.BuildConfig
import com.zenrovex.letstalkh.media.audio.AudioClassification
import com.zenrovex.letstalkh.media.audio.AudioCodecSupport
import com.zenrovex.letstalkh.media.audio.AudioTranscodeException
import com.zenrovex.letstalkh.media.audio.AudioTranscodePipeline
import com.zenrovex.letstalkh.security.SecurePreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Talk & Flip, the Elite conversion between voice notes and text. Text becomes voice on the
 * phone, through the system text-to-speech engine. A voice note becomes text on the server: the
 * decrypted note is sent over HTTPS to the backend, which transcribes it in memory.
 */
@Singleton
class TalkAndFlipEngine @Inject constructor(
    @ApplicationContext private val context: Context,
    private val securePreferences: SecurePreferences,
    private val httpClient: OkHttpClient
) {
    /**
     * Speaks [text] into a WAV file kept with the other generated voices of the chat [packId] and
     * returns its file URI, or null when Talk & Flip is unavailable, the text is blank or the
     * speech engine fails or takes longer than a minute.
     */
    suspend fun synthesizeTextToVoiceFile(text: String, packId: String): String? {
        if (text.isBlank() || !securePreferences.canUseTalkAndFlip()) return null
        // Chat ids keep letters, digits, '-' and '_'; anything else cannot leave the folder.
        val pack = File(context.noBackupFilesDir, "talk_and_flip/" + packId.replace(Regex("[^A-Za-z0-9_-]"), "_"))
        val target = File(pack.apply { mkdirs() }, "${UUID.randomUUID()}.wav")
        val spoken = withTimeoutOrNull(SYNTHESIS_TIMEOUT_MS) {
            speak(text.take(TextToSpeech.getMaxSpeechInputLength()), target)
        } == true
        if (spoken && target.length() > 0L) return Uri.fromFile(target).toString()
        target.delete()
        return null
    }

    /**
     * Sends the decrypted voice note at [audio] to the server and returns its transcript. AAC and
     * AMR audio is sent as it is; MP3, Opus and Vorbis are re-encoded to AAC first. Throws
     * [VoiceTranscriptionException] when the note cannot be transcribed, and IOException when the
     * server cannot be reached.
     */
    suspend fun transcribeVoiceNote(audio: Uri): String = withContext(Dispatchers.IO) {
        if (!securePreferences.canUseTalkAndFlip()) {
            throw VoiceTranscriptionException("Voice to text is part of LetsTalkh Elite.")
        }
        val upload = File.createTempFile("transcription_", ".m4a", context.cacheDir)
        try {
            packageVoiceNote(audio, upload)
            val request = Request.Builder()
                .url(BuildConfig.API_BASE_URL.toHttpUrl().resolve(TRANSCRIPTION_PATH)!!)
                .post(
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("audio", "voice.m4a", upload.asRequestBody("audio/mp4".toMediaType()))
                        .build()
                )
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw VoiceTranscriptionException(
                        when (response.code) {
                            403 -> "Voice to text is not available for this account."
                            413 -> "This voice note is too long to transcribe."
                            429 -> "Too many voice notes were sent for transcription. Try again later."
                            else -> "The voice note could not be transcribed (HTTP ${response.code})."
                        }
                    )
                }
                // The server answers {"text": "..."}; a blank transcript means no speech was found.
                runCatching {
                    JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject.get("text").asString.trim()
                }.getOrNull()?.takeIf { it.isNotEmpty() }
                    ?: throw VoiceTranscriptionException("No speech was recognised in this voice note.")
            }
        } finally {
            upload.delete()
        }
    }

    /** Writes the first audio track of [source] into [target] as an MPEG-4 file. */
    private fun packageVoiceNote(source: Uri, target: File) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, source, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw VoiceTranscriptionException("This voice note has no audio.")
            val format = extractor.getTrackFormat(track)
            val classification = AudioCodecSupport.classifyAudio(format)
            if (classification == AudioClassification.UNSUPPORTED) {
                throw VoiceTranscriptionException("This voice note's audio format cannot be transcribed.")
            }
            extractor.selectTrack(track)
            val muxer = MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                if (classification == AudioClassification.PASSTHROUGH) {
                    copySamples(extractor, muxer, muxer.addTrack(format).also { muxer.start() }, format)
                } else {
                    AudioTranscodePipeline.runPipeline(extractor, muxer, format) { encoded ->
                        muxer.addTrack(encoded).also { muxer.start() }
                    }
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
        } catch (_: AudioTranscodeException) {
            throw VoiceTranscriptionException("This voice note could not be prepared for transcription.")
        } finally {
            extractor.release()
        }
    }

    /** Copies the selected track's samples bit for bit into muxer track [track]. */
    private fun copySamples(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, format: MediaFormat) {
        val buffer = ByteBuffer.allocate(
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            else 1024 * 1024
        )
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            info.set(0, size, extractor.sampleTime, flags)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }

    /** Synthesizes [text] into [target]; true once the engine reports the utterance done. */
    private suspend fun speak(text: String, target: File): Boolean = withContext(Dispatchers.Main) {
        val ready = CompletableDeferred<Int>()
        val speech = TextToSpeech(context) { status -> ready.complete(status) }
        try {
            if (ready.await() != TextToSpeech.SUCCESS) return@withContext false
            val utterance = UUID.randomUUID().toString()
            val done = CompletableDeferred<Boolean>()
            speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}

                override fun onDone(utteranceId: String) {
                    if (utteranceId == utterance) done.complete(true)
                }

                @Suppress("OVERRIDE_DEPRECATION")
                override fun onError(utteranceId: String) {
                    if (utteranceId == utterance) done.complete(false)
                }

                override fun onError(utteranceId: String, errorCode: Int) {
                    if (utteranceId == utterance) done.complete(false)
                }
            })
            speech.synthesizeToFile(text, Bundle(), target, utterance) == TextToSpeech.SUCCESS && done.await()
        } finally {
            speech.shutdown()
        }
    }

    private companion object {
        const val TRANSCRIPTION_PATH = "api/v1/voice/transcriptions"
        const val SYNTHESIS_TIMEOUT_MS = 60_000L
    }
}
