/*
 * Decodes one source audio track with a MediaCodec decoder and re-encodes the decoded PCM to
 * AAC-LC with a second MediaCodec, writing the encoded samples into a caller-supplied MediaMuxer.
 * runPipeline drives a single loop in three steps: it feeds extractor samples into the decoder,
 * copies each decoded chunk into one or more encoder input buffers, and drains encoder output into
 * the muxer. The loop ends only when the encoder emits a buffer flagged end of stream. The muxer
 * track index comes only from the onFormatChanged callback, so the caller must register the track
 * there. Muxer writes are synchronized on the muxer object itself.
 */
package com.zenrovex.letstalkh.media.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log

/**
 * Audio transcode pipeline pass using [MediaCodec] Decoder and Encoder (MediaExtractor -> Decoder -> Encoder -> MediaMuxer).
 * Decodes untrusted audio input bytes (MP3, Opus, Vorbis) to raw PCM in samples, then re-encodes 
 * to AAC (audio/mp4a-latm) at 128kbps, and writes into MediaMuxer.
 */
object AudioTranscodePipeline {
    private const val TAG = "AudioTranscodePipeline"
    /**
     * Each dequeue waits at most 1 ms. This keeps every loop pass short, so feeding, decoding and
     * draining take turns instead of blocking on one codec.
     */
    private const val TIMEOUT_US = 1000L
    /**
     * Target AAC bit rate in bits per second, set on the encoder format.
     */
    private const val OUTPUT_BIT_RATE = 128_000

    /**
     * Executes the audio transcode pipeline.
     *
     * @param extractor Source media extractor to pull encoded data samples from.
     * @param muxer Target media muxer to write out the transcoded samples.
     * @param sourceFormat The source input track's configuration format.
     * @param onFormatChanged Callback when encoder output format changes; registers the new track format into the muxer.
     */
    fun runPipeline(
        extractor: MediaExtractor,
        muxer: MediaMuxer,
        sourceFormat: MediaFormat,
        onFormatChanged: (MediaFormat) -> Int
    ) {
        // This check runs before the try block, so this exception reaches the caller as it is and
        // is not wrapped by the catch below.
        val sourceMime = sourceFormat.getString(MediaFormat.KEY_MIME)
            ?: throw AudioTranscodeException.TranscodeFailed("Source MIME is null")

        // Both codecs start as null so the finally block releases only the ones that were actually
        // created.
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        // The index stays -1 until the encoder reports INFO_OUTPUT_FORMAT_CHANGED and the callback
        // returns the muxer's track index.
        var muxerTrackIndex = -1

        try {
            // 1. Initialize and configure Decoder
            decoder = MediaCodec.createDecoderByType(sourceMime).apply {
                configure(sourceFormat, null, null, 0)
                start()
            }

            // A missing key defaults to 44100 Hz stereo. These same two values configure the
            // encoder and convert byte offsets into timestamps, so the encoder always runs at the
            // source's rate and channel count.
            val sampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE, 44100)
            val channelCount = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)

            // 2. Initialize and configure Encoder (AAC target)
            val encoderFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channelCount
            ).apply {
                // Requests the AAC Low Complexity profile.
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, OUTPUT_BIT_RATE)
                // Asks for 1 MiB input buffers. The capacity the encoder actually grants decides
                // how chunks are sliced below.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1048576)
            }

            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }

            // One end-of-stream flag per stage. Decoder EOS is forwarded to the encoder, and only
            // the encoder's EOS output stops the loop.
            var isExtractorEOS = false
            var isDecoderEOS = false
            var isEncoderEOS = false
            // Decoder and encoder output use separate BufferInfo objects. The encoder is drained
            // while this one still describes the decoded chunk being copied.
            val bufferInfo = MediaCodec.BufferInfo()
            val encoderBufferInfo = MediaCodec.BufferInfo()

            // Main Pipeline Loop
            while (!isEncoderEOS) {
                // Feed Decoder
                if (!isExtractorEOS) {
                    // A negative index means no decoder input buffer was free within the timeout.
                    // This pass then moves on to draining and retries on the next iteration.
                    val inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            val size = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples. An empty
                            // buffer flagged EOS lets the decoder flush what it still holds.
                            if (size < 0) {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                isExtractorEOS = true
                            } else {
                                val time = extractor.sampleTime
                                decoder.queueInputBuffer(inputIndex, 0, size, time, 0)
                                // The extractor advances only after the sample is queued, so no
                                // sample is skipped or read twice.
                                extractor.advance()
                            }
                        }
                    }
                }

                // Pull Decoded Raw Audio Buffers -> Feed Encoder
                if (!isDecoderEOS) {
                    val decoderIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    // Other negative codes, such as a decoder format change, match no branch and
                    // are ignored. The rate and channel count are always taken from sourceFormat.
                    when {
                        decoderIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            // Ignore
                        }
                        decoderIndex >= 0 -> {
                            val rawOutputBuffer = decoder.getOutputBuffer(decoderIndex)
                            if (rawOutputBuffer != null && bufferInfo.size > 0) {
                                // Narrows the buffer to the valid byte range reported by the
                                // decoder before copying.
                                rawOutputBuffer.position(bufferInfo.offset)
                                rawOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                                // Transfer chunk bytes to Encoder Input
                                val chunkBytes = ByteArray(bufferInfo.size)
                                // The bytes are copied to a heap array so one decoded chunk can be
                                // split across several encoder input buffers before the decoder
                                // buffer is released.
                                rawOutputBuffer.get(chunkBytes)

                                // Feed Encoder Input buffers
                                var pos = 0
                                // Keeps queuing slices until the whole chunk is consumed, or stops
                                // early once the encoder has already reported EOS.
                                while (pos < chunkBytes.size && !isEncoderEOS) {
                                    var encInputIndex = -1
                                    // Drain encoder if input queue is blocked
                                    while (encInputIndex < 0 && !isEncoderEOS) {
                                        encInputIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                                        if (encInputIndex >= 0) break
                                        val encOutIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, 0)
                                        when {
                                            encOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                                // The callback must return the muxer track index.
                                                // The index is overwritten each time the encoder's
                                                // format changes.
                                                muxerTrackIndex = onFormatChanged(encoder.outputFormat)
                                                Log.d(TAG, "Audio encoder output format changed to ${encoder.outputFormat}")
                                            }
                                            encOutIndex >= 0 -> {
                                                val encodedData = encoder.getOutputBuffer(encOutIndex)
                                                if (encodedData != null && encoderBufferInfo.size > 0) {
                                                    // Buffers flagged as codec config are skipped and
                                                    // never written as samples.
                                                    if ((encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                                        encodedData.position(encoderBufferInfo.offset)
                                                        encodedData.limit(encoderBufferInfo.offset + encoderBufferInfo.size)
                                                        synchronized(muxer) {
                                                            muxer.writeSampleData(muxerTrackIndex, encodedData, encoderBufferInfo)
                                                        }
                                                    }
                                                }
                                                // The buffer is released whether it was written or
                                                // not. Otherwise the encoder would run out of output
                                                // buffers.
                                                encoder.releaseOutputBuffer(encOutIndex, false)
                                                if ((encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                                    isEncoderEOS = true
                                                }
                                            }
                                        }
                                    }

                                    if (encInputIndex >= 0) {
                                        val encInputBuffer = encoder.getInputBuffer(encInputIndex)
                                        if (encInputBuffer != null) {
                                            encInputBuffer.clear()
                                            // The slice is the smaller of the bytes left and the
                                            // buffer capacity. Example: an 8192-byte chunk with a
                                            // 4096-byte encoder buffer is queued as two 4096-byte
                                            // slices.
                                            val availableSize = minOf(chunkBytes.size - pos, encInputBuffer.capacity())
                                            encInputBuffer.put(chunkBytes, pos, availableSize)
                                            // Assumes 2 bytes per sample. Example: stereo at 44100
                                            // Hz with pos 4096 gives 4096/4 = 1024 frames, and
                                            // 1024*1_000_000/44100 = 23219 µs after integer
                                            // division.
                                            val sliceTimeUs = bufferInfo.presentationTimeUs +
                                                (pos / (2 * channelCount)).toLong() * 1_000_000L / sampleRate
                                            pos += availableSize

                                            // Only the final slice of a chunk that itself carries
                                            // decoder EOS gets the EOS flag, so the encoder sees
                                            // end of stream once, after all the audio.
                                            val sampleFlags = if (pos == chunkBytes.size && (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                            } else 0

                                            // Each slice is stamped with the chunk's
                                            // presentationTimeUs plus the duration of the 16-bit
                                            // PCM frames before it.
                                            encoder.queueInputBuffer(encInputIndex, 0, availableSize, sliceTimeUs, sampleFlags)
                                        }
                                    }
                                }
                            } else if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                // Signal EOS directly into encoder
                                var encInputIndex = -1
                                // Here the decoder's EOS arrived with no audio bytes. The code
                                // waits for a free encoder input buffer to pass EOS on, draining
                                // encoder output meanwhile just as in the loop above.
                                while (encInputIndex < 0 && !isEncoderEOS) {
                                    encInputIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
                                    if (encInputIndex < 0) {
                                        // Clear any outstanding encoder output
                                        val encOutIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, 0)
                                        if (encOutIndex >= 0) {
                                            val encodedData = encoder.getOutputBuffer(encOutIndex)
                                            if (encodedData != null && encoderBufferInfo.size > 0) {
                                                if ((encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                                    encodedData.position(encoderBufferInfo.offset)
                                                    encodedData.limit(encoderBufferInfo.offset + encoderBufferInfo.size)
                                                    synchronized(muxer) {
                                                        muxer.writeSampleData(muxerTrackIndex, encodedData, encoderBufferInfo)
                                                    }
                                                }
                                            }
                                            encoder.releaseOutputBuffer(encOutIndex, false)
                                            if ((encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                                isEncoderEOS = true
                                            }
                                        } else if (encOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                            // This path records the new track index without
                                            // logging.
                                            muxerTrackIndex = onFormatChanged(encoder.outputFormat)
                                        }
                                    }
                                }
                                if (encInputIndex >= 0) {
                                    // An empty buffer stamped 0 with the EOS flag. It carries no
                                    // audio and only tells the encoder to flush.
                                    encoder.queueInputBuffer(encInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                }
                            }

                            // The decoder buffer is released only after its bytes have been copied
                            // and queued, or after EOS has been passed to the encoder.
                            decoder.releaseOutputBuffer(decoderIndex, false)
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                isDecoderEOS = true
                            }
                        }
                    }
                }

                // Regularly drain Encoder output buffers
                val encOutIndex = encoder.dequeueOutputBuffer(encoderBufferInfo, TIMEOUT_US)
                // This drain runs on every pass, even when nothing was fed, and waits up to
                // TIMEOUT_US. Encoder EOS is usually seen here, which ends the loop.
                when {
                    encOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        muxerTrackIndex = onFormatChanged(encoder.outputFormat)
                        Log.d(TAG, "Audio encoder output format changed to ${encoder.outputFormat}")
                    }
                    encOutIndex >= 0 -> {
                        val encodedData = encoder.getOutputBuffer(encOutIndex)
                        if (encodedData != null && encoderBufferInfo.size > 0) {
                            if ((encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                encodedData.position(encoderBufferInfo.offset)
                                encodedData.limit(encoderBufferInfo.offset + encoderBufferInfo.size)
                                synchronized(muxer) {
                                    muxer.writeSampleData(muxerTrackIndex, encodedData, encoderBufferInfo)
                                }
                            }
                        }
                        // Each output buffer must be returned to the encoder, whether or not it
                        // was written.
                        encoder.releaseOutputBuffer(encOutIndex, false)
                        if ((encoderBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            isEncoderEOS = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure from codec creation, configuration or the loop is logged and rethrown as
            // TranscodeFailed with the original cause. The finally block still releases both
            // codecs.
            Log.e(TAG, "Audio Transcode Pipeline failed", e)
            throw AudioTranscodeException.TranscodeFailed("Failed to transcode audio", e)
        } finally {
            // Each codec is torn down in its own try, so a decoder failure does not stop the
            // encoder's release; a failed stop() still leads to that codec's release().
            decoder?.let {
                try {
                    try {
                        it.stop()
                    } finally {
                        it.release()
                    }
                } catch (e: Exception) {
                    // Teardown failures are only logged, so they never replace the pipeline's own
                    // exception or a normal return.
                    Log.w(TAG, "Failed to release decoder", e)
                }
            }
            encoder?.let {
                try {
                    try {
                        it.stop()
                    } finally {
                        it.release()
                    }
                } catch (e: Exception) {
                    // Same as for the decoder: the error is logged and does not propagate.
                    Log.w(TAG, "Failed to release encoder", e)
                }
            }
        }
    }
}
