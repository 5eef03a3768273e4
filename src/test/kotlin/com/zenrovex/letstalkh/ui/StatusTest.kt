/*
 * Robolectric tests of the Status tab: Alice's own text, photo, multi-picture and audio statuses
 * are posted through the screens, and statuses, views and replies are exchanged with a peer.
 * openStatusTab signs Alice in and opens the tab. bob() publishes her pre-keys and makes a
 * TestPeer her contact, who then sends controls wrapped in Control and reads what the phone sends
 * back with next. Results are checked in the visible texts, in Alice's own rows of the status
 * table, and in the messages the peer receives.
 */
package com.zenrovex.letstalkh.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.SurfaceViewWithSurface
import com.zenrovex.letstalkh.TestAccount
import com.zenrovex.letstalkh.TestPeer
import com.zenrovex.letstalkh.data.TextMessagePayload
import com.zenrovex.letstalkh.data.status.StatusEntity
import com.zenrovex.letstalkh.data.status.StatusReply
import com.zenrovex.letstalkh.data.status.StatusUpdateDto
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
import org.robolectric.annotation.Config

/** Statuses through the app's screens: Alice's phone is the app, an account of the local server. */
@RunWith(RobolectricTestRunner::class)
class StatusTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication

    @After
    fun close() {
        ui.close()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    /**
     * A new TestAccount is made for each test, since JUnit builds a new instance per test method.
     */
    private val alice = TestAccount("alice")

    /** Alice's phone, registered without the app lock, opened on the Status tab. */
    private fun openStatusTab(): MainActivity {
        // The sign-in must come before the activity is built so that it opens at home. "Tap to add
        // status update" marks the tab as loaded.
        alice.signInOnThisPhone(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui.awaitText("Chats")
        ui.clickText("Status")
        ui.awaitText("Tap to add status update")
        return activity
    }

    /** Bob, among Alice's contacts, able to message her phone. */
    private fun bob(): TestPeer = TestPeer("bob").also {
        alice.publishPhonePreKeys(app)
        it.becomeContactOf(alice, app)
    }

    /** A control as the app writes it ("KIND::body"): sent as is, not as a JSON payload. */
    @JsonAdapter(Control.Adapter::class)
    private class Control(val plaintext: String) {
        class Adapter : TypeAdapter<Control>() {
            /**
             * jsonValue writes the string unquoted and unescaped, so serializing a Control gives
             * exactly its plaintext, such as STATUS_VIEW:: followed by an id.
             */
            override fun write(out: JsonWriter, value: Control) { out.jsonValue(value.plaintext) }
            /**
             * Controls are only encoded; decoding one throws.
             */
            override fun read(input: JsonReader): Control = error("only sent")
        }
    }

    /** Bob publishes a text status to Alice, as the app publishes one; its id. */
    private fun TestPeer.postTextStatus(text: String, at: Long = System.currentTimeMillis()): String {
        // The id is random for each call, so two statuses never share one. A durationSeconds of 3
        // lets the viewer move on to the next status while a test waits.
        val dto = StatusUpdateDto(UUID.randomUUID().toString(), pin, "Bob", type = "TEXT", text = text, timestamp = at, durationSeconds = 3, engagementVersion = 2)
        send(alice, Control("STATUS_UPDATE::STATUS_UPDATE::" + Gson().toJson(dto)))
        return dto.id
    }

    /** The next message to this peer whose plaintext holds [marker] (others skipped); the phone runs meanwhile. */
    private fun TestPeer.next(marker: String): String {
        // Each poll reads the peer's queue with nextMessage(0) until a message holds the marker or
        // a read fails, and runCatching turns a failure into the end of the sequence. Skipped
        // messages are dropped, so calls must follow the order in which the phone sends.
        var found: String? = null
        ui.await("a message to $pin holding $marker") {
            found = generateSequence { runCatching { nextMessage(0) }.getOrNull()?.second }.firstOrNull { marker in it }
            found != null
        }
        return found!!
    }

    private fun myStatuses(): List<StatusEntity> = runBlocking { app.chatRepository.databaseHolder.statusDao().getMyStatuses() }

    /** Answers the picker the app opened last with [file] and any [more], as the system's picker does. */
    private fun pick(activity: Activity, file: File, vararg more: File) {
        // With more files, clipData lists the first file and then each of the rest, while data
        // still holds only the first. With one file, no clipData is set.
        val picker = shadowOf(activity).nextStartedActivityForResult
        val result = Intent().setData(Uri.fromFile(file))
        if (more.isNotEmpty()) result.clipData = ClipData.newRawUri(null, Uri.fromFile(file)).apply { more.forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        ui.settle()
    }

    /** A picture of one colour in the app's cache, as a gallery holds it. */
    private fun picture(name: String, color: Int) = File(app.cacheDir, "$name.png").apply {
        // A 120 × 80 bitmap of the one colour is written as PNG, which ignores the quality
        // argument.
        outputStream().use { Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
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
        val photo = picture("beach", Color.BLUE)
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
    @Config(shadows = [SurfaceViewWithSurface::class])
    fun twoPicturesFromTheGalleryArePostedAndTheEditorClosesToTheStatusTab() {
        val activity = openStatusTab()
        ui.clickText("Camera Status")
        ui.awaitText("Photo")
        ui.clickText("Gallery")
        pick(activity, picture("beach", Color.BLUE), picture("hills", Color.GREEN))
        ui.awaitText("Say something before you send?")
        ui.clickText("Send")
        ui.await("back on the Status tab with my pictures", seconds = 60) { ui.texts().any { it.startsWith("Today, ") } }
        assertEquals(listOf("IMAGE", "IMAGE"), myStatuses().map { it.type })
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

    @Test
    fun aContactsStatusesAreSeenInTheTabAndViewerOneAfterTheOtherLikedAndRepliedTo() {
        openStatusTab()
        val bob = bob()
        val first = bob.postTextStatus("At the crag", System.currentTimeMillis() - 60_000)
        bob.postTextStatus("On the summit")
        ui.awaitText("Bob")
        ui.clickText("Bob")
        ui.awaitText("At the crag")
        ui.clickText("Like status")
        assertTrue(first in bob.next("STATUS_VIEW::"))
        assertTrue(first in bob.next("STATUS_REACTION::"))
        // the first one's time runs out and the viewer goes on to the next
        ui.awaitText("On the summit")
        ui.clickText("Reply")
        ui.typeInto("Write a reply", "Great view!")
        ui.clickText("Send reply")
        val reply = Gson().fromJson(bob.next("STATUS_REPLY"), TextMessagePayload::class.java)
        assertEquals("STATUS_REPLY", reply.type)
        assertEquals("Great view!", Gson().fromJson(reply.text, StatusReply::class.java).text)
        bob.close()
    }

    @Test
    fun aContactsViewShowsAmongMyStatusViewers() {
        openStatusTab()
        val bob = bob()
        ui.clickText("Text Status")
        ui.typeInto("Status text", "Who saw this?")
        ui.clickText("Send status")
        ui.await("my status") { ui.texts().any { it.startsWith("Today, ") } }
        bob.send(alice, Control("STATUS_VIEW::" + myStatuses().single().id))
        ui.clickText("My Status")
        ui.awaitText("👁 1")
        ui.clickText("👁 1")
        ui.await("Bob among the viewers") { ui.texts().any { bob.pin in it } }
        bob.close()
    }

    @Test
    fun aStatusWhoseDayIsOverIsGoneFromTheTab() {
        openStatusTab()
        val bob = bob()
        bob.postTextStatus("Yesterday's news", System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        bob.postTextStatus("Fresh")
        ui.awaitText("Bob")
        ui.clickText("Bob")
        ui.awaitText("Fresh")
        assertTrue("Yesterday's news" !in ui.texts())
        bob.close()
    }
}
