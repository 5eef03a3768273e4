/*
 * Starts LocalServer and registers a fresh account on it through the app's Retrofit API. It stores
 * the token, user id, PIN, a libsodium signing keypair and a PIN-wrapped master key, then marks
 * the phone registered. Broadcasting BOOT_COMPLETED and idling the main looper must lead the app
 * to request BackgroundSyncService. The test builds that service from the requested intent, polls
 * its single notification's text for up to 15 seconds and requires the chat repository's database
 * holder to be initialised. Both the service and the holder are torn down at the end.
 */
package com.zenrovex.letstalkh.service

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * After the phone boots, BootReceiver (declared in the manifest) starts BackgroundSyncService, which opens the
 * database without the PIN (no app lock) and connects the chat, and says so in its ongoing notification.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    /**
     * The cast works because the test application is LetsTalkhApplication, whose chatRepository
     * the test reads.
     */
    private val context = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val prefs = SecurePreferences(context)
    private val client = NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))
    private val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))
    private val sodium = LazySodiumAndroid(SodiumAndroid())

    @Test
    fun afterBootTheBackgroundServiceOpensTheDatabaseAndConnects() {
        LocalServer.start()
        // a registered phone without app lock: account, identity and the PIN-wrapped database key
        val email = "${UUID.randomUUID()}@mail.example"
        val pin = LocalServer.freshPin()
        val signing = sodium.cryptoSignKeypair()!!
        // A random email gives each run a new account; the public key is sent in lowercase hex,
        // and the same lowercase hex is stored locally below.
        val registered = LocalServer.signUp(api, email, pin, signing.publicKey.asHexString.lowercase())
        prefs.setJwtToken(registered.token)
        prefs.saveUserId(registered.user_id)
        prefs.saveLetsTalkhPin(pin)
        prefs.saveIdentityPublicKeyHex(signing.publicKey.asHexString.lowercase())
        prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
        val keys = PinKeyDerivation(prefs, KeyStoreManager())
        // The master key is wrapped under PIN 1234, yet the service is expected to open the
        // database without being handed that PIN.
        keys.setupMasterKey("1234")
        prefs.setRegistered(true)

        // the app's own parts, from its Dagger component
        val holder = context.chatRepository.databaseHolder

        // The broadcast is delivered on the main looper, which is why the looper is idled next.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow only records start requests; nextStartedService takes the recorded intent,
        // and the service is then built by hand from it.
        val started = shadowOf(context).nextStartedService
        assertEquals(BackgroundSyncService::class.java.name, started.component!!.className)
        // Runs create and then onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(BackgroundSyncService::class.java, started).create().startCommand(0, 1).get()

        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Reads the text of the only notification, or null while zero or several are posted.
        fun status() = shown.allNotifications.singleOrNull()?.extras?.getString("android.text")
        val deadline = System.currentTimeMillis() + 15_000
        // The text may change after the start command returns, so it is polled every 20 ms until
        // it matches or 15 seconds pass.
        while (status() != "Receiving messages and calls in background" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Receiving messages and calls in background", status())
        assertTrue(holder.isInitialized())

        service.onDestroy()
        holder.destroy()
    }
}
