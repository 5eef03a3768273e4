/*
 * Shows the update notice for a release that is parsed from JSON into the app's configuration
 * type. The notice runs either alone in a bare activity through the composition local or inside
 * the main activity after that activity has loaded the local server's configuration. A newer
 * release with an https download is expected to show its title, notes and an Open button until
 * Later is tapped. An older code or a plain-http download shows nothing.
 */
package com.zenrovex.letstalkh.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import com.google.gson.Gson
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.data.network.AppConfiguration
import com.zenrovex.letstalkh.ui.components.AppUpdateNotice
import com.zenrovex.letstalkh.ui.components.LocalAppConfiguration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app-config's android_release announces a newer version in a Material3 dialog with the app's strings. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateNoticeTest {
    private val ui = ComposeUi()

    @After
    fun tearDown() = ui.close()

    /**
     * Splices the release JSON unchanged into the configuration, so callers pass JSON object text.
     * Each call builds a new activity and returns the texts on screen once composition settles.
     */
    private fun show(release: String): List<String> {
        val json = """{"features":{"registration":true},"android_release":$release}"""
        val configuration = Gson().fromJson(json, AppConfiguration::class.java)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalAppConfiguration provides configuration) { AppUpdateNotice() }
        }
        ui.settle()
        return ui.texts()
    }

    @Test
    fun newerReleaseIsAnnouncedUntilLater() {
        val texts = show("""{"version_code":37,"version_name":"0.1.36","download_url":"https://example.org/app.apk","notes":"Fixes"}""")
        assertTrue(texts.toString(), "Version 0.1.36 is available" in texts && "Fixes" in texts && "Open" in texts)
        ui.clickText("Later")
        assertFalse(ui.texts().contains("Fixes"))
    }

    @Test
    fun theAppShowsTheReleaseItsConfigurationAnnounces() {
        LocalServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the activity has fetched its configuration; the local server's configuration
        // announces no release the app shows.
        ui.await("the app-config of the local server") { activity.appConfiguration != null }
        assertFalse(ui.texts().any { it.startsWith("Version ") })
        // Replacing the configuration on the running activity must bring up the dialog without a
        // restart.
        activity.appConfiguration = Gson().fromJson(
            """{"android_release":{"version_code":37,"version_name":"0.1.37","download_url":"https://example.org/app.apk"}}""",
            AppConfiguration::class.java,
        )
        ui.awaitText("Version 0.1.37 is available")
    }

    @Test
    fun oldOrUnsafeReleasesAreNotAnnounced() {
        // The first release has a lower code than the one announced above. The second has a higher
        // code but a plain-http download address. Neither may show its notes.
        assertFalse("Fixes" in show("""{"version_code":36,"version_name":"0.1.35","download_url":"https://example.org/a","notes":"Fixes"}"""))
        assertFalse("Fixes" in show("""{"version_code":40,"version_name":"0.2","download_url":"http://example.org/a","notes":"Fixes"}"""))
    }
}
