package com.zenrovex.letstalkh.ui

import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.TestAccount
import com.zenrovex.letstalkh.TestPeer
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
    private val alice = TestAccount("alice")
    private val bob = TestPeer("bob")
    private val carol = TestPeer("carol")

    @After
    fun close() {
        bob.close()
        carol.close()
        ui.close()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    /** Alice's phone at home, Bob and Carol among her contacts, each having written to her. */
    private fun openWithChats() {
        alice.signInOnThisPhone(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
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
}
