/*
 * Decodes the first audio track of a URI with MediaExtractor and MediaCodec, feeds each decoded
 * PCM buffer into a WaveformEnvelope, and caches the resulting VoiceWaveform per URI. load
 * switches to the IO dispatcher and checks the cache. It then takes the single-permit semaphore
 * and checks the cache again before decoding. decode reports the duration through onDuration
 * before the codec loop starts, so a caller gets the length even if decoding later fails.
 */
package com.zenrovex.letstalkh.media.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.util.LruCache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** 出力が進まないまま decode を打ち切るまでの時間 */
private const val DECODE_TIMEOUT_MS = 2_000L

object VoiceWaveformLoader {
    /**
     * A single permit, so concurrent loads of uncached URIs wait here and only one decoder runs at
     * a time.
     */
    private val decoderPermit = Semaphore(1)

    /** key = uri */
    private val previews = LruCache<Uri, VoiceWaveform>(64)

    /**
     * decoder 占有は 1 つに直列化する
     * 共有 cache は許可取得の前後で確認する
     *
     * [onDuration] には解析した長さ（ms）を渡す
     * キャンセル以外の例外で decode に失敗した場合は null を返す
     */
    suspend fun load(
        context: Context,
        uri: Uri,
        onDuration: (Long) -> Unit = {},
    ): VoiceWaveform? = withContext(Dispatchers.IO) {
        // Fast path taken without the permit; onDuration still fires with the cached length.
        previews[uri]?.also { onDuration(it.durationMs); return@withContext it }
        decoderPermit.withPermit {
            // Catches a waveform stored by the caller that held the permit while this one waited,
            // so the same URI is not decoded twice.
            previews[uri]?.also { onDuration(it.durationMs); return@withContext it }
            try {
                decode(context, uri, onDuration)?.also { previews.put(uri, it) }
            } catch (e: CancellationException) {
                // Rethrown so cancellation, including from ensureActive in the decode loop,
                // propagates instead of becoming null.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as an unreadable source or a codec error, yields null
                // and nothing is cached.
                null
            }
        }
    }

    private suspend fun decode(
        context: Context,
        uri: Uri,
        onDuration: (Long) -> Unit,
    ): VoiceWaveform? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            // With no track whose MIME starts with "audio/", decode returns null.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            // outputFormat から decode 後の pcmEncoding / sampleRate / channelCount を追従する
            var format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            // The track duration is used only when present and positive; otherwise metadata is
            // tried, and if both are missing decode returns null before creating a codec.
            val trackDurationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION).takeIf { it > 0L }
            } else null
            val durationUs = trackDurationUs ?: readDurationUs(context, uri) ?: return null
            // For example, 3_500_000 µs is reported as 3500 ms.
            onDuration(durationUs / 1000L)
            val envelope = WaveformEnvelope(durationUs)
            extractor.selectTrack(trackIndex)
            val decoder = MediaCodec.createDecoderByType(mime)
            try {
                decoder.configure(format, null, null, 0)
                decoder.start()
                val bufferInfo = MediaCodec.BufferInfo()
                var inputEnded = false
                // 最後に EOS 以外の出力バッファを受け取った時刻
                var lastProgressAt = SystemClock.elapsedRealtime()
                while (true) {
                    // Cancellation throws here; the finally blocks still release the decoder and
                    // the extractor.
                    currentCoroutineContext().ensureActive()
                    if (!inputEnded) {
                        // Waits up to 5 ms for an input buffer; a negative index just skips
                        // feeding on this pass.
                        val inputIndex = decoder.dequeueInputBuffer(5_000)
                        if (inputIndex >= 0) {
                            val buffer = decoder.getInputBuffer(inputIndex) ?: return null
                            val size = extractor.readSampleData(buffer, 0)
                            if (size >= 0) {
                                decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            } else {
                                // Queued once when the extractor runs dry, so the decoder drains
                                // and eventually emits an output buffer flagged EOS.
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEnded = true
                            }
                        }
                    }
                    val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 5_000)
                    when {
                        // Later buffers must be read with the decoded encoding, sample rate and
                        // channel count, not those of the compressed track.
                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> format = decoder.outputFormat
                        outputIndex >= 0 -> {
                            try {
                                // Empty buffers and codec config data are skipped, but an empty
                                // EOS buffer still reaches release and the break below.
                                if (bufferInfo.size > 0 && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                        format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                    } else {
                                        AudioFormat.ENCODING_PCM_16BIT
                                    }
                                    val output = decoder.getOutputBuffer(outputIndex) ?: return null
                                    envelope.addPcm(
                                        buffer = output,
                                        encoding = encoding,
                                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                                        presentationTimeUs = bufferInfo.presentationTimeUs,
                                    )
                                }
                            } finally {
                                // Returns the buffer to the codec even when addPcm throws or the
                                // return at 111 is taken.
                                decoder.releaseOutputBuffer(outputIndex, false)
                            }
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                            // Only non-EOS output buffers reset the timer; format changes and
                            // empty dequeues do not.
                            lastProgressAt = SystemClock.elapsedRealtime()
                        }
                        // TRY_AGAIN_LATER も（同値が負のため）この分岐へ落ちる: 出力が一定時間進まなければ放棄する
                        else -> if (SystemClock.elapsedRealtime() - lastProgressAt > DECODE_TIMEOUT_MS) return null
                    }
                }
                // Null if no buffer ever contributed frames.
                return envelope.finish()
            } finally {
                // A release error is swallowed so it cannot replace the result or an earlier
                // exception.
                runCatching { decoder.release() }
            }
        } finally {
            // Runs on every path, including the early returns before a decoder exists.
            extractor.release()
        }
    }

    /** トラックに duration が無い場合に metadata から長さ（µs）を得る */
    private fun readDurationUs(context: Context, uri: Uri): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            // Metadata gives milliseconds; values outside 1..Long.MAX_VALUE/1000 are rejected so
            // the ×1000 cannot overflow, e.g. "2500" becomes 2_500_000.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.takeIf { it in 1..(Long.MAX_VALUE / 1000L) }?.times(1_000L)
        } finally {
            runCatching { retriever.release() }
        }
    }
}
