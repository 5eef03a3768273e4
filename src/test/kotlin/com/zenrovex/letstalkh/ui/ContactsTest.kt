package com.zenrovex.letstalkh.ui

import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Contacts through the app's screens: Alice's phone is the app, Bob another account of the local server. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val prefs = SecurePreferences(app)
    private val sodium = LazySodiumAndroid(SodiumAndroid())

    /** An account of the local server, and its API as it calls. */
    private inner class Account(name: String) {
        val pin = "LT%06d".format((0..999_999).random())
        val signing = sodium.cryptoSignKeypair()!!
        val registered = LocalServer.signUp(
            NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(OkHttpClient())),
            "$name.${UUID.randomUUID()}@mail.example", pin, signing.publicKey.asHexString.lowercase(),
        )
        val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${registered.token}").build()) }
            .build()))
    }

    init {
        LocalServer.start()
    }

    @After
    fun close() {
        ui.close()
        // The app's socket and database end with the test; the next test's app has its own.
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    /** Alice's phone, registered as [alice] without the app lock, opened at home. */
    private fun openAt(alice: Account): MainActivity {
        prefs.setJwtToken(alice.registered.token)
        prefs.saveUserId(alice.registered.user_id)
        prefs.saveLetsTalkhPin(alice.pin)
        prefs.saveIdentityPublicKeyHex(alice.signing.publicKey.asHexString.lowercase())
        prefs.saveIdentityPrivateKeyHex(alice.signing.secretKey.asHexString)
        PinKeyDerivation(prefs, KeyStoreManager()).setupMasterKey("secretpass1")
        prefs.setRegistered(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui.awaitText("Chats")
        return activity
    }

    @Test
    fun aliceAddsBobByPinAnUnknownPinIsRefusedAndBobAcceptingPutsHimInHerContacts() {
        val alice = Account("alice")
        val bob = Account("bob")
        val activity = openAt(alice)
        ui.clickText("Menu")
        ui.clickText("New Contact")
        ui.awaitText("Contacts")
        ui.clickText("Menu")
        ui.clickText("Add contact")
        ui.clickText("Add By PIN")
        ui.awaitText("Search contact")
        val nobody = generateSequence { "%06d".format((0..999_999).random()) }.first { "LT$it" != bob.pin && "LT$it" != alice.pin }
        ui.typeInto("Contact PIN digits", nobody)
        ui.awaitText("No LetsTalkh account has the PIN LT$nobody.")
        ui.typeInto("Contact PIN digits", bob.pin.removePrefix("LT"))
        ui.awaitText("Send request")
        ui.clickText("Send request")
        ui.awaitText("Done")

        val request = runBlocking { bob.api.getContactRequests(bob.pin, "received").body()!!.requests.single() }
        runBlocking { bob.api.respondToContactRequest(request.id, RespondToRequestBody("accept", bob.pin)) }
        ui.clickText("Done")
        // back home, whose watch of her sent requests takes the accepted one in as a contact
        ui.awaitText("Contacts on LetsTalkh")
        activity.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("Chats")
        ui.await("the accepted request") { runBlocking { app.chatRepository.contactDao.getContactByPin(bob.pin) } != null }
        ui.clickText("Menu")
        ui.clickText("New Contact")
        ui.await("Bob among her contacts") { ui.texts().any { bob.pin in it } }
    }
}
