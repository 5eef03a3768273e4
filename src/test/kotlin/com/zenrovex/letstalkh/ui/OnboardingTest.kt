/*
 * Runs the onboarding and unlock flows through MainActivity's screens under Robolectric, against a
 * LocalServer started for each test instance. The tests cover new-user registration, which
 * register performs up to the saved recovery code, input errors, the Elite checkout and its return
 * link, the app lock, and recovery on a new phone. The tests read verification codes and fresh
 * PINs from LocalServer and build a separate API client from the app's NetworkModule providers.
 * That client lets the server be queried or an account be signed up without the UI. Results are
 * checked through SecurePreferences, the same preferences the app writes to.
 */
package com.zenrovex.letstalkh.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.AccountMasterKey
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The onboarding and the unlock, through the app's screens as MainActivity shows them, against the local server. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SecurePreferences(app)
    /**
     * The client is built through the same provider chain as the app's, fed with this test's
     * SecurePreferences, so it can talk to the local server apart from the screens.
     */
    private val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))))
    private val sodium = LazySodiumAndroid(SodiumAndroid())

    /**
     * JUnit creates a new instance for every test method, so this block runs once per test, before
     * any launch.
     */
    init {
        LocalServer.start()
    }

    @After
    fun close() {
        ui.close()
        // The app's socket and database end with the test; the next test's app has its own.
        (app as LetsTalkhApplication).chatRepository.disconnect()
        (app as LetsTalkhApplication).chatRepository.databaseHolder.destroy()
    }

    /**
     * This returns the activity controller after setup has driven the activity through its
     * start-up. Callers use get() for the activity, or keep the controller to pause and resume it
     * later.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** A new install, from the language to the saved recovery code, for the account [email] with public PIN LT[digits]. */
    private fun register(email: String, digits: String) {
        ui.awaitText("Choose your language")
        ui.clickText("Continue")
        ui.awaitText("New User")
        ui.clickText("New User")
        ui.typeInto("Email Address", email)
        ui.clickText("Next")
        ui.awaitText("Verify")
        // The code is taken from LocalServer instead of an inbox, so the step depends on the
        // server having recorded a code for this email at the "Next" step.
        ui.typeInto("Verification code", LocalServer.lastCode(email))
        ui.clickText("Verify")
        ui.awaitText("Check availability")
        // Only the digits are typed here. The assertion after registration expects the saved PIN
        // to be "LT" followed by these digits.
        ui.typeInto("Public PIN", digits)
        ui.clickText("Check availability")
        ui.awaitText("Next: Create PIN")
        ui.clickText("Next: Create PIN")
        ui.typeInto("Security PIN", "secretpass1")
        ui.typeInto("Re-enter PIN", "secretpass1")
        ui.clickText("Create identity")
        ui.awaitText("I have saved my code")
        ui.clickText("I have saved my code")
    }

    @Test
    fun aNewInstallRegistersAndGoesThroughPhotoBioAndEliteToHome() {
        val email = "${UUID.randomUUID()}@mail.example"
        val digits = LocalServer.freshPin().removePrefix("LT")
        val activity = launch().get()
        register(email, digits)
        ui.awaitText("Upload from gallery")
        ui.clickText("Upload from gallery")
        // A real 64×64 PNG is written to the cache directory, so the picker result below points at
        // a file that exists.
        val photo = File(app.cacheDir, "me.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The gallery click started an activity for a result. Its intent is answered with
        // RESULT_OK and the photo's file URI, as a picker would return it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        ui.settle()
        ui.clickText("Continue")
        ui.awaitText("Display Name")
        ui.typeInto("Display Name", "Alice")
        ui.clickText("Next")
        ui.awaitText("CONGRATULATIONS!")
        ui.clickText("Next")
        ui.awaitText("Pay")
        ui.clickText("Skip")
        ui.awaitText("Chats")
        assertEquals("LT$digits" to "Alice", prefs.getPin() to prefs.getDisplayName())
        // The account is expected to be Elite even though payment was skipped at the "Pay" screen.
        assertTrue(prefs.isRegistered() && prefs.isElite())
        // The server's public profile having a picture URL shows that the photo upload went
        // through.
        assertTrue(runBlocking { api.getPublicProfile("LT$digits").body()!!.profile_pic_url } != null)
    }

    @Test
    fun anEmptyEmailAndAWrongCodeShowTheirMessages() {
        val email = "${UUID.randomUUID()}@mail.example"
        launch()
        ui.awaitText("Choose your language")
        ui.clickText("Continue")
        ui.awaitText("New User")
        ui.clickText("New User")
        // Pressing Next with the email field still empty has to produce the send-failure message.
        ui.clickText("Next")
        ui.awaitText("Could not send the email. Please try again.")
        ui.typeInto("Email Address", email)
        ui.clickText("Next")
        ui.awaitText("Verify")
        val code = LocalServer.lastCode(email)
        // The code typed is always different from the real one: "4321" if the real code is "1234",
        // and "1234" otherwise.
        ui.typeInto("Verification code", if (code == "1234") "4321" else "1234")
        ui.clickText("Verify")
        ui.awaitText("Invalid OTP code. Please try again.")
    }

    @Test
    fun theEliteCheckoutStaysUnpaidAndItsReturnLinkReportsThePendingOrder() {
        val activity = launch()
        register("${UUID.randomUUID()}@mail.example", LocalServer.freshPin().removePrefix("LT"))
        ui.awaitText("Skip")
        ui.clickText("Skip")
        ui.awaitText("Display Name")
        ui.typeInto("Display Name", "Bob")
        ui.clickText("Next")
        ui.awaitText("CONGRATULATIONS!")
        ui.clickText("Next")
        ui.awaitText("Pay")
        ui.clickText("Pay")
        ui.awaitText("Referral code")
        ui.clickText("Continue")
        var opened: Intent? = null
        ui.await("the checkout link opening") {
            // Each poll takes the next started activity, keeps it only if it is a VIEW intent, and
            // otherwise falls back to the one already found, so a later empty poll does not clear
            // it.
            opened = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: opened
            opened != null
        }
        // The pending order has to be saved by the time the checkout link opens, and its id is
        // reused in the return link below.
        val order = checkNotNull(prefs.pendingEliteOrder()) { "no pending order" }
        assertTrue(opened!!.dataString!!.startsWith("https://www.checkout.example/"))

        // as a phone delivers a link to the running single-top activity: paused, the new intent, resumed
        activity.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chatapp.example/payment-return.html?order=$order"))).resume()
        ui.await("the pending order's notice") {
 ShadowToast.getTextOfLatestToast() == "Waiting for PayFast confirmation." }
        // The return link alone does not settle the order: after the notice it is still pending
        // under the same id.
        assertEquals(order, prefs.pendingEliteOrder())
    }

    @Test
    fun theAppLockAsksForThePinAWrongOneCountsAndTheRightOneOpensHome() {
        val pin = LocalServer.freshPin()
        val signing = sodium.cryptoSignKeypair()!!
        // This signs up an account on the server with a freshly generated signing key. The lines
        // that follow then store on the phone what a finished registration would leave there,
        // before any screen is shown.
        val account = LocalServer.signUp(api, "${UUID.randomUUID()}@mail.example", pin, signing.publicKey.asHexString.lowercase())
        prefs.setJwtToken(account.token)
        prefs.saveUserId(account.user_id)
        prefs.saveLetsTalkhPin(pin)
        prefs.saveIdentityPublicKeyHex(signing.publicKey.asHexString.lowercase())
        prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
        // The master key is derived from the password typed at unlock below, and a wrong password
        // has to fail against it.
        PinKeyDerivation(prefs, KeyStoreManager()).setupMasterKey("secretpass1")
        prefs.setAppLockEnabled(true)
        // Both the lock and the registered flag are set before launch, so MainActivity opens on
        // "Unlock" rather than on onboarding.
        prefs.setRegistered(true)

        launch()
        ui.awaitText("Unlock")
        ui.typeInto("Security PIN", "wrongpass1")
        ui.clickText("Unlock")
        ui.awaitText("Could not unlock with this PIN (4 attempts remaining)")
        // One wrong password gives a failed count of 1, and the message reports 4 attempts
        // remaining.
        assertEquals(1, prefs.getFailedAuthCount())
        ui.typeInto("Security PIN", "secretpass1")
        ui.clickText("Unlock")
        ui.awaitText("Chats")
    }

    @Test
    fun anAccountIsRecoveredOnANewPhoneWithItsRecoveryCode() {
        val pin = LocalServer.freshPin()
        val email = "${UUID.randomUUID()}@mail.example"
        val signing = sodium.cryptoSignKeypair()!!
        // This account exists only on the server, and the phone's preferences start empty, as on a
        // new phone.
        LocalServer.signUp(api, email, pin, signing.publicKey.asHexString.lowercase())

        launch()
        ui.awaitText("Choose your language")
        ui.clickText("Continue")
        ui.awaitText("Existing User")
        ui.clickText("Existing User")
        ui.typeInto("Registered email", email)
        ui.typeInto("Account PIN", pin)
        ui.clickText("Continue")
        // The test builds the recovery code itself from the PIN and the secret key's hex, as the
        // user would have saved it.
        ui.typeInto("Master recovery code", AccountMasterKey.encode(pin, signing.secretKey.asHexString))
        ui.clickText("Verify")
        ui.awaitText("Account recognised")
        ui.clickText("Skip")
        ui.typeInto("App password", "secretpass1")
        ui.typeInto("Confirm password", "secretpass1")
        ui.clickText("Restore account")
        ui.awaitText("Chats")
        assertTrue(prefs.isRegistered())
        // Both sides of the key comparison are lowercased, so the restored public key is matched
        // regardless of the letter case of its hex.
        assertEquals(pin to signing.publicKey.asHexString.lowercase(), prefs.getPin() to prefs.getIdentityPublicKeyHex()?.lowercase())
    }
}
