package com.zenrovex.letstalkh.media

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.ui.InAppCamera
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app camera asks for camera access; with access on a device without cameras it says so and offers a retry instead of a preview. */
@RunWith(RobolectricTestRunner::class)
class InAppCameraTest {
    private val ui = ComposeUi()

    @After
    fun tearDown() = ui.close()

    private fun open(until: (List<String>) -> Boolean): List<String> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { InAppCamera(onDismiss = {}, onCaptured = {}) }
        repeat(100) {
            ui.settle(100)
            if (until(ui.texts())) return ui.texts()
            Thread.sleep(50) // the session opens the camera provider off the main thread
        }
        return ui.texts()
    }

    @Test
    fun cameraAsksForAccessThenReportsAnUnusableCamera() {
        val prompt = open { "Grant permission" in it }
        assertTrue(prompt.toString(), "Allow camera access to take photos and record videos." in prompt)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val failed = open { "Retry" in it }
        assertTrue(failed.toString(), "No camera is available on this device." in failed) // CameraX, configured, finds none
    }
}
