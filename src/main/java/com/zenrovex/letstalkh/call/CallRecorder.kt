package com.zenrovex.letstalkh.call

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Records a call into a draft in cacheDir/recording_drafts: an .m4a for a voice call, an .mp4 for
 * a video call. The microphone (WebRTC's samples callback) and the peer's audio (a sink on the
 * remote track) are mixed to mono 48 kHz AAC; for video the peer's picture fills a 720x1280 frame
 * and this device's camera or screen is inset in a corner, mirrored while mirrorLocal says so,
 * encoded as H.264 at 15 fps. Encoding and muxing run on one recorder thread; running turns false
 * if it fails. stopAndMux finishes the file.
 */
class CallRecorder(
    private val context: Context,
    val callId: String,
    val isVideo: Boolean,
    private val mirrorLocal: () -> Boolean,
) {
    /**
     * success: a playable file is at outputPath. output: the path of whatever file was kept (the
     * finished file, or the part written before a failure), empty when none was.
     */
    data class Result(val success: Boolean, val outputPath: String, val output: String, val message: String?)

    val outputPath: String = File(
        File(context.cacheDir, "recording_drafts").apply { mkdirs() },
        "call_${System.currentTimeMillis()}_${callId.take(8)}" + if (isVideo) ".mp4" else ".m4a",
    ).path

    @Volatile var running = false
        private set

    private val localAudio = CallPcmBuffer(SAMPLE_RATE, SAMPLE_RATE)
    private val remoteAudio = CallPcmBuffer(SAMPLE_RATE, SAMPLE_RATE)
    private val remoteFrames = LatestFrame()
    private val localFrames = LatestFrame()
    private val remoteSink = AudioTrackSink { data, bits, rate, channels, frames, _ ->
        if (accepting) remoteAudio.enqueue(data, bits, rate, channels, frames)
    }
    @Volatile private var accepting = false
    private var microphone: AudioTrack? = null
    private var remoteAudioTrack: AudioTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localVideoTrack: VideoTrack? = null

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var muxer: MediaMuxer? = null
    private var audioEncoder: MediaCodec? = null
    private var videoEncoder: MediaCodec? = null
    private var audioTrackIndex = -1
    private var videoTrackIndex = -1
    private var muxerStarted = false
    private var waitingForKeyFrame = true
    private var samplesWritten = 0
    private var audioSamplesQueued = 0L
    private var nextVideoNs = 0L
    private var startNs = 0L
    private var failure: String? = null
    private val mix = ShortArray(CHUNK_SAMPLES)
    private val peer = ShortArray(CHUNK_SAMPLES)

    /** False when the encoders or the output file cannot be set up; nothing is then recorded. */
    fun start(localAudio: AudioTrack?, remoteAudio: AudioTrack?, localVideo: VideoTrack?, remoteVideo: VideoTrack?): Boolean {
        if (thread != null) return running
        try {
            audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK_SAMPLES * 2)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            if (isVideo) {
                videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                    configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT).apply {
                        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                        setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
                        setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                    }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
            }
            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            Log.w(TAG, "Call recording could not start", e)
            releaseEncoders()
            File(outputPath).delete()
            return false
        }
        microphone = localAudio
        val recorderThread = HandlerThread("CallRecorder").apply { start() }
        thread = recorderThread
        handler = Handler(recorderThread.looper)
        startNs = SystemClock.elapsedRealtimeNanos()
        nextVideoNs = startNs
        accepting = true
        running = true
        remoteAudio?.let(::attachRemoteAudioTrack)
        remoteVideo?.let(::attachRemoteVideoTrack)
        attachLocalVideoTrack(localVideo)
        handler?.post(::tick)
        return true
    }

    fun attachRemoteAudioTrack(track: AudioTrack) {
        if (!accepting || track === remoteAudioTrack) return
        remoteAudioTrack?.let { old -> runCatching { old.removeSink(remoteSink) } }
        remoteAudioTrack = track
        runCatching { track.addSink(remoteSink) }
    }

    fun attachRemoteVideoTrack(track: VideoTrack) {
        if (!accepting || !isVideo || track === remoteVideoTrack) return
        remoteVideoTrack?.let { old -> runCatching { old.removeSink(remoteFrames) } }
        remoteFrames.clear()
        remoteVideoTrack = track
        runCatching { track.addSink(remoteFrames) }
    }

    /** The camera or screen track now sent; null when neither is. */
    fun attachLocalVideoTrack(track: VideoTrack?) {
        if (!accepting || !isVideo || track === localVideoTrack) return
        localVideoTrack?.let { old -> runCatching { old.removeSink(localFrames) } }
        localFrames.clear()
        localVideoTrack = track
        track?.let { runCatching { it.addSink(localFrames) } }
    }

    /** Microphone samples, delivered by WebRTC only while the microphone is live. */
    fun onLocalAudioSamples(samples: JavaAudioDeviceModule.AudioSamples) {
        if (!accepting || samples.audioFormat != AudioFormat.ENCODING_PCM_16BIT) return
        if (runCatching { microphone?.enabled() }.getOrNull() == false) return
        val channels = samples.channelCount.coerceAtLeast(1)
        localAudio.enqueue(ByteBuffer.wrap(samples.data), 16, samples.sampleRate, channels, samples.data.size / (2 * channels))
    }

    /** Stops taking audio and frames; the file is finished by stopAndMux. */
    fun detachInputs() {
        accepting = false
        remoteAudioTrack?.let { runCatching { it.removeSink(remoteSink) } }
        remoteVideoTrack?.let { runCatching { it.removeSink(remoteFrames) } }
        localVideoTrack?.let { runCatching { it.removeSink(localFrames) } }
        remoteAudioTrack = null
        remoteVideoTrack = null
        localVideoTrack = null
        microphone = null
        remoteFrames.clear()
        localFrames.clear()
    }

    /** Blocks while the encoders drain; call it off the main thread. */
    fun stopAndMux(): Result {
        detachInputs()
        val recorderThread = thread
        val recorderHandler = handler
        if (recorderThread == null || recorderHandler == null) {
            return Result(false, outputPath, "", "The call ended before recording started")
        }
        val finished = CountDownLatch(1)
        var stopError: String? = null
        recorderHandler.post {
            try {
                running = false
                if (failure == null) finishEncoding()
                if (muxerStarted) muxer?.stop()
            } catch (e: Exception) {
                Log.w(TAG, "Call recording could not be finished", e)
                stopError = e.message ?: e.javaClass.simpleName
            } finally {
                runCatching { muxer?.release() }
                muxer = null
                releaseEncoders()
                finished.countDown()
            }
        }
        finished.await(10, TimeUnit.SECONDS)
        recorderThread.quitSafely()
        thread = null
        handler = null
        val file = File(outputPath)
        val error = failure ?: stopError ?: if (!muxerStarted || samplesWritten == 0) "Nothing was recorded" else null
        if (error == null) return Result(true, outputPath, outputPath, null)
        // A file that got samples before failing is kept; an empty one is removed.
        val kept = muxerStarted && samplesWritten > 0 && file.length() > 0
        if (!kept) file.delete()
        return Result(false, outputPath, if (kept) outputPath else "", error)
    }

    private fun tick() {
        if (!running) return
        try {
            val now = SystemClock.elapsedRealtimeNanos()
            val dueSamples = (now - startNs) * SAMPLE_RATE / 1_000_000_000L
            while (audioSamplesQueued + CHUNK_SAMPLES <= dueSamples && queueAudio(false)) Unit
            if (isVideo && now >= nextVideoNs) {
                queueVideo(now)
                nextVideoNs += 1_000_000_000L / FRAME_RATE
                if (now - nextVideoNs > 1_000_000_000L) nextVideoNs = now
            }
            drain(audioEncoder, audio = true)
            drain(videoEncoder, audio = false)
            handler?.postDelayed(::tick, 10)
        } catch (e: Exception) {
            Log.w(TAG, "Call recording failed", e)
            failure = e.message ?: e.javaClass.simpleName
            running = false
        }
    }

    /** Mixes 10 ms of both sides and gives it to the AAC encoder; false when it has no room. */
    private fun queueAudio(endOfStream: Boolean): Boolean {
        val encoder = audioEncoder ?: return false
        val index = encoder.dequeueInputBuffer(if (endOfStream) 10_000 else 0)
        if (index < 0) return false
        val input = encoder.getInputBuffer(index) ?: return false
        input.clear()
        val presentationUs = audioSamplesQueued * 1_000_000L / SAMPLE_RATE
        if (endOfStream) {
            encoder.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return true
        }
        localAudio.read(mix)
        remoteAudio.read(peer)
        for (i in 0 until CHUNK_SAMPLES) {
            val sample = (mix[i] + peer[i]).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            input.put(sample.toByte())
            input.put((sample shr 8).toByte())
        }
        encoder.queueInputBuffer(index, 0, CHUNK_SAMPLES * 2, presentationUs, 0)
        audioSamplesQueued += CHUNK_SAMPLES
        return true
    }

    private fun queueVideo(now: Long) {
        val encoder = videoEncoder ?: return
        val index = encoder.dequeueInputBuffer(0)
        if (index < 0) return
        val y = ByteArray(WIDTH * HEIGHT) { 16 }
        val u = ByteArray(WIDTH * HEIGHT / 4) { -128 }
        val v = ByteArray(WIDTH * HEIGHT / 4) { -128 }
        remoteFrames.take()?.let { frame ->
            try { draw(frame, y, u, v, 0, 0, WIDTH, HEIGHT, mirror = false) } finally { frame.release() }
        }
        localFrames.take()?.let { frame ->
            // A quarter-width inset in the top-right corner, margins of 24 px.
            val insetWidth = WIDTH / 4 / 2 * 2
            val insetHeight = insetWidth * 16 / 9 / 2 * 2
            try {
                draw(frame, y, u, v, WIDTH - insetWidth - 24, 24, insetWidth, insetHeight, mirror = mirrorLocal())
            } finally {
                frame.release()
            }
        }
        val image = encoder.getInputImage(index) ?: return
        val planes = image.planes
        writePlane(planes[0].buffer, planes[0].rowStride, planes[0].pixelStride, y, WIDTH, HEIGHT)
        writePlane(planes[1].buffer, planes[1].rowStride, planes[1].pixelStride, u, WIDTH / 2, HEIGHT / 2)
        writePlane(planes[2].buffer, planes[2].rowStride, planes[2].pixelStride, v, WIDTH / 2, HEIGHT / 2)
        encoder.queueInputBuffer(index, 0, WIDTH * HEIGHT * 3 / 2, (now - startNs) / 1_000, 0)
    }

    /**
     * Draws a frame upright and centred into the rectangle, letterboxed, by nearest sample. The
     * frame is first scaled near the rectangle's size, so the copy to I420 stays small.
     */
    private fun draw(frame: VideoFrame, y: ByteArray, u: ByteArray, v: ByteArray, left: Int, top: Int, width: Int, height: Int, mirror: Boolean) {
        val rotated = frame.rotation % 180 != 0
        val shownWidth = if (rotated) frame.buffer.height else frame.buffer.width
        val shownHeight = if (rotated) frame.buffer.width else frame.buffer.height
        if (shownWidth <= 0 || shownHeight <= 0) return
        val scale = minOf(width.toDouble() / shownWidth, height.toDouble() / shownHeight)
        val drawWidth = ((shownWidth * scale).toInt() / 2 * 2).coerceAtLeast(2)
        val drawHeight = ((shownHeight * scale).toInt() / 2 * 2).coerceAtLeast(2)
        val x0 = (left + (width - drawWidth) / 2) / 2 * 2
        val y0 = (top + (height - drawHeight) / 2) / 2 * 2
        val bufferWidth = if (rotated) drawHeight else drawWidth
        val bufferHeight = if (rotated) drawWidth else drawHeight
        val scaled = frame.buffer.cropAndScale(0, 0, frame.buffer.width, frame.buffer.height, bufferWidth, bufferHeight)
        val i420 = try { scaled.toI420() } finally { scaled.release() } ?: return
        try {
            for (dy in 0 until drawHeight) {
                for (dx in 0 until drawWidth) {
                    val (sx, sy) = source(dx, dy, drawWidth, drawHeight, bufferWidth, bufferHeight, frame.rotation, mirror)
                    y[(y0 + dy) * WIDTH + x0 + dx] = i420.dataY.get(sy * i420.strideY + sx)
                }
            }
            for (dy in 0 until drawHeight / 2) {
                for (dx in 0 until drawWidth / 2) {
                    val (sx, sy) = source(dx * 2, dy * 2, drawWidth, drawHeight, bufferWidth, bufferHeight, frame.rotation, mirror)
                    val target = (y0 / 2 + dy) * (WIDTH / 2) + x0 / 2 + dx
                    u[target] = i420.dataU.get(sy / 2 * i420.strideU + sx / 2)
                    v[target] = i420.dataV.get(sy / 2 * i420.strideV + sx / 2)
                }
            }
        } finally {
            i420.release()
        }
    }

    /** The buffer pixel shown at (x, y) of an upright, optionally mirrored, picture. */
    private fun source(x: Int, y: Int, width: Int, height: Int, bufferWidth: Int, bufferHeight: Int, rotation: Int, mirror: Boolean): Pair<Int, Int> {
        val shownX = if (mirror) width - 1 - x else x
        return when (rotation) {
            90 -> y to bufferHeight - 1 - shownX
            180 -> bufferWidth - 1 - shownX to bufferHeight - 1 - y
            270 -> bufferWidth - 1 - y to shownX
            else -> shownX to y
        }
    }

    private fun writePlane(buffer: ByteBuffer, rowStride: Int, pixelStride: Int, pixels: ByteArray, width: Int, height: Int) {
        for (row in 0 until height) {
            val start = row * rowStride
            if (pixelStride == 1) {
                buffer.position(start)
                buffer.put(pixels, row * width, width)
            } else {
                for (column in 0 until width) buffer.put(start + column * pixelStride, pixels[row * width + column])
            }
        }
    }

    /** Moves finished samples to the muxer, which starts once every encoder has its format. */
    private fun drain(encoder: MediaCodec?, audio: Boolean, timeoutUs: Long = 0): Boolean {
        encoder ?: return true
        val info = MediaCodec.BufferInfo()
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, timeoutUs)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val target = checkNotNull(muxer)
                    if (audio) audioTrackIndex = target.addTrack(encoder.outputFormat)
                    else videoTrackIndex = target.addTrack(encoder.outputFormat)
                    if (audioTrackIndex >= 0 && (!isVideo || videoTrackIndex >= 0)) {
                        target.start()
                        muxerStarted = true
                        // Frames encoded before the muxer started are lost, so ask for a new key frame.
                        videoEncoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
                    }
                }
                index >= 0 -> {
                    val output = encoder.getOutputBuffer(index)
                    val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    val keyFrame = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                    if (!audio && keyFrame && muxerStarted) waitingForKeyFrame = false
                    if (output != null && muxerStarted && !config && info.size > 0 && (audio || !waitingForKeyFrame)) {
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        checkNotNull(muxer).writeSampleData(if (audio) audioTrackIndex else videoTrackIndex, output, info)
                        samplesWritten++
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                }
            }
        }
    }

    private fun finishEncoding() {
        queueAudio(endOfStream = true)
        videoEncoder?.signalEndOfInputStream()
        val deadline = SystemClock.elapsedRealtime() + 2_000
        var audioDone = false
        var videoDone = videoEncoder == null
        while ((!audioDone || !videoDone) && SystemClock.elapsedRealtime() < deadline) {
            if (!audioDone) audioDone = drain(audioEncoder, audio = true, timeoutUs = 10_000)
            if (!videoDone) videoDone = drain(videoEncoder, audio = false, timeoutUs = 10_000)
        }
    }

    private fun releaseEncoders() {
        listOf(audioEncoder, videoEncoder).forEach { encoder ->
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
        }
        audioEncoder = null
        videoEncoder = null
    }

    /** Keeps the newest frame of a track, retained until the recorder takes it. */
    private class LatestFrame : VideoSink {
        private var frame: VideoFrame? = null

        @Synchronized
        override fun onFrame(frame: VideoFrame) {
            frame.retain()
            this.frame?.release()
            this.frame = frame
        }

        /** The newest frame, retained for the caller, who releases it. */
        @Synchronized
        fun take(): VideoFrame? = frame?.also { it.retain() }

        @Synchronized
        fun clear() {
            frame?.release()
            frame = null
        }
    }

    private companion object {
        const val TAG = "CallRecorder"
        const val SAMPLE_RATE = 48_000
        /** 10 ms at 48 kHz. */
        const val CHUNK_SAMPLES = 480
        const val WIDTH = 720
        const val HEIGHT = 1280
        const val FRAME_RATE = 15
    }
}
