package com.zenrovex.letstalkh.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.TestAccount
import com.zenrovex.letstalkh.TestPeer
import com.zenrovex.letstalkh.security.SecurePreferences
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The home screen's chat list: Alice's phone is the app; Bob and Carol write to her from their own sockets. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    private val alice = TestAccount("Alice")
    private val bob = TestPeer("Bob")
    private val carol = TestPeer("Carol")

    @After
    fun close() {
        bob.close()
        carol.close()
        ui.close()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    private lateinit var home: MainActivity

    private fun shows(description: String) =
        ui.nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }

    /** Alice's phone at home, Bob and Carol among her contacts, each having written to her. */
    private fun openWithChats() {
        alice.signInOnThisPhone(app)
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui.awaitText("Chats")
        alice.publishPhonePreKeys(app)
        bob.becomeContactOf(alice, app)
        carol.becomeContactOf(alice, app)
        bob.sendText(alice, "are you coming?")
        bob.sendText(alice, "the train leaves at six")
        carol.sendText(alice, "lunch tomorrow")
        ui.awaitText("the train leaves at six")
        ui.awaitText("lunch tomorrow")
    }

    @Test
    fun eachChatShowsItsLastMessageAndUnreadCountAndSearchFiltersTheList() {
        openWithChats()
        ui.await("Bob's two unread") { "2" in ui.texts() && "1" in ui.texts() }
        ui.clickText("Search")
        ui.typeInto("Search chats", "lunch")
        ui.await("only Carol's chat") { "lunch tomorrow" in ui.texts() && "the train leaves at six" !in ui.texts() }
    }

    @Test
    fun theSelectionToolbarPinsMutesFavouritesArchivesAndBlocksAtOnce() {
        openWithChats()
        ui.longClickText("lunch tomorrow")
        ui.clickText("Pin chat")
        ui.await("Carol's chat pinned") { shows("Pinned") }
        ui.longClickText("lunch tomorrow")
        ui.clickText("Mute chat")
        ui.await("Carol's chat muted") { shows("Muted") }
        ui.longClickText("the train leaves at six")
        ui.clickText("Chat settings")
        ui.clickText("Add to Favourites")
        ui.awaitText("⭐ FAVOURITES")
        ui.longClickText("lunch tomorrow")
        ui.clickText("Chat settings")
        ui.clickText("Block")
        ui.longClickText("lunch tomorrow")
        ui.clickText("Chat settings")
        ui.awaitText("Unblock")
        home.onBackPressedDispatcher.onBackPressed()
        ui.settle()
        ui.longClickText("the train leaves at six")
        ui.clickText("Archive chat")
        ui.await("Bob's chat archived") { "the train leaves at six" !in ui.texts() && "Archived" in ui.texts() }
        ui.clickText("Archived")
        ui.awaitText("the train leaves at six")
    }

    @Test
    fun trashedChatsLeaveTheListAndTheTrashRestoresOneAndDeletesTheOtherForGood() {
        openWithChats()
        ui.longClickText("lunch tomorrow")
        ui.clickText("Chat settings")
        ui.clickText("Select all")
        ui.clickText("Move to trash")
        ui.awaitText("Delete 2 chats?")
        ui.clickText("Delete")
        ui.await("both chats gone") { "lunch tomorrow" !in ui.texts() && "the train leaves at six" !in ui.texts() }
        ui.clickText("Menu")
        ui.clickText("Trash Chats")
        ui.awaitText("lunch tomorrow")
        ui.clickText("the train leaves at six")
        ui.clickText("Restore")
        ui.await("Bob's chat restored") { "the train leaves at six" !in ui.texts() }
        ui.clickText("lunch tomorrow")
        ui.clickText("Delete forever")
        ui.clickText("Delete forever")
        ui.awaitText("Trash is empty")
        home.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("the train leaves at six")
        ui.await("Carol's chat deleted") { "lunch tomorrow" !in ui.texts() }
    }

    @Test
    fun aFutureMessageGoesOutAtItsTimeAndOneDatedPastTheElitePeriodIsRefused() {
        openWithChats()
        SecurePreferences(app).activateEliteTrialIfNeeded() // as the onboarding's congratulations screen does
        ui.clickText("Menu")
        ui.clickText("Future Message")
        ui.clickText("Bob")
        val later = LocalDateTime.now().plusMonths(2)
        ui.typeInto("Date (yyyy-MM-dd)", later.toLocalDate().toString())
        ui.typeInto("Time (HH:mm)", "09:30")
        ui.typeInto("Message", "happy new month")
        ui.clickText("Schedule")
        ui.awaitText("This date requires an Elite subscription.")
        val soon = LocalDateTime.now().plusSeconds(75)
        ui.typeInto("Date (yyyy-MM-dd)", soon.toLocalDate().toString())
        ui.typeInto("Time (HH:mm)", soon.format(DateTimeFormatter.ofPattern("HH:mm")))
        ui.typeInto("Message", "on the platform now")
        ui.clickText("Schedule")
        ui.awaitText("on the platform now")
        var received: String? = null
        Thread { received = bob.nextText(seconds = 120).second.text }.apply { start() }.also { thread ->
            ui.await("the future message sent", seconds = 130) { !thread.isAlive }
        }
        assertEquals("on the platform now", received)
    }

    @Test
    fun starredMessagesListWhatWasStarredAndUnstar() {
        openWithChats()
        val starred = runBlocking { app.chatRepository.messageDao.getAllMessages().single { it.content == "lunch tomorrow" } }
        runBlocking { app.chatRepository.messageDao.setStarred(starred.messageId, true) }
        ui.clickText("Menu")
        ui.clickText("Starred Messages")
        ui.awaitText("lunch tomorrow")
        ui.clickText("Unstar message")
        ui.await("the message unstarred") { "lunch tomorrow" !in ui.texts() }
    }

    @Test
    fun linkingADeviceAsksForThePinAndRefusesAWrongOne() {
        openWithChats()
        ui.clickText("Menu")
        ui.clickText("LetsLink Devices")
        ui.clickText("Link your LetsTalkH")
        ui.typeInto("Enter your LetsTalkH PIN", "LT000000")
        ui.clickText("Continue")
        ui.awaitText("Incorrect PIN. Please enter your valid LetsTalkh PIN.")
        ui.typeInto("Before Linking, confirm it's you", alice.pin)
        ui.clickText("Continue")
        ui.awaitText("Scan QR code & link Web, Windows or MAC")
    }

    @Test
    fun openingAChatMarksItReadAndMarkAsUnreadMarksItUnreadAgain() {
        openWithChats()
        ui.await("Bob's two unread") { "2" in ui.texts() }
        ui.clickText("the train leaves at six")
        ui.awaitText("Your message")
        home.onBackPressedDispatcher.onBackPressed()
        ui.await("Bob's chat read") { "Chats" in ui.texts() && "2" !in ui.texts() && ui.texts().count { it == "1" } == 1 }
        ui.longClickText("Bob")
        ui.clickText("Chat settings")
        ui.clickText("Mark as unread")
        ui.await("Bob's chat unread again") { ui.texts().count { it == "1" } == 2 }
    }

    @Test
    fun letsNoteOpensTheNotesChat() {
        openWithChats()
        ui.clickText("LetsNote (You)")
        ui.typeInto("Your message", "buy milk")
        ui.clickText("Send")
        ui.awaitText("buy milk")
        home.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("Chats")
        ui.await("the note kept") { runBlocking { app.chatRepository.messageDao.getAllMessages() }.any { it.peerId == "letsnote" && it.content == "buy milk" } }
    }
}
