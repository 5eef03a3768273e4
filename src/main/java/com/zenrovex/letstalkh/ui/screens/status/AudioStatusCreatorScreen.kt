/*
 * Lets the user record a voice clip or pick an audio file, play it back, choose a gradient
 * background and a caption, and then post it as an audio status through StatusViewModel. All state
 * lives in remembered Compose state inside one composable. Whether a recording is under way is not
 * stored; it comes from the recorder holder being non-null. A clip comes either from
 * startRecording and stopRecording, which write a cache file and time it by the wall clock, or
 * from the picker, which reads the length from metadata. Both paths set audioUri and clamp the
 * length to 1–30 seconds. The send button then copies the clip into the cache and calls
 * postAudioStatus.
 */
package com.zenrovex.letstalkh.ui.screens.status

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.ui.theme.LetsTalkhPrimary
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The audio status backgrounds, by the index the viewer reads from backgroundColor. */
internal val AudioStatusGradients = listOf(
    listOf(Color(0xFF880E4F), Color(0xFFAD1457)),
    listOf(Color(0xFF311B92), Color(0xFF4527A0)),
    listOf(Color(0xFF004D40), Color(0xFF00695C)),
    listOf(Color(0xFFB71C1C), Color(0xFFC62828)),
    listOf(Color(0xFF263238), Color(0xFF37474F))
)

/** Audio statuses last at most this long, as status videos do. */
private const val MAX_AUDIO_STATUS_SECONDS = 30

/**
 * Records a voice clip (or takes an audio file from the phone), plays it back, and posts it with an
 * optional caption on one of the audio backgrounds. Goes back once the status is saved.
 */
@Composable
fun AudioStatusCreatorScreen(
    viewModel: StatusViewModel,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The player and recorder are kept as state holders, not delegated vars, so that the same
    // holders can be handed to AudioStatusDisposeEffect and read there when the screen leaves.
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    var recordingFile by remember { mutableStateOf<File?>(null) }
    var audioUri by remember { mutableStateOf<Uri?>(null) }
    // This is the length sent with the post, and once it is set it always lies from 1 to
    // MAX_AUDIO_STATUS_SECONDS.
    var durationSeconds by remember { mutableIntStateOf(0) }
    // This is a wall-clock start time in milliseconds. Both the on-screen clock and the final
    // duration are worked out from it.
    var recordingStartedAt by remember { mutableLongStateOf(0L) }
    var elapsedSeconds by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(false) }
    var caption by remember { mutableStateOf("") }
    var backgroundIndex by remember { mutableIntStateOf(0) }
    // Setting mediaRecorder.value flips this flag, which recomposes the screen and restarts the
    // LaunchedEffect keyed on it.
    val recording = mediaRecorder.value != null

    // With a Unit key, the dispose block runs only once, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { AudioStatusDisposeEffect(mediaPlayer, mediaRecorder).dispose() }
    }
    BackHandler(onBack = onBack)

    // This can be called when nothing is playing. stop() can throw on a player that never started,
    // so it is wrapped, but release() still runs and the flags are reset.
    fun stopPlayback() {
        mediaPlayer.value?.run { runCatching { stop() }; release() }
        mediaPlayer.value = null
        playing = false
    }

    fun stopRecording() {
        val recorder = mediaRecorder.value ?: return
        // The holder is cleared before stopping, so a second call returns early and the clock loop
        // sees recording turn false.
        mediaRecorder.value = null
        val file = recordingFile
        // A stop right after start throws and leaves no usable file.
        val saved = runCatching { recorder.stop() }.isSuccess
        recorder.release()
        if (saved && file != null && file.length() > 0L) {
            audioUri = Uri.fromFile(file)
            // For example, starting at 1000 ms and stopping at 13500 ms gives 12500 / 1000 = 12
            // seconds. A stop that succeeds after 400 ms gives 0, which is raised to 1, and
            // anything past 30 s is cut to 30.
            durationSeconds = ((System.currentTimeMillis() - recordingStartedAt) / 1000L).toInt().coerceIn(1, MAX_AUDIO_STATUS_SECONDS)
        } else {
            Toast.makeText(context, "Recording was too short", Toast.LENGTH_SHORT).show()
        }
    }

    fun startRecording() {
        // Any playback is stopped so that the old clip does not play while the microphone records.
        stopPlayback()
        // The timestamp in the name gives each take its own file in the cache directory.
        val file = File(context.cacheDir, "audio_status_${System.currentTimeMillis()}.m4a")
        // On API 31 and above the recorder is built with a context; older versions only have the
        // deprecated no-argument constructor.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then the output file, and then prepare before start. Changing the order
            // makes the calls throw, which lands in the catch below.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(128000)
            recorder.setAudioSamplingRate(44100)
            // The recorder stops itself after 30000 ms, but that does not clear the holder; the
            // clock loop below does that.
            recorder.setMaxDuration(MAX_AUDIO_STATUS_SECONDS * 1000)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            // On failure nothing else changes, so any earlier clip in audioUri stays ready to
            // send.
            recorder.release()
            Toast.makeText(context, "Could not start recording", Toast.LENGTH_SHORT).show()
            return
        }
        // State is written only after start() succeeds. Clearing audioUri hides the play and send
        // controls during the take, and the recorder is assigned last so that recording turns true
        // only once all the other fields are set.
        recordingFile = file
        audioUri = null
        recordingStartedAt = System.currentTimeMillis()
        elapsedSeconds = 0
        mediaRecorder.value = recorder
    }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else Toast.makeText(context, "Microphone permission is needed to record", Toast.LENGTH_SHORT).show()
    }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            stopPlayback()
            audioUri = uri
            val retriever = MediaMetadataRetriever()
            // A failure in any metadata step, including a missing or non-numeric duration, turns
            // into null here.
            val lengthMs = runCatching {
                retriever.setDataSource(context, uri)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            }.getOrNull()
            runCatching { retriever.release() }
            // An unreadable length counts as the longest clip.
            durationSeconds = ((lengthMs ?: (MAX_AUDIO_STATUS_SECONDS * 1000L)) / 1000L).toInt().coerceIn(1, MAX_AUDIO_STATUS_SECONDS)
        }
    }

    // The recording clock; the recorder itself stops at the limit, and so does this.
    LaunchedEffect(recording) {
        // When recording turns false, this effect is cancelled and restarted with false, so the
        // loop exits. Elapsed time is worked out again each second from the start time rather than
        // counted up, so delays in the loop do not pile up. The call to stopRecording at the limit
        // clears the holder, which ends the loop.
        while (recording) {
            delay(1000L)
            elapsedSeconds = ((System.currentTimeMillis() - recordingStartedAt) / 1000L).toInt()
            if (elapsedSeconds >= MAX_AUDIO_STATUS_SECONDS) stopRecording()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(AudioStatusGradients[backgroundIndex]))
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsTextStatusCreatorScreen.backIcon)
            Text("Audio Status", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // This steps through the five gradients and wraps around, so index 4 goes back to 0.
            IconButton(onClick = { backgroundIndex = (backgroundIndex + 1) % AudioStatusGradients.size }) {
                Text("🎨", fontSize = 22.sp)
            }
        }

        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                when {
                    // For example, 75 elapsed seconds shows as "1:15".
                    recording -> "Recording… %d:%02d".format(elapsedSeconds / 60, elapsedSeconds % 60)
                    audioUri != null -> "Audio ready (${durationSeconds}s)"
                    else -> "Tap the microphone to record"
                },
                color = Color.White,
                fontSize = 16.sp
            )
            Box(
                Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(if (recording) Color.Red else Color.White.copy(alpha = 0.25f))
                    .clickable(enabled = !viewModel.posting) {
                        when {
                            recording -> stopRecording()
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
                            else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painterResource(R.drawable.microphone),
                    contentDescription = if (recording) "Stop recording" else "Record",
                    modifier = Modifier.size(40.dp),
                    tint = Color.White
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a file is blocked during a take, because stopRecording would later
                // overwrite the picked uri.
                TextButton(onClick = { pickAudio.launch("audio/*") }, enabled = !recording && !viewModel.posting) {
                    Text("Choose audio", color = Color.White)
                }
                if (audioUri != null && !recording) {
                    TextButton(onClick = {
                        if (playing) {
                            stopPlayback()
                        } else {
                            // Each play builds a new player from the current uri, and the
                            // completion listener releases it through stopPlayback. The player
                            // reaches state only if prepare and start both succeed.
                            runCatching {
                                MediaPlayer().apply {
                                    setDataSource(context, audioUri!!)
                                    setOnCompletionListener { stopPlayback() }
                                    prepare()
                                    start()
                                }
                            }.onSuccess { mediaPlayer.value = it; playing = true }
                                .onFailure { Toast.makeText(context, "Could not play this audio", Toast.LENGTH_SHORT).show() }
                        }
                    }) {
                        Text(if (playing) "Stop" else "Play", color = Color.White)
                    }
                }
            }
            OutlinedTextField(
                value = caption,
                onValueChange = { caption = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Add a caption", color = Color.White.copy(alpha = 0.6f)) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Color.White,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.6f),
                    cursorColor = Color.White
                )
            )
            Spacer(Modifier.height(8.dp))
        }

        // A local copy lets the click lambda use a non-null uri, the one seen when this frame was
        // composed.
        val ready = audioUri
        if (ready != null && !recording) {
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 20.dp, bottom = 24.dp)
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(LetsTalkhPrimary)
                    .clickable(enabled = !viewModel.posting) {
                        // Playback is stopped before posting so that the player is not left
                        // running on a screen that goes back afterwards.
                        stopPlayback()
                        scope.launch {
                            // The clip is copied into the app's cache first, so a picked file's
                            // permission does not have to outlive the screen.
                            val path = runCatching { viewModel.saveMediaToCache(ready, "m4a") }.getOrElse {
                                Toast.makeText(context, "Could not read this audio", Toast.LENGTH_SHORT).show()
                                // If the copy fails, the user sees a toast and nothing is posted.
                                return@launch
                            }
                            // A caption that is blank after trimming is sent as null, and the
                            // gradient index is sent as a Long. onBack is handed to
                            // postAudioStatus rather than called here.
                            viewModel.postAudioStatus(path, durationSeconds, caption.trim().ifBlank { null }, backgroundIndex.toLong(), onBack)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // While posting, the send icon is replaced by a spinner, and the click handlers
                // above are disabled.
                if (viewModel.posting) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(painterResource(R.drawable.sendbutton), contentDescription = "Send status", modifier = Modifier.size(24.dp), tint = Color.White)
                }
            }
        }
    }
}
