/*
 * Starts MainActivity under Robolectric and reads its Compose screens through a ComposeUi closed
 * after each test. A new install must show the splash title first, then the language picker, then
 * the welcome screen with both account choices. When five failed unlocks are recorded in
 * SecurePreferences before start, only the device-check refusal may appear.
 */
package com.zenrovex.letstalkh

import com.zenrovex.letstalkh.security.SecurePreferences
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start as the manifest declares it: LetsTalkhApplication and its Hilt component, MainActivity, the device
 * check and the navigation graph, against the local server.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val ui = ComposeUi()

    @After
    fun close() = ui.close()

    @Test
    fun aNewInstallShowsTheSplashThenTheLanguageAndTheWelcomeScreen() {
        LocalServer.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ui.awaitText("LetsTalkh")
        // Checked as soon as the title shows: the language picker must not appear in the same
        // frame as the splash.
        assertFalse("Choose your language" in ui.texts())
        ui.awaitText("Choose your language")
        ui.clickText("Continue")
        ui.awaitText("Welcome to LetsTalkh")
        assertTrue(ui.texts().containsAll(listOf("New User", "Existing User")))
    }

    @Test
    fun fiveFailedUnlocksWipeThePhoneAndTheAppRefusesToOpen() {
        val prefs = SecurePreferences(RuntimeEnvironment.getApplication())
        // The failures are recorded before the activity is built, so its start already sees all
        // five.
        repeat(5) { prefs.incrementFailedAuth() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ui.awaitText("LetsTalkh cannot open because this device did not pass its security check.")
        assertFalse("Welcome to LetsTalkh" in ui.texts())
    }
}
