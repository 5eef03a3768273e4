package com.zenrovex.letstalkh

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowTextToSpeech

/** A device's SurfaceView has its Surface from the start (photos are drawn on one); Robolectric's holder has none. */
@Implements(SurfaceView::class)
class SurfaceViewWithSurface : ShadowSurfaceView() {
    private val validSurface by lazy { Surface(SurfaceTexture(0)) }

    @Implementation
    override fun getHolder(): SurfaceHolder = object : SurfaceHolder by fakeSurfaceHolder {
        override fun getSurface(): Surface = validSurface
    }
}

/** The microphone: a recording that starts hears [heard], which lands in its output file. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(heard)
    }

    companion object {
        var heard = tone()

        /** Half a second of a 440 Hz tone as 16-bit mono PCM in a WAV file. */
        fun tone(): ByteArray {
            val samples = 8000
            val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
            repeat(samples) { data.putShort((8000 * kotlin.math.sin(2 * Math.PI * 440 * it / 16000)).toInt().toShort()) }
            return data.array()
        }
    }
}

/** The speech engine: ready once bound, it speaks a text into a file as the microphone's tone (a WAV) and says done. */
@Implements(TextToSpeech::class)
class SpeechEngine : ShadowTextToSpeech() {
    @Implementation
    override fun __constructor__(context: Context, listener: TextToSpeech.OnInitListener?, engine: String?, packageName: String?, useFallback: Boolean) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        Handler(Looper.getMainLooper()).post { listener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        file.writeBytes(Microphone.tone())
        Handler(Looper.getMainLooper()).post { utteranceProgressListener?.run { onStart(utteranceId); onDone(utteranceId) } }
        return TextToSpeech.SUCCESS
    }
}

/** The phone's front camera, as the system's CameraManager lists it. */
fun frontCamera(context: Context) {
    val front = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", front)
}

/** The phone's GPS gives a fresh fix at `letstalkh.phone.location` ("LATITUDE,LONGITUDE"; by default the Eiffel Tower). */
fun gpsFix(context: Context) {
    val (lat, lon) = System.getProperty("letstalkh.phone.location", "48.8584,2.2945").split(',').map(String::toDouble)
    val locations = shadowOf(context.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

/** The picture-in-picture window: on leaving, the app enters it where its last parameters ask for that (Android 12 on). */
@Implements(Activity::class)
class PictureInPicture : ShadowActivity() {
    private var asked: PictureInPictureParams? = null
    private var shown = false

    @Implementation
    fun setPictureInPictureParams(params: PictureInPictureParams) {
        asked = params
    }

    @Implementation
    override fun isInPictureInPictureMode() = shown

    /** The app leaves the screen: true if it went into the window. */
    fun autoEnter() = (asked?.isAutoEnterEnabled == true).also { shown = it }

    /** A person opens the app again: true if it was in the window. */
    fun away() = shown.also { shown = false }
}
