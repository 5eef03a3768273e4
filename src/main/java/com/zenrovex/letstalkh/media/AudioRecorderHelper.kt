/*
 * Records microphone audio into an AAC .m4a file in the cache directory using MediaRecorder,
 * exposing session state as StateFlows. startRecording discards any previous session and starts a
 * new one. pauseRecording and resumeRecording accumulate paused time. pollState, called
 * periodically by the caller, uses that time to compute elapsed time without pauses and appends
 * the latest loudness to a rolling waveform list. stopRecording finalizes and returns the file
 * only when it is non-empty, while cancelRecording and stopRecordingQuietly delete it. The
 * recorder also stops itself at MAX_DURATION_MS through its info listener.
 */
package com.zenrovex.letstalkh.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Audio Recorder Helper to encapsulate MediaRecorder hardware operation state.
 * Handles recording, pausing, resuming, and releasing.
 */
class AudioRecorderHelper(private val context: Context) {

    /**
     * Both describe the active session and are nulled whenever it ends by stop, cancel or failure.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var currentOutputFile: File? = null
    
    // UI states
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused

    /**
     * Only stored here: setLocked sets it, and start, stop and cancel reset it to false.
     */
    private val _isLocked = MutableStateFlow(false)
    val isLocked: StateFlow<Boolean> = _isLocked

    private val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs

    private val _amplitude = MutableStateFlow(0)
    val amplitude: StateFlow<Int> = _amplitude

    /**
     * Waveform bar heights in 0.08..1.0, seeded with 20 bars of 0.1 on start and capped at 24 by
     * pollState.
     */
    private val _amplitudes = MutableStateFlow<List<Float>>(emptyList())
    val amplitudes: StateFlow<List<Float>> = _amplitudes
    
    /**
     * Wall-clock milliseconds used by pollState to compute elapsed time minus time spent paused.
     */
    private var startTime = 0L
    private var pausedDuration = 0L
    private var pauseStartTime = 0L

    /**
     * Starts recording voice, output file is saved in cache directory.
     */
    fun startRecording(): File? {
        // If a session is still held, this stops it and deletes its file, so calling start while
        // recording discards that recording.
        stopRecordingQuietly() // Safety cleanup
        
        return try {
            // The timestamp gives each start a distinct file name.
            val cacheFile = File(context.cacheDir, "voice_note_${System.currentTimeMillis()}.m4a")
            currentOutputFile = cacheFile
            
            // API 31+ takes a Context in the constructor; older versions use the deprecated
            // no-argument one.
            mediaRecorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128000)
                setAudioSamplingRate(16000)
                // After 600,000 ms the recorder reports MAX_DURATION_REACHED to the listener
                // below.
                setMaxDuration(MAX_DURATION_MS)
                setOutputFile(cacheFile.absolutePath)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Log.d(TAG, "Max recording duration reached")
                        // Finalizes the file here, but the returned File is dropped. A later
                        // stopRecording call finds _isRecording false and returns
                        // currentOutputFile, which is null by then.
                        stopRecording()
                    }
                }
                
                // prepare must follow all setters and precede start, or MediaRecorder throws an
                // IllegalStateException.
                prepare()
                start()
            }
            
            // The clock starts only after start() succeeds, so a failed start leaves timing
            // untouched.
            startTime = System.currentTimeMillis()
            pauseStartTime = 0L
            pausedDuration = 0L
            _isRecording.value = true
            _isPaused.value = false
            _isLocked.value = false
            _elapsedMs.value = 0L
            _amplitude.value = 0
            _amplitudes.value = List(20) { 0.1f }
            
            cacheFile
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording safely", e)
            // Releases the half-built recorder and deletes the file, and the caller gets null.
            stopRecordingQuietly()
            null
        }
    }

    fun setLocked(locked: Boolean) {
        _isLocked.value = locked
    }

    fun pauseRecording() {
        // Skipping when already paused keeps pauseStartTime from being overwritten, which would
        // under-count paused time.
        if (!_isRecording.value || _isPaused.value) return
        try {
            mediaRecorder?.pause()
            pauseStartTime = System.currentTimeMillis()
            _isPaused.value = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to pause recording", e)
        }
    }

    fun resumeRecording() {
        if (!_isRecording.value || !_isPaused.value) return
        try {
            mediaRecorder?.resume()
            if (pauseStartTime > 0) {
                // For example, pausing at 10,000 ms and resuming at 13,000 ms adds 3,000 ms.
                pausedDuration += System.currentTimeMillis() - pauseStartTime
                pauseStartTime = 0L
            }
            _isPaused.value = false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resume recording", e)
        }
    }

    fun togglePauseResume() {
        if (_isPaused.value) {
            resumeRecording()
        } else {
            pauseRecording()
        }
    }

    fun pollState() {
        // While paused, elapsedMs and the waveform stay frozen at their last values.
        if (!_isRecording.value || _isPaused.value) return
        val now = System.currentTimeMillis()
        // For example, start at 0, now 20,000 and 3,000 ms paused gives 17,000 ms.
        _elapsedMs.value = (now - startTime - pausedDuration).coerceAtLeast(0L)

        try {
            val amp = mediaRecorder?.maxAmplitude ?: 0
            _amplitude.value = amp
            
            // Scales so that 12,500 gives 0.5, silence is floored at 0.08 and anything from 25,000
            // up gives 1.0.
            val normalized = (amp / 25000.0f).coerceIn(0.08f, 1.0f)
            val nextAmplitudes = _amplitudes.value.toMutableList()
            // Once 24 bars exist, the oldest is dropped so the list slides; from the 20 seeded
            // bars it first grows to 24.
            if (nextAmplitudes.size >= 24) {
                nextAmplitudes.removeAt(0)
            }
            nextAmplitudes.add(normalized)
            _amplitudes.value = nextAmplitudes
        } catch (e: Exception) {
            _amplitude.value = 0
        }
    }

    /**
     * Stops recording, releases resources, and returns the final output file.
     */
    fun stopRecording(): File? {
        // When not recording, returns currentOutputFile, which is null after any stop, cancel or
        // failed start.
        if (!_isRecording.value) return currentOutputFile
        
        // State and fields are cleared before stop() so that a throwing stop still leaves no
        // session behind.
        _isRecording.value = false
        _isPaused.value = false
        _isLocked.value = false
        val recorder = mediaRecorder
        val outputFile = currentOutputFile
        mediaRecorder = null
        currentOutputFile = null

        return try {
            // A missing recorder throws here and takes the catch path, which deletes the file.
            val stoppedRecorder = checkNotNull(recorder)
            stoppedRecorder.stop()
            // Returns null for a missing or empty file, without deleting it.
            outputFile?.takeIf { it.isFile && it.length() > 0L }
        } catch (e: Exception) {
            // MediaRecorder.stop throws when no valid audio was captured, such as a stop right
            // after start, so the unusable file is removed.
            outputFile?.delete()
            Log.w(TAG, "Voice recording could not be finalized", e)
            null
        } finally {
            // Release runs on every path, and runCatching keeps a release failure from hiding the
            // returned result.
            runCatching { recorder?.release() }
            _elapsedMs.value = 0L
            _amplitude.value = 0
            _amplitudes.value = emptyList()
        }
    }

    /**
     * Cancels recording, deleting the output temp file.
     */
    fun cancelRecording() {
        // Flows are reset first, then the recorder is discarded and its file deleted.
        _isRecording.value = false
        _isPaused.value = false
        _isLocked.value = false
        _elapsedMs.value = 0L
        _amplitude.value = 0
        _amplitudes.value = emptyList()
        
        stopRecordingQuietly()
    }

    private fun stopRecordingQuietly() {
        // Each step is guarded on its own, so a failing stop still lets release, file deletion and
        // state reset run.
        try {
            mediaRecorder?.apply {
                try {
                    stop()
                } catch (e: Exception) {
                    // ignore
                }
                release()
            }
        } catch (e: Exception) {
            // ignore
        }
        mediaRecorder = null
        try {
            currentOutputFile?.delete()
        } catch (e: Exception) {
            // ignore
        }
        currentOutputFile = null
        _isRecording.value = false
        _isPaused.value = false
        _isLocked.value = false
    }
    
    companion object {
        private const val MAX_DURATION_MS = 600_000
        private const val TAG = "AudioRecorderHelper"
    }
}
