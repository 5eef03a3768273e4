package com.zenrovex.letstalkh.ui

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.AccountMasterKey
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The onboarding and the unlock, through the app's screens as MainActivity shows them, against the local server. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SecurePreferences(app)
    private val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))))
    private val sodium = LazySodiumAndroid(SodiumAndroid())

    init {
        LocalServer.start()
    }

    @After
    fun close() = ui.close()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun theAppLockAsksForThePinAWrongOneCountsAndTheRightOneOpensHome() {
        val pin = "LT%06d".format((0..999_999).random())
        val signing = sodium.cryptoSignKeypair()!!
        val account = LocalServer.signUp(api, "${UUID.randomUUID()}@mail.example", pin, signing.publicKey.asHexString.lowercase())
        prefs.setJwtToken(account.token)
        prefs.saveUserId(account.user_id)
        prefs.saveLetsTalkhPin(pin)
        prefs.saveIdentityPublicKeyHex(signing.publicKey.asHexString.lowercase())
        prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
        PinKeyDerivation(prefs, KeyStoreManager()).setupMasterKey("secretpass1")
        prefs.setAppLockEnabled(true)
        prefs.setRegistered(true)

        launch()
        ui.awaitText("Unlock")
        ui.typeInto("Security PIN", "wrongpass1")
        ui.clickText("Unlock")
        ui.awaitText("Could not unlock with this PIN (4 attempts remaining)")
        assertEquals(1, prefs.getFailedAuthCount())
        ui.typeInto("Security PIN", "secretpass1")
        ui.clickText("Unlock")
        ui.awaitText("Chats")
    }

    @Test
    fun anAccountIsRecoveredOnANewPhoneWithItsRecoveryCode() {
        val pin = "LT%06d".format((0..999_999).random())
        val email = "${UUID.randomUUID()}@mail.example"
        val signing = sodium.cryptoSignKeypair()!!
        LocalServer.signUp(api, email, pin, signing.publicKey.asHexString.lowercase())

        launch()
        ui.awaitText("Choose your language")
        ui.clickText("Continue")
        ui.awaitText("Existing User")
        ui.clickText("Existing User")
        ui.typeInto("Registered email", email)
        ui.typeInto("Account PIN", pin)
        ui.clickText("Continue")
        ui.typeInto("Master recovery code", AccountMasterKey.encode(pin, signing.secretKey.asHexString))
        ui.clickText("Verify")
        ui.awaitText("Account recognised")
        ui.clickText("Skip")
        ui.typeInto("App password", "secretpass1")
        ui.typeInto("Confirm password", "secretpass1")
        ui.clickText("Restore account")
        ui.awaitText("Chats", seconds = 30)
        assertTrue(prefs.isRegistered())
        assertEquals(pin to signing.publicKey.asHexString.lowercase(), prefs.getPin() to prefs.getIdentityPublicKeyHex()?.lowercase())
    }
}
