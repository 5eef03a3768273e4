/*
 * Drives the group, broadcast-list and community screens of a Robolectric-run MainActivity as
 * Alice. Her contacts are played either by server accounts (TestAccount), which answer straight
 * through the API, or by TestPeer objects, which send and receive messages with her phone and are
 * closed in a finally block. Most tests sign Alice in, build the activity and wait for home. They
 * then put contacts, groups or lists into the repository's tables or on the server before walking
 * the screens. Outcomes are checked on the server, in the local database, or in what each peer
 * receives. Nodes are found by text or content description and clicked through their nearest
 * clickable ancestor's OnClick action.
 */
package com.zenrovex.letstalkh.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import com.google.gson.Gson
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.SurfaceViewWithSurface
import com.zenrovex.letstalkh.TestAccount
import com.zenrovex.letstalkh.TestPeer
import com.zenrovex.letstalkh.data.GroupInvitePayload
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.broadcast.BroadcastEntity
import com.zenrovex.letstalkh.data.TextMessagePayload
import com.zenrovex.letstalkh.data.network.CreateGroupRequestBody
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.network.AddGroupMembersBody
import com.zenrovex.letstalkh.data.network.CommunityAcceptBody
import com.zenrovex.letstalkh.data.network.CommunityEditBody
import com.zenrovex.letstalkh.data.network.CommunityGroupBody
import com.zenrovex.letstalkh.data.network.RespondToGroupRequestBody
import com.zenrovex.letstalkh.data.network.UpdateGroupSettingsBody
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.flow.first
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

/** Groups, broadcast lists and communities through the app's screens: Alice's phone is the app, her contacts other accounts. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    /**
     * Read for the group-size limit shown while members are picked, and written to set the elite
     * flag before a message is scheduled.
     */
    private val prefs = SecurePreferences(app)
    @After
    fun close() {
        ui.close()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    /** Alice's phone, registered as [alice] without the app lock, with [contacts] in her contact list, opened at home. */
    private fun openAt(alice: TestAccount, vararg contacts: TestAccount): MainActivity {
        alice.signInOnThisPhone(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui.awaitText("Chats")
        runBlocking {
            // Contacts go straight into the contact table once home shows, with no request on the
            // server. Each row takes the account's PIN, user id, public key and name.
            for (c in contacts) app.chatRepository.contactDao.insertContact(ContactEntity(c.pin, c.userId, c.publicHex, c.name))
        }
        return activity
    }

    /** Creates the group [name] with [members] from home's menu, with a picked photo; its chat opens, then its info page. */
    private fun createGroup(activity: MainActivity, name: String, vararg members: TestAccount): String {
        ui.clickText("Menu")
        ui.clickText("New Group")
        ui.awaitText("All contacts")
        for (m in members) {
            // Waits until the contact's name shows at least once. clickLast then picks the list
            // row when the name also appears among favourites.
            ui.await("${m.name} listed") { ui.texts().count { it == m.name } >= 1 }
            clickLast(m.name)
        }
        // The count line confirms that every pick took. With two members it reads "2 of N
        // selected", where N is the limit stored in SecurePreferences.
        ui.awaitText("${members.size} of ${prefs.getMaxGroupMembers()} selected")
        ui.clickText("Next")
        ui.awaitText("Add Request")
        ui.typeInto("Group name", name)
        ui.typeInto("Description (optional)", "Weekend walks")
        ui.clickText("Change Photo")
        // The picked photo is a blank 64×64 PNG written to the cache. The first test checks that
        // the server then holds a profile picture URL.
        val photo = File(app.cacheDir, "group.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        ui.settle()
        ui.clickText("Add Request")
        ui.awaitText(name)
        // The creation form is gone once Add Request no longer shows, and only then is the chat's
        // title there to click.
        ui.await("the group's chat") { "Add Request" !in ui.texts() }
        openInfo(name)
        // The count includes Alice, so two picked members give "Group · 3 members".
        ui.awaitText("Group · ${members.size + 1} members")
        // The group id is read from the local table by name. single() fails unless exactly one
        // stored group has that name.
        return runBlocking { app.chatRepository.databaseHolder.groupDao().getAllGroups() }.single { it.name == name }.groupId
    }

    /** In a group's chat, its title opens the group's info. */
    private fun openInfo(name: String) {
        // Among the nodes showing the name, the first one that has a clickable ancestor wins; the
        // node itself counts as its own ancestor. That ancestor's click action runs.
        // firstNotNullOf throws if no such node has one.
        ui.nodes(merged = false).filter { ui.textOf(it) == name }
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } }
            .config[SemanticsActions.OnClick].action!!()
        ui.settle()
    }

    /** Clicks the last node showing [text] (a contact shown as favourite and in the list is the same contact). */
    private fun clickLast(text: String) {
        // last() throws when no node shows the text.
        val node = ui.nodes(merged = false).last { ui.textOf(it) == text }
        clickable(node).config[SemanticsActions.OnClick].action!!()
        ui.settle()
    }

    /**
     * Walks from the node up through its parents, starting with the node itself, and returns the
     * first one with a click action. It throws if the root is passed without finding one.
     */
    private fun clickable(node: SemanticsNode): SemanticsNode =
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /** Opens the member menu in the row that shows [who] (by name or PIN), once that row offers it. */
    private fun manage(who: TestAccount) {
        fun isManage(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Manage member") == true
        // Set inside the await's check, so the button found on the last, successful try is the one
        // clicked.
        var button: SemanticsNode? = null
        ui.await("${who.name}'s member menu") {
            val nodes = ui.nodes(merged = false)
            // The row is found by the member's name or, for members shown by PIN, by the PIN.
            val text = nodes.firstOrNull { ui.textOf(it) == who.name || ui.textOf(it) == who.pin }
            // The button on the same line as the member's name.
            button = text?.let { t ->
                nodes.filter(::isManage).minByOrNull { kotlin.math.abs(it.boundsInRoot.center.y - t.boundsInRoot.center.y) }
                    ?.takeIf { kotlin.math.abs(it.boundsInRoot.center.y - t.boundsInRoot.center.y) < t.boundsInRoot.height }
            }
            // The closest Manage member button counts only when its centre lies within the text's
            // height of the text's centre. For text centred at 500 with height 40, a button at 520
            // is taken and one at 545 is not; in that case the check returns false and the await
            // tries again.
            button != null
        }
        // The button itself, or its nearest clickable ancestor, is clicked.
        clickable(button!!).config[SemanticsActions.OnClick].action!!()
        ui.settle()
    }

    /** Scrolls group info down to its members. */
    private fun scrollToMembers() {
        // The first node with a scroll action is scrolled 2000 down. Rows lying further than that
        // stay out of view.
        ui.nodes(merged = false).first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .config[SemanticsActions.ScrollBy].action!!(0f, 2000f)
        ui.settle()
    }

    /**
     * True when the clickable ancestor of the first node whose description contains [description]
     * carries the Disabled flag. first() throws if no node has that description.
     */
    private fun disabled(description: String): Boolean = ui.nodes(merged = false)
        .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
        .let { SemanticsProperties.Disabled in clickable(it).config }

    /**
     * Direct children come first, followed by the whole subtree of each child in turn.
     */
    private fun descendants(n: SemanticsNode): List<SemanticsNode> = n.children + n.children.flatMap { descendants(it) }

    @Test
    fun aliceCreatesAGroupWithTwoContactsAndTheServerHasItWithThem() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        val carol = TestAccount("Carol")
        val activity = openAt(alice, bob, carol)
        val groupId = createGroup(activity, "Hikers", bob, carol)

        // Name, description, photo URL and each member's role are read back from the server.
        // Alice, as creator, is admin, and both picked contacts are members.
        val info = runBlocking { alice.api.getGroupInfo(groupId).body()!! }
        assertEquals("Hikers" to "Weekend walks", info.group.name to info.group.description)
        assertTrue(info.group.profile_pic_url.isNotBlank())
        assertEquals(
            setOf(alice.pin to "admin", bob.pin to "member", carol.pin to "member"),
            info.members.map { it.member_pin to it.role }.toSet(),
        )
    }

    @Test
    fun herGroupFromTheServerKeepsItsCreationTimeOnAPhoneOutsideUtc() {
        val zone = TimeZone.getDefault()
        // Asia/Kolkata is five and a half hours ahead of UTC. A creation time shifted by that
        // offset would be 19,800,000 ms off and fail the 60,000 ms check below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val alice = TestAccount("alice")
            openAt(alice)
            runBlocking {
                // The group is made on the server and pulled into the local table by syncMyGroups,
                // not through any screen.
                alice.api.createGroup(CreateGroupRequestBody("Choir", "Tuesdays", alice.pin, listOf(TestAccount("Bob").pin)))
                app.chatRepository.groupRepository.get().syncMyGroups()
            }
            val group = runBlocking { app.chatRepository.databaseHolder.groupDao().getAllGroups() }.single()
            // The stored creation time must fall within one minute of now.
            assertTrue(abs(System.currentTimeMillis() - group.createdAt) < 60_000)
        } finally {
            // Restores the zone so that later tests run in the default one.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theAdminRenamesTheGroupButAnEmptyNameCannotBeSaved() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        val activity = openAt(alice, bob)
        val groupId = createGroup(activity, "Hikers", bob)

        ui.clickText("Menu")
        ui.clickText("Edit group details")
        ui.awaitText("Choose photo")
        // A name of three spaces counts as empty, so Save must be disabled.
        ui.typeInto("Group name", "   ")
        // The last node showing Save is taken as the dialog's button, and its clickable ancestor
        // is checked for the Disabled flag.
        val save = clickable(ui.nodes(merged = false).last { ui.textOf(it) == "Save" })
        assertTrue("Save refuses an empty name", SemanticsProperties.Disabled in save.config)
        ui.typeInto("Group name", "Trail Crew")
        ui.clickText("Save")
        ui.await("the dialog closes") { "Choose photo" !in ui.texts() }
        // The new name must have reached the server.
        assertEquals("Trail Crew", runBlocking { alice.api.getGroupInfo(groupId).body()!!.group.name })
    }

    @Test
    fun theAdminMakesAJoinedMemberAdminAndRemovesAnother() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        val carol = TestAccount("Carol")
        val activity = openAt(alice, bob, carol)
        val groupId = createGroup(activity, "Hikers", bob, carol)
        // Bob joins through the API while Carol stays invited.
        runBlocking { bob.api.respondToGroupRequest(groupId, RespondToGroupRequestBody("accept", bob.pin)) }

        ui.clickText("Menu")
        ui.clickText("Group Settings")
        // Group Settings is opened and left again before any member is managed.
        ui.awaitText("Members can send messages")
        activity.onBackPressedDispatcher.onBackPressed()
        ui.awaitText("Group · 3 members")
        scrollToMembers()
        // With Bob joined, only Carol's row still shows Waiting, which shows that the screen has
        // taken in Bob's status.
        ui.await("Bob joined") { ui.texts().count { it == "Waiting" } == 1 }
        manage(bob)
        ui.clickText("Make group admin")
        ui.clickText("Confirm")
        // Each change is polled on the server until it shows there.
        ui.await("Bob admin on the server") {
            runBlocking { alice.api.getGroupInfo(groupId).body()!!.members.single { it.member_pin == bob.pin }.role } == "admin"
        }
        manage(carol)
        ui.clickText("Remove from group")
        ui.clickText("Confirm")
        ui.await("Carol removed on the server") {
            // Passes once no row for Carol has any status other than removed, whether her row is
            // gone or marked removed.
            runBlocking { alice.api.getGroupInfo(groupId).body()!!.members.none { it.member_pin == carol.pin && it.status != "removed" } }
        }
    }

    @Test
    fun anInvitationInAChatIsAcceptedThereAndTheGroupOpens() {
        val alice = TestAccount("alice")
        val bob = TestPeer("bob")
        try {
            alice.signInOnThisPhone(app)
            // The order is: Alice signs in, home shows, her phone publishes its prekeys, and only
            // then does Bob become her contact and send.
            Robolectric.buildActivity(MainActivity::class.java).setup()
            ui.awaitText("Chats")
            alice.publishPhonePreKeys(app)
            bob.becomeContactOf(alice, app)
            val groupId = runBlocking {
                bob.api.createGroup(CreateGroupRequestBody("Choir", "Tuesdays", bob.pin, listOf(alice.pin))).body()!!.group_id
            }
            // The invitation is a text message whose content is the invite as JSON and whose type
            // is GROUP_INVITE. The other fields are left null or 0.
            bob.send(alice, TextMessagePayload(Gson().toJson(GroupInvitePayload(groupId, "Choir", "Tuesdays")), "GROUP_INVITE", null, null, null, null, 0, null))
            ui.awaitText("Group invitation")
            ui.clickText("Group invitation")
            ui.awaitText("Accept invitation")
            ui.clickText("Accept invitation")
            // Accepting on the phone must reach the server as Alice's status joined.
            ui.await("Alice joined on the server") {
                runBlocking { bob.api.getGroupInfo(groupId).body()!!.members.single { it.member_pin == alice.pin }.status } == "joined"
            }
            // The group's chat shows its name and no longer offers the invitation.
            ui.await("the group's chat") { "Choir" in ui.texts() && "Accept invitation" !in ui.texts() }
        } finally {
            // The peer is closed even when a step fails.
            bob.close()
        }
    }

    @Test
    fun aliceBobAndCarolExchangeMessagesInTheirGroupUnderTheirSenderKeys() {
        val alice = TestAccount("alice")
        val bob = TestPeer("Bob")
        val carol = TestPeer("Carol")
        try {
            val groupId = runBlocking {
                // Alice creates the group and both peers accept through the API before her phone
                // opens, so the group reaches home from the server.
                alice.api.createGroup(CreateGroupRequestBody("Hikers", "", alice.pin, listOf(bob.pin, carol.pin))).body()!!.group_id
                    .also { id -> for (m in listOf(bob, carol)) m.api.respondToGroupRequest(id, RespondToGroupRequestBody("accept", m.pin)) }
            }
            alice.signInOnThisPhone(app)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            ui.awaitText("Chats")
            alice.publishPhonePreKeys(app)
            bob.becomeContactOf(alice, app)
            carol.becomeContactOf(alice, app)
            ui.awaitText("Hikers")
            ui.clickText("Hikers")
            ui.awaitText("Your message")
            ui.typeInto("Your message", "Trail at nine")
            ui.clickText("Send")
            // Each peer must receive Alice's text as a group message.
            assertEquals("Trail at nine", bob.nextGroupText().text)
            assertEquals("Trail at nine", carol.nextGroupText().text)

            bob.sendGroupText(alice, groupId, "On my way")
            ui.awaitText("On my way")
            // Bob's message shows without the Forwarded mark.
            assertTrue("Forwarded" !in ui.texts())
        } finally {
            bob.close()
            carol.close()
        }
    }

    @Test
    fun aBlockedContactsGroupMessagesAreIgnored() {
        val alice = TestAccount("alice")
        val bob = TestPeer("Bob")
        try {
            val groupId = runBlocking {
                alice.api.createGroup(CreateGroupRequestBody("Rowers", "", alice.pin, listOf(bob.pin))).body()!!.group_id
                    .also { bob.api.respondToGroupRequest(it, RespondToGroupRequestBody("accept", bob.pin)) }
            }
            alice.signInOnThisPhone(app)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            ui.awaitText("Chats")
            alice.publishPhonePreKeys(app)
            bob.becomeContactOf(alice, app)
            bob.sendGroupText(alice, groupId, "Oars ready")
            ui.awaitText("Oars ready")
            ui.clickText("Menu")
            ui.clickText("New Contact")
            // Bob's chat is opened from the contacts list through the last node that shows his
            // PIN.
            clickLast(bob.pin)
            ui.awaitText("Your message")
            ui.clickText("Options")
            ui.clickText("More")
            ui.clickText("Block")
            // The second Block is the last node with that text: the confirmation that follows the
            // menu item.
            clickLast("Block")
            ui.awaitText("🚫 You have blocked this user. Tap to Unblock.")
            bob.sendGroupText(alice, groupId, "Let me in")
            // The phone is given time to take in the message before the thread is checked.
            ui.settle(3000)
            // first() takes the thread's current list of messages, and none of them may carry the
            // text sent after blocking.
            assertTrue(runBlocking { app.chatRepository.threadMessages(groupId).first() }.none { it.content == "Let me in" })
        } finally {
            bob.close()
        }
    }

    @Test
    fun aBroadcastListSendsOneMessageThatEachContactGetsAsAPrivateMessage() {
        val alice = TestAccount("alice")
        val bob = TestPeer("bob")
        val carol = TestPeer("carol")
        try {
            alice.signInOnThisPhone(app)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            ui.awaitText("Chats")
            alice.publishPhonePreKeys(app)
            bob.becomeContactOf(alice, app)
            carol.becomeContactOf(alice, app)
            ui.clickText("Menu")
            ui.clickText("New Broadcast")
            ui.await("both contacts listed") { bob.pin in ui.texts() && carol.pin in ui.texts() }
            // Both rows are picked as listed: the chips that the first pick adds may push the other row out of view.
            listOf(bob.pin, carol.pin).map { pin -> clickable(ui.nodes(merged = false).last { ui.textOf(it) == pin }) }
                .forEach { it.config[SemanticsActions.OnClick].action!!() }
            ui.awaitText("2 of 2 selected")
            ui.clickText("Create broadcast")
            ui.awaitText("Messages are sent privately to each of the 2 recipients.")
            val list = runBlocking { app.chatRepository.databaseHolder.broadcastDao().getAllBroadcasts() }.single()
            // The list stores its recipients as one comma-joined string. Here it holds the peers'
            // user ids, not their PINs.
            assertEquals(setOf(bob.userId, carol.userId), list.recipientPins.split(",").toSet())

            ui.typeInto("Your message", "Picnic at noon")
            ui.clickText("Send")
            // Each peer gets the text as its own private message; it is the second element of the
            // pair that nextText returns.
            assertEquals("Picnic at noon", bob.nextText().second.text)
            assertEquals("Picnic at noon", carol.nextText().second.text)
        } finally {
            bob.close()
            carol.close()
        }
    }

    /** Alice's phone with [recipients] as contacts and her broadcast list "Walkers" to them, opened from home. */
    private fun openBroadcastList(vararg recipients: TestPeer): MainActivity {
        // Alice is created here, so callers pass only the peers. With no peers the list is empty
        // and the banner reads 0 recipients.
        val alice = TestAccount("alice")
        alice.signInOnThisPhone(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ui.awaitText("Chats")
        alice.publishPhonePreKeys(app)
        recipients.forEach { it.becomeContactOf(alice, app) }
        runBlocking {
            // The list goes straight into the table with the id broadcast_walkers, its recipients'
            // user ids joined by commas, and a member count to match.
            app.chatRepository.databaseHolder.broadcastDao().insertBroadcast(
                BroadcastEntity("broadcast_walkers", "Walkers", recipients.joinToString(",") { it.userId }, memberCount = recipients.size))
        }
        ui.awaitText("Walkers")
        ui.clickText("Walkers")
        ui.awaitText("Messages are sent privately to each of the ${recipients.size} recipients.")
        return activity
    }

    /**
     * The SurfaceViewWithSurface shadow is used for this test only.
     */
    @Test
    @Config(shadows = [SurfaceViewWithSurface::class])
    fun aPhotoAndAFileSentToABroadcastListReachBothRecipients() {
        val bob = TestPeer("bob")
        val carol = TestPeer("carol")
        try {
            val activity = openBroadcastList(bob, carol)
            val photo = File(app.cacheDir, "crag.jpg").apply {
                outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            val notes = File(app.cacheDir, "notes.txt").apply { writeText("the notes") }
            // Gallery takes the photo and Document takes the text file. Each pick is awaited by
            // its file name before the next one starts.
            for ((choice, file) in listOf("Gallery" to photo, "Document" to notes)) {
                ui.clickText("Attachments")
                ui.clickText(choice)
                val picker = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                ui.awaitText(file.name)
            }
            ui.clickText("Send")
            for (peer in listOf(bob, carol)) {
                val names = mutableSetOf<String>()
                // Messages are read until two different file names have been gathered, so it does
                // not matter whether the attachments arrive in one message or two. Messages that
                // don't decode as media are skipped, and a repeated name does not count toward the
                // two.
                while (names.size < 2) MediaMessagePayload.decode(peer.nextMessage().second)?.attachments?.forEach { names += it.fileName }
                assertEquals(setOf("crag.jpg", "notes.txt"), names)
            }
        } finally {
            bob.close()
            carol.close()
        }
    }

    @Test
    fun theCurrentLocationSentToABroadcastListReachesBothRecipients() {
        val bob = TestPeer("bob")
        val carol = TestPeer("carol")
        try {
            openBroadcastList(bob, carol)
            // Location permissions, an enabled GPS provider and one simulated fix stamped with the
            // current time on both clocks let the app take a current location.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.8584; longitude = 2.2945; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            ui.clickText("Attachments")
            ui.clickText("Location")
            ui.clickText("Send current location")
            // Each peer's messages are read until one contains LOCATION together with the
            // latitude.
            for (peer in listOf(bob, carol)) generateSequence { peer.nextMessage().second }.first { "LOCATION" in it && "48.8584" in it }
        } finally {
            bob.close()
            carol.close()
        }
    }

    @Test
    fun theCameraOpensFromABroadcastListsAttachmentsAndClosesBackToIt() {
        // A list without recipients is enough to reach the attachment sheet.
        openBroadcastList()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ui.clickText("Attachments")
        ui.clickText("Camera")
        ui.clickText("Close camera")
        ui.clickText("Attachments") // the list's own screen again
    }

    @Test
    fun theBroadcastOptionsMenuClearsTheListsMessagesThenDeletesTheList() {
        openBroadcastList()
        runBlocking {
            // The message is stored with the list's id as its peer, so it shows in the list's
            // chat.
            app.chatRepository.messageDao.insertMessage(MessageEntity(messageId = "walk", peerId = "broadcast_walkers", content = "Picnic at noon",
                timestamp = System.currentTimeMillis(), isSentByMe = true, status = "SENT", type = "TEXT"))
        }
        ui.awaitText("Picnic at noon")
        ui.clickText("Broadcast options")
        ui.clickText("Clear messages")
        ui.clickText("Clear")
        ui.await("the list's messages cleared") { "Picnic at noon" !in ui.texts() }
        ui.clickText("Broadcast options")
        ui.clickText("Delete broadcast list")
        ui.clickText("Delete")
        // Deleting returns home, where the list no longer shows. The table must be empty
        // afterwards.
        ui.await("back at home without the list") { "Chats" in ui.texts() && "Walkers" !in ui.texts() }
        assertTrue(runBlocking { app.chatRepository.databaseHolder.broadcastDao().getAllBroadcasts() }.isEmpty())
    }

    @Test
    fun aCommunityIsCreatedAndAnInvitedContactJoinsIt() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        openAt(alice, bob)
        ui.clickText("Menu")
        ui.clickText("Communities")
        ui.awaitText("New community")
        ui.clickText("New community")
        ui.typeInto("Name", "Valley")
        ui.typeInto("Description", "Neighbours")
        ui.clickText("Save")
        ui.awaitText("Neighbours")
        // single() fails unless Alice belongs to exactly one community, the one just made.
        val id = runBlocking { alice.api.getCommunities().body()!!.communities.single() }.id

        ui.clickText("Invite members")
        ui.awaitText("Invite contacts")
        ui.clickText("Bob")
        ui.clickText("Send invitations")
        // The invitation is checked on Bob's side before he accepts it through the API.
        ui.await("Bob invited") { runBlocking { bob.api.getCommunities().body()!!.communities.any { it.id == id } } }
        runBlocking { bob.api.respondCommunity(id, CommunityAcceptBody(true)) }
        // Refresh is clicked only once the invite dialog has closed and the button is enabled.
        ui.await("the invitation sent") { "Invite contacts" !in ui.texts() && !disabled("Refresh community") }
        ui.clickText("Refresh community")
        ui.await("Bob a member") { runBlocking { alice.api.getCommunity(id).body()!!.members.single { it.pin == bob.pin }.status } == "joined" }
    }

    @Test
    fun anInvitedMemberAcceptsACommunityAndOpensItsLinkedGroup() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        // Bob sets up a community with one linked group and invites Alice, all before her phone
        // opens.
        val (communityId, groupId) = runBlocking {
            val community = bob.api.createCommunity(CommunityEditBody("Valley", "Neighbours")).body()!!.id
            val group = bob.api.createGroup(CreateGroupRequestBody("Hikers", "", bob.pin, emptyList())).body()!!.group_id
            bob.api.linkCommunityGroup(community, CommunityGroupBody(group))
            bob.api.inviteCommunityMembers(community, AddGroupMembersBody(listOf(alice.pin)))
            community to group
        }
        openAt(alice, bob)
        ui.clickText("Menu")
        ui.clickText("Communities")
        ui.awaitText("Valley")
        ui.clickText("Valley")
        ui.awaitText("You are invited to this community.")
        ui.clickText("Accept")
        ui.awaitText("Join")
        // Accepting on the phone makes Alice joined in the community on the server, and the linked
        // group then offers Join.
        assertEquals("joined", runBlocking { bob.api.getCommunity(communityId).body()!!.members.single { it.pin == alice.pin }.status })
        ui.clickText("Join")
        // The group's chat shows its own name and not the community's.
        ui.await("the group's chat") { "Join" !in ui.texts() && "Hikers" in ui.texts() && "Valley" !in ui.texts() }
        assertEquals("joined", runBlocking { bob.api.getGroupInfo(groupId).body()!!.members.single { it.member_pin == alice.pin }.status })
    }

    @Test
    fun theChatsFutureMessageToolSchedulesTheTypedMessageToTheGroup() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        val groupId = runBlocking {
            bob.api.createGroup(CreateGroupRequestBody("Ropes", "", bob.pin, listOf(alice.pin))).body()!!.group_id
                .also { alice.api.respondToGroupRequest(it, RespondToGroupRequestBody("accept", alice.pin)) }
        }
        openAt(alice, bob)
        // The elite flag is set once home shows, before the chat is opened.
        prefs.setElite(true)
        ui.awaitText("Ropes")
        ui.clickText("Ropes")
        ui.typeInto("Your message", "Happy birthday!")
        ui.clickText("Options")
        ui.clickText("Future Message")
        val tomorrow = LocalDate.now().plusDays(1)
        // For example, on the last day of a month tomorrow is the 1st, so the calendar must first
        // move on past the current month.
        if (tomorrow.dayOfMonth == 1) { // the next month's arrow follows the month's title
            // Drops every node before the one whose text is the current month's title in MMMM yyyy
            // form. The first clickable node from there onward is the arrow that gets clicked.
            val header = ui.nodes(merged = false).dropWhile { ui.textOf(it) != YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy")) }
            header.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!()
            ui.settle()
        }
        // The day is matched by its plain number with no leading zero, so the 5th is "5". The last
        // node showing that number is clicked.
        clickLast("${tomorrow.dayOfMonth}")
        ui.clickText("Confirm")
        ui.awaitText("Message scheduled")
        // The scheduled message is found by the group id as its peer. single() fails unless
        // exactly one message is scheduled for the group.
        val scheduled = runBlocking { app.chatRepository.databaseHolder.messageDao().getScheduledMessagesFlow().first() }.single { it.peerId == groupId }
        assertEquals("Happy birthday!", scheduled.content)
        // The scheduled time must fall on tomorrow in the phone's own zone.
        assertEquals(tomorrow, Instant.ofEpochMilli(scheduled.scheduledAt!!).atZone(ZoneId.systemDefault()).toLocalDate())
    }

    @Test
    fun aMemberExitsTheGroup() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        val groupId = runBlocking {
            bob.api.createGroup(CreateGroupRequestBody("Choir", "", bob.pin, listOf(alice.pin))).body()!!.group_id
                .also { alice.api.respondToGroupRequest(it, RespondToGroupRequestBody("accept", alice.pin)) }
        }
        openAt(alice, bob)
        ui.awaitText("Choir")
        ui.clickText("Choir")
        // Home's Chats title disappears once the group's chat is open.
        ui.await("the group's chat") { "Chats" !in ui.texts() }
        openInfo("Choir")
        ui.awaitText("Group · 2 members")
        scrollToMembers()
        ui.clickText("Exit group")
        ui.clickText("Confirm")
        ui.awaitText("Chats")
        // After exiting, Alice's status on the server is removed.
        assertEquals("removed", runBlocking { bob.api.getGroupInfo(groupId).body()!!.members.single { it.member_pin == alice.pin }.status })
    }

    @Test
    fun theAdminAddsAContactToTheGroup() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        val carol = TestAccount("Carol")
        val activity = openAt(alice, bob, carol)
        val groupId = createGroup(activity, "Hikers", bob)
        ui.clickText("Add members")
        // The picker opens with nothing selected.
        ui.awaitText("0 selected")
        ui.awaitText("Carol")
        ui.clickText("Carol")
        ui.clickText("Add to group")
        ui.awaitText("Group · 3 members")
        assertTrue(runBlocking { alice.api.getGroupInfo(groupId).body()!!.members.any { it.member_pin == carol.pin } })
    }

    @Test
    fun withMembersSendingTurnedOffAMemberSeesWhySheCannotSend() {
        val alice = TestAccount("alice")
        val bob = TestAccount("Bob")
        runBlocking {
            val groupId = bob.api.createGroup(CreateGroupRequestBody("Choir", "", bob.pin, listOf(alice.pin))).body()!!.group_id
            alice.api.respondToGroupRequest(groupId, RespondToGroupRequestBody("accept", alice.pin))
            // Bob turns members' sending off before Alice's phone opens, so only admins may send.
            bob.api.updateGroupSettings(groupId, UpdateGroupSettingsBody(allow_send_messages = false))
        }
        openAt(alice, bob)
        ui.awaitText("Choir")
        ui.clickText("Choir")
        ui.await("the group's chat") { "Chats" !in ui.texts() }
        // Its info page brings the group's members and settings in.
        openInfo("Choir")
        ui.awaitText("Group · 2 members")
        ui.clickText("Back")
        ui.awaitText("Only admins can send messages in this group.")
        // The message field's label no longer shows.
        assertTrue("Your message" !in ui.texts())
    }
}
