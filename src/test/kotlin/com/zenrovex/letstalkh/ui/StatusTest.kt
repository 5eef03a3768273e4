package com.zenrovex.letstalkh.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Statuses through the app's screens: Alice's phone is the app, an account of the local server. */
@RunWith(RobolectricTestRunner::class)
class StatusTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val prefs = SecurePreferences(app)
    private val sodium = LazySodiumAndroid(SodiumAndroid())

    init {
        LocalServer.start()
    }

    @After
    fun close() {
        ui.close()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    /** Alice's phone, registered without the app lock, opened on the Status tab. */
    private fun openStatusTab(): MainActivity {
        val pin = "LT%06d".format((0..999_999).random())
        val signing = sodium.cryptoSignKeypair()!!
        val registered = LocalServer.signUp(
            NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(OkHttpClient())),
            "alice.${UUID.randomUUID()}@mail.example", pin, signing.publicKey.asHexString.lowercase(),
        )
        prefs.setJwtToken(registered.token)
        prefs.saveUserId(registered.user_id)
        prefs.saveLetsTalkhPin(pin)
        prefs.saveIdentityPublicKeyHex(signing.publicKey.asHexString.lowercase())
        prefs.saveIdentityPrivateKeyHex(signing.secretKey.asHexString)
        PinKeyDerivation(prefs, KeyStoreManager()).setupMasterKey("secretpass1")
        prefs.setRegistered(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui.awaitText("Chats")
        ui.clickText("Status")
        ui.awaitText("Tap to add status update")
        return activity
    }

    private fun myStatuses(): List<StatusEntity> = runBlocking { app.chatRepository.databaseHolder.statusDao().getMyStatuses() }

    /** Answers the picker the app opened last with [file], as the system's picker does. */
    private fun pick(activity: Activity, file: File) {
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.settle()
    }

    @Test
    fun aTextStatusIsPostedFromTheStatusTabAndShowsInMyStatus() {
        openStatusTab()
        ui.clickText("Text Status")
        ui.typeInto("Status text", "Off to the mountains")
        ui.clickText("Background colour")
        ui.clickText("Send status")
        ui.await("back on the Status tab with my status") { ui.texts().any { it.startsWith("Today, ") } }
        val status = myStatuses().single()
        assertEquals(listOf("TEXT", "Off to the mountains", 1L), listOf(status.type, status.text, status.backgroundColor))
        ui.clickText("My Status")
        ui.awaitText("Off to the mountains")
    }

    @Test
    fun aPhotoFromTheGalleryIsPostedWithAFilterAndACaption() {
        val activity = openStatusTab()
        val photo = File(app.cacheDir, "beach.png").apply {
            outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        ui.clickText("Camera Status")
        ui.awaitText("Photo")
        ui.clickText("Gallery")
        pick(activity, photo)
        ui.awaitText("Say something before you send?")
        ui.clickText("Filters")
        ui.awaitText("Warm")
        ui.clickText("Warm")
        ui.typeInto("Caption", "At the beach")
        ui.clickText("Send")
        ui.await("back on the Status tab with my photo", seconds = 60) { ui.texts().any { it.startsWith("Today, ") } }
        val status = myStatuses().single()
        assertEquals(listOf("IMAGE", "At the beach"), listOf(status.type, status.caption))
    }

    @Test
    fun anAudioStatusIsPostedFromAChosenClip() {
        val activity = openStatusTab()
        val clip = File(app.cacheDir, "hello.m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        ui.clickText("Audio Status")
        ui.clickText("Choose audio")
        pick(activity, clip)
        ui.awaitText("Audio ready (30s)")
        ui.typeInto("Add a caption", "Listen")
        ui.clickText("Send status")
        ui.await("back on the Status tab with my audio", seconds = 60) { ui.texts().any { it.startsWith("Today, ") } }
        val status = myStatuses().single()
        assertEquals(listOf("AUDIO", "Listen"), listOf(status.type, status.caption))
    }

    @Test
    fun myStatusShowsWhoViewedItAndIsDeletedFromTheViewer() {
        openStatusTab()
        ui.clickText("Text Status")
        ui.typeInto("Status text", "Gone soon")
        ui.clickText("Send status")
        ui.await("my status") { ui.texts().any { it.startsWith("Today, ") } }
        ui.clickText("My Status")
        ui.awaitText("👁 0")
        ui.clickText("🗑")
        ui.awaitText("Delete status?")
        ui.clickText("Delete")
        ui.awaitText("Tap to add status update")
        ui.await("the status deleted") { myStatuses().isEmpty() }
    }
}
