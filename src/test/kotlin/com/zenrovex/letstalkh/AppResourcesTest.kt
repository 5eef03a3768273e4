/*
 * Runs a single Robolectric test that loads one resource of each kind the app ships through the
 * application context. It covers a string, a bitmap drawable, a font, a raw SVG file and a layout,
 * and asserts that each comes back usable.
 */
package com.zenrovex.letstalkh

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import androidx.core.content.res.ResourcesCompat
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own resources resolve from the resource APK under the ids that R.java pins. */
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stringsDrawablesFontsRawAndLayoutResolve() {
        assertEquals("LetsTalkh", context.getString(R.string.app_name))
        assertEquals("com.zenrovex.letstalkh", context.packageName)
        // decodeStream gives null for bytes that are not an image, so such a logo fails here with
        // an exception instead of an assertion.
        val logo = BitmapFactory.decodeStream(context.resources.openRawResource(R.drawable.letstalkh_logo))
        assertTrue(logo.width > 0 && logo.height > 0)
        assertNotNull(ResourcesCompat.getFont(context, R.font.nunito))
        val svg = context.resources.openRawResource(R.raw.call_grid_end).bufferedReader().readText()
        assertTrue(svg.startsWith("<svg"))
        // The layout is inflated with no parent, and `is PlayerView` is false on null, so a
        // missing or differently typed view fails the check.
        val player = LayoutInflater.from(context).inflate(R.layout.status_video_player, null)
        assertTrue(player.findViewById<PlayerView>(R.id.statusPlayerView) is PlayerView)
    }
}
