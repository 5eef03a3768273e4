/*
 * Drives the contacts screens of a Robolectric-run MainActivity as Alice, while Bob's side is
 * played by calls to the local server's API. Each test signs Alice in and builds the activity. It
 * then clicks, types into and waits for Compose nodes by their text or content description through
 * ComposeUi. The server and the contact table are checked where the screens can't show the
 * outcome. System pickers are answered through Robolectric's activity shadow, a swipe is sent as
 * raw touch events, and the NFC service is fed raw commands. After each test the repository's
 * connection and database are torn down.
 */
package com.zenrovex.letstalkh.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.TestAccount
import com.zenrovex.letstalkh.data.ContactQr
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.data.nfc.ContactNfcProtocol
import com.zenrovex.letstalkh.data.nfc.ContactNfcService
import com.zenrovex.letstalkh.ui.screens.contacts.createContactQrBitmap
import com.zenrovex.letstalkh.ui.screens.contacts.decodeContactQrImage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/** Contacts through the app's screens: Alice's phone is the app, Bob another account of the local server. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val ui = ComposeUi()
    /**
     * The Robolectric application, cast to the app's own class so that its chatRepository, with
     * its DAOs and connection, can be reached.
     */
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val alice = TestAccount("Alice")
    private val bob = TestAccount("Bob")

    @After
    fun close() {
        ui.close()
        // The app's socket and database end with the test; the next test's app has its own.
        app.chatRepository.disconnect()
        // The socket is disconnected first, so it stops before its database is destroyed.
        app.chatRepository.databaseHolder.destroy()
    }

    /** Alice's phone, registered without the app lock, opened at home, or by an [intent] from outside. */
    private fun openAt(intent: Intent? = null): MainActivity {
        // Alice is signed in before the activity is built, so the activity starts with her account
        // already on the phone.
        alice.signInOnThisPhone(app)
        // setup() runs the activity through create, start, resume and visible. A null intent gives
        // the default launch intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Only a plain launch waits for home. With an intent, the caller waits for whatever screen
        // that intent leads to.
        if (intent == null) ui.awaitText("Chats")
        return activity
    }

    /** Bob asks Alice to connect. */
    private fun bobAsksAlice() = runBlocking { check(bob.api.sendContactRequest(SendContactRequestBody(bob.pin, alice.pin, "")).isSuccessful) }

    /** The picker the app opened last answers with [file]. */
    private fun answerPicker(activity: Activity, file: File) {
        // Pops the latest activity the app started for a result, so each picker is answered once.
        // If none was started, this is null and the next line throws.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The answer goes back with the picker's own intent so that it is matched to that request,
        // and it carries the file's URI as its data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.settle()
    }

    /** Drags the row showing [text] from the window's right edge to its left one, as a finger would. */
    private fun swipeToStart(activity: Activity, text: String) {
        // The row's vertical centre in window coordinates. It is found among unmerged nodes so
        // that the text node itself matches, and first() throws if no node shows the text.
        val y = ui.nodes(merged = false).first { ui.textOf(it) == text }.boundsInWindow.center.y
        val view = activity.window.decorView
        // All events share this down time, because every event of a gesture carries the time of
        // its ACTION_DOWN.
        val down = SystemClock.uptimeMillis()
        // Eleven events are sent: a down at step 0, nine moves, and an up at step 10.
        for (step in 0..10) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // x falls from 95% of the width to 0 in tenths. In a 1000-pixel-wide window, step 0 is
            // at 950, step 5 at 475 and step 10 at 0. The last argument is the meta state, with no
            // keys pressed.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, view.width * (1 - step / 10f) * 0.95f, y, 0))
            // The UI settles after each event, so every move is handled before the next one
            // arrives.
            ui.settle(16)
        }
        ui.settle()
    }

    @Test
    fun aliceAddsBobByPinAnUnknownPinIsRefusedAndBobAcceptingPutsHimInHerContacts() {
        val activity = openAt()
        ui.clickText("Menu")
        ui.clickText("New Contact")
        ui.awaitText("Contacts")
        ui.clickText("Menu")
        ui.clickText("Add contact")
        ui.clickText("Add By PIN")
        ui.awaitText("Search contact")
        // The test relies on freshPin giving a PIN that no account holds. The field takes only the
        // digits, and the refusal names the PIN with its LT prefix again.
        val nobody = LocalServer.freshPin().removePrefix("LT")
        ui.typeInto("Contact PIN digits", nobody)
        ui.awaitText("No LetsTalkh account has the PIN LT$nobody.")
        ui.typeInto("Contact PIN digits", bob.pin.removePrefix("LT"))
        ui.awaitText("Send request")
        ui.clickText("Send request")
        ui.awaitText("Done")

        // single() fails unless Bob has exactly one received request, which must be the one Alice
        // just sent.
        val request = runBlocking { bob.api.getContactRequests(bob.pin, "received").body()!!.requests.single() }
        // Bob accepts on the server while Alice's screen still shows Done, so her phone learns of
        // it only through its own watch.
        runBlocking { bob.api.respondToContactRequest(request.id, RespondToRequestBody("accept", bob.pin)) }
        ui.clickText("Done")
        // back home, whose watch of her sent requests takes the accepted one in as a contact
        ui.awaitText("Contacts on LetsTalkh")
        activity.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("Chats")
        // Waits until Bob's PIN is stored in the contact table, and only then checks that the list
        // shows him.
        ui.await("the accepted request") { runBlocking { app.chatRepository.contactDao.getContactByPin(bob.pin) } != null }
        ui.clickText("Menu")
        ui.clickText("New Contact")
        // Any text containing the PIN passes, so a row that shows it inside a longer text also
        // counts.
        ui.await("Bob among her contacts") { ui.texts().any { bob.pin in it } }
    }

    @Test
    fun bobsRequestOpenedFromRequestUpdatesAndAcceptedPutsHimInHerContacts() {
        // Bob's request is on the server before Alice's phone opens.
        bobAsksAlice()
        val activity = openAt()
        ui.clickText("Menu")
        ui.clickText("Request Updates")
        ui.awaitText("Bob")
        ui.clickText("Bob")
        ui.awaitText("Accept")
        ui.clickText("Accept")
        ui.awaitText("Your message") // the chat with Bob opens
        // Back from the chat returns to the request, now shown as Accepted. A second back reaches
        // home.
        activity.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("Accepted")
        activity.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("Chats")
        ui.clickText("Menu")
        ui.clickText("New Contact")
        ui.await("Bob among her contacts") { bob.pin in ui.texts() }
    }

    @Test
    fun aDeclinedRequestShowsAsDeclined() {
        bobAsksAlice()
        openAt()
        ui.clickText("Menu")
        ui.clickText("Request Updates")
        ui.awaitText("Bob")
        ui.clickText("Bob")
        ui.awaitText("Decline")
        ui.clickText("Decline")
        ui.awaitText("Declined")
    }

    @Test
    fun myQrCodeShowsAndItsSavedImageIsReadBackWhileBobsCodeFromTheGalleryOffersBob() {
        val activity = openAt()
        ui.clickText("Menu")
        ui.clickText("Settings")
        ui.clickText("My QR code")
        ui.awaitText(alice.pin)
        // The code's image is matched by a content description that contains the phrase.
        ui.await("my QR code") { ui.nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("My contact QR code") == true } }
        // Both the save picker and the gallery picker below are answered with this file, so the
        // image the app wrote is the one it reads back.
        val mine = File(app.cacheDir, "mine.png")
        ui.clickText("QR options")
        ui.clickText("Save QR code")
        answerPicker(activity, mine)
        ui.awaitText("QR code saved.")
        ui.clickText("Scan code")
        ui.clickText("Choose QR image from Gallery")
        answerPicker(activity, mine)
        // Reading back Alice's own code is refused instead of being offered as a contact.
        ui.awaitText("You cannot add yourself")
        val bobs = File(app.cacheDir, "bob.png").apply {
            // Bob's code is drawn by the app's own QR renderer from his PIN and public key. PNG is
            // lossless, so the quality argument of 100 has no effect.
            outputStream().use { createContactQrBitmap(ContactQr.encode(bob.pin, bob.publicHex)).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        ui.clickText("Choose QR image from Gallery")
        answerPicker(activity, bobs)
        ui.awaitText("Send request")
        ui.awaitText(bob.pin)
    }

    @Test
    fun aSavedCodeWhoseModulesMisleadTheFinderSearchIsStillReadBack() {
        // with this key the search for the finder patterns misses the code in the clean saved image
        val content = ContactQr.encode("LT656835", "e6b06f81d890ffec3d3494e301782882802111423b83b3acd78f49f3fac5daaa")
        val logo = BitmapFactory.decodeResource(app.resources, R.drawable.letstalkh_logo)
        // Unlike Bob's code above, this one is drawn with the app's logo.
        val saved = File(app.cacheDir, "code.png").apply { outputStream().use { createContactQrBitmap(content, logo).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The decoder must return the exact encoded text, not just a matching PIN.
        assertEquals(content, decodeContactQrImage(app, Uri.fromFile(saved)))
    }

    @Test
    fun anInvitationLinkOpenedFromOutsideOffersThatContact() {
        // An ACTION_VIEW intent for Bob's invitation link, as another app would send it. openAt
        // skips waiting for home here.
        openAt(Intent(Intent.ACTION_VIEW, Uri.parse(ContactQr.invitationLink(bob.pin))))
        ui.awaitText("Send request")
        ui.awaitText(bob.pin)
    }

    @Test
    fun theNfcServiceAnswersAReaderWithMyContactCard() {
        // These three shadow settings make NFC hardware, host card emulation and an enabled
        // adapter visible to the app before it opens.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        openAt()
        ui.clickText("Menu")
        ui.clickText("New Contact")
        ui.clickText("Menu")
        ui.clickText("Add contact")
        ui.clickText("Add By NFC")
        ui.clickText("Share my contact")
        ui.awaitText("Ready to share")
        // The card-emulation service is built on its own, outside the activity, and is fed
        // commands the way a reader would send them.
        val service = Robolectric.buildService(ContactNfcService::class.java).create().get()
        val ok = ContactNfcProtocol.ok()
        // An ISO 7816-4 SELECT by name: class 0, instruction A4, P1 4, P2 0 and a length of 8,
        // then the AID's hex pairs as bytes and a trailing 0 for the expected length. The length
        // byte assumes an eight-byte AID.
        assertArrayEquals(ok, service.processCommandApdu(byteArrayOf(0, 0xA4.toByte(), 4, 0, 8) + ContactNfcProtocol.aid.chunked(2).map { it.toInt(16).toByte() } + 0, null))
        // The second command returns Alice's invitation bytes with the ok status appended after
        // them.
        val card = service.processCommandApdu(byteArrayOf(0x80.toByte(), 0x10, 0, 0, 0), null)
        assertArrayEquals(ContactNfcProtocol.invitation(alice.pin, alice.publicHex).toByteArray() + ok, card)
        // A third command, with no length byte, is answered by ok alone. After it, the screen
        // reports the contact as shared.
        assertArrayEquals(ok, service.processCommandApdu(byteArrayOf(0x80.toByte(), 0x12, 0, 0), null))
        ui.awaitText("Contact shared. The other person can now review it.")
    }

    @Test
    fun deletingAContactRemovesItFromTheList() {
        // Bob asks and Alice accepts through the API before her phone opens, so the contacts list
        // can show Bob without any step on the screens.
        bobAsksAlice()
        runBlocking {
            val request = alice.api.getContactRequests(alice.pin, "received").body()!!.requests.single()
            alice.api.respondToContactRequest(request.id, RespondToRequestBody("accept", alice.pin))
        }
        val activity = openAt()
        ui.clickText("Menu")
        ui.clickText("New Contact")
        ui.awaitText("Bob")
        // The swipe only asks for confirmation; the contact goes once Delete is clicked.
        swipeToStart(activity, "Bob")
        ui.awaitText("Delete contact?")
        ui.clickText("Delete")
        ui.await("Bob gone from her contacts") { "Bob" !in ui.texts() }
    }
}
