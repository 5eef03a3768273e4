package com.zenrovex.letstalkh.service

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.call.CallHistoryRepository
import com.zenrovex.letstalkh.call.CallerPhotoRepository
import com.zenrovex.letstalkh.call.GroupCallManager
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.crypto.group.SenderKeyDistribution
import com.zenrovex.letstalkh.crypto.group.SenderKeyProtocol
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyGenerator
import com.zenrovex.letstalkh.crypto.prekeys.PreKeyUploader
import com.zenrovex.letstalkh.crypto.ratchet.DoubleRatchet
import com.zenrovex.letstalkh.crypto.x3dh.X3DHKeyAgreement
import com.zenrovex.letstalkh.data.network.AuthInterceptor
import com.zenrovex.letstalkh.data.network.IdentityProofClient
import com.zenrovex.letstalkh.data.network.IdentityRepairCoordinator
import com.zenrovex.letstalkh.data.repository.ChatRepository
import com.zenrovex.letstalkh.data.repository.GroupRepository
import com.zenrovex.letstalkh.di.AppModule
import com.zenrovex.letstalkh.di.CoilModule
import com.zenrovex.letstalkh.di.DatabaseModule
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.media.LocalMessageTranslator
import com.zenrovex.letstalkh.media.TalkAndFlipEngine
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.SelfDestructManager
import com.zenrovex.letstalkh.ui.navigation.CallSignalingCoordinator
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * After the phone boots, BootReceiver (declared in the manifest) starts BackgroundSyncService, which opens the
 * database without the PIN (no app lock) and connects the chat, and says so in its ongoing notification.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BackgroundSyncTest.App::class)
class BackgroundSyncTest {
    /** Stands in for the app's Hilt component until LetsTalkhApplication compiles: the service's injector. */
    class App : Application(), GeneratedComponentManager<Any> {
        lateinit var injector: BackgroundSyncService_GeneratedInjector
        override fun generatedComponent(): Any = object : GeneratedComponent, ServiceComponentManager.ServiceComponentBuilderEntryPoint {
            override fun serviceComponentBuilder() = object : ServiceComponentBuilder {
                override fun service(service: Service) = this
                override fun build(): ServiceComponent = object : ServiceComponent, BackgroundSyncService_GeneratedInjector by injector {}
            }
        }
    }

    private val context = RuntimeEnvironment.getApplication() as App
    private val prefs = SecurePreferences(context)
    private val client = NetworkModule.provideOkHttpClient(AuthInterceptor(prefs))
    private val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(client))
    private val sodium = LazySodiumAndroid(SodiumAndroid())

    @Test
    fun afterBootTheBackgroundServiceOpensTheDatabaseAndConnects() {
        LocalServer.start()
        // a registered phone without app lock: account, identity and the PIN-wrapped database key
        val email = "${UUID.randomUUID()}@mail.example"
        val pin = "LT%06d".format((0..999_999).random())
        val signing = sodium.cryptoSignKeypair()!!
        val registered = LocalServer.signUp(api, email, pin, signing.publicKey.asHexString.lowercase())
        prefs.setJwtToken(registered.token)
        prefs.saveUserId(registered.user_id)
        prefs.saveLetsTalkhPin(pin)
        prefs.saveIdentityPublicKeyHex(signing.publicKey.asHexString.lowercase())
        prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
        val keys = PinKeyDerivation(prefs, KeyStoreManager())
        keys.setupMasterKey("1234")
        prefs.setRegistered(true)

        // the app's parts, as the Dagger component builds them
        val holder = DatabaseModule.provideDatabaseHolder(context)
        val scope = AppModule.provideApplicationScope()
        val history = CallHistoryRepository(context, holder, scope)
        val generator = PreKeyGenerator(sodium, KeyStoreManager(), holder)
        val repair = IdentityRepairCoordinator(api, PreKeyUploader(api, generator, holder, sodium), prefs, IdentityProofClient(api, sodium))
        val senderKeys = SenderKeyDistribution(sodium)
        val rotation = GroupKeyRotationManager(sodium, holder, senderKeys)
        val mediaClient = NetworkModule.provideMediaOkHttpClient(AuthInterceptor(prefs))
        val mediaApi = NetworkModule.provideMediaLetsTalkhApi(NetworkModule.provideMediaRetrofit(mediaClient))
        lateinit var chats: ChatRepository
        // built on first use, as Dagger's Lazy does: the database opens only in the service
        val groups by lazy { GroupRepository(api, holder.groupDao(), holder.groupSettingsDao(), prefs, rotation, { chats }, holder) }
        chats = ChatRepository(
            context, holder, DoubleRatchet(sodium), api, { groups }, history, mediaApi, mediaClient, X3DHKeyAgreement(sodium),
            generator, prefs, sodium, MessageNotificationManager(context, prefs), SenderKeyProtocol(sodium), senderKeys, rotation,
            TalkAndFlipEngine(context, prefs, client), LocalMessageTranslator(), repair, scope, { error("no statuses here") },
        )
        val photos = CallerPhotoRepository(context, api, prefs, { holder.contactDao() }, CoilModule.provideImageLoader(context, client, prefs))
        val calls = AppModule.provideVoiceCallManager(context, AppModule.provideCallStateManager(history), scope, api, repair, photos)
        val selfDestruct = SelfDestructManager(context, prefs, holder, { chats }, api, sodium)
        context.injector = object : BackgroundSyncService_GeneratedInjector {
            override fun injectBackgroundSyncService(service: BackgroundSyncService) = BackgroundSyncService_MembersInjector.create(
                { chats }, { CallSignalingCoordinator(context, calls, chats, prefs, history, scope) },
                { GroupCallManager(context, chats, { groups }, holder, prefs, api, calls, history, scope) },
                { BackgroundSessionInitializer(prefs, keys, holder, selfDestruct) },
            ).injectMembers(service)
        }

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(context).nextStartedService
        assertEquals(BackgroundSyncService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BackgroundSyncService::class.java, started).create().startCommand(0, 1).get()

        val shown = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun status() = shown.allNotifications.singleOrNull()?.extras?.getString("android.text")
        val deadline = System.currentTimeMillis() + 15_000
        while (status() != "Receiving messages and calls in background" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Receiving messages and calls in background", status())
        assertTrue(holder.isInitialized())

        service.onDestroy()
        holder.destroy()
    }
}
