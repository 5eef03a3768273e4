/*
 * Robolectric tests of the chat screen, with Alice's account signed in on the app and Bob, plus
 * Carol in one test, acting as remote peers. Each test first calls open() or openBobsChatWith(),
 * which sign Alice in, start MainActivity, publish her keys and make Bob her contact. The test
 * then drives the screen and checks one of three things: what Bob's socket receives, what
 * SecurePreferences stores under Bob's pin, or what the chat repository holds under Bob's userId.
 * The activity field is set only by open(), so no test may touch it before that call. close() runs
 * after every test and tears down Bob's connection, the repository link and its database, so the
 * next test starts without this one's chats.
 */
package com.zenrovex.letstalkh.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.window.DialogWindowProvider
import com.google.gson.Gson
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.Microphone
import com.zenrovex.letstalkh.SpeechEngine
import com.zenrovex.letstalkh.SurfaceViewWithSurface
import com.zenrovex.letstalkh.TestAccount
import com.zenrovex.letstalkh.TestPeer
import com.zenrovex.letstalkh.data.AccountSettingsUpdate
import com.zenrovex.letstalkh.data.AppSetting
import com.zenrovex.letstalkh.data.IdentityField
import com.zenrovex.letstalkh.data.IdentityShareProtocol
import com.zenrovex.letstalkh.data.IdentityShareUpdate
import com.zenrovex.letstalkh.gpsFix
import com.zenrovex.letstalkh.data.MediaAttachmentMetadata
import com.zenrovex.letstalkh.data.MediaMessagePayload
import com.zenrovex.letstalkh.data.SharedChatContact
import com.zenrovex.letstalkh.data.TextMessagePayload
import com.zenrovex.letstalkh.data.status.StatusReply
import com.zenrovex.letstalkh.security.ChatCapturePolicy
import com.zenrovex.letstalkh.security.MediaSecurityPipeline
import com.zenrovex.letstalkh.service.LiveLocationService
import com.zenrovex.letstalkh.security.SecurePreferences
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The chat screen: Alice's phone is the app; Bob writes to her and reads her messages from his own socket. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    /**
     * Backed by the same store the app writes, so tests can read per-chat settings (mute,
     * screenshot policy, font scale, wallpaper) that are keyed by Bob's pin.
     */
    private val prefs = SecurePreferences(app)
    private val alice = TestAccount("alice")
    /**
     * Bob is looked up two ways below: prefs and clicks by bob.pin, repository threads and
     * identities by bob.userId.
     */
    private val bob = TestPeer("bob")

    @After
    fun close() {
        bob.close()
        ui.close()
        app.chatRepository.disconnect()
        // The database goes last, after the repository has disconnected, so no stored thread or
        // contact carries over into the next test.
        app.chatRepository.databaseHolder.destroy()
    }

    /** Alice's phone, once [open] started it. */
    private lateinit var activity: ActivityController<MainActivity>

    /** Alice's phone with Bob among her contacts, opened at home. */
    private fun open() {
        alice.signInOnThisPhone(app)
        // setup() takes the activity through create, start and resume, so the screen is live
        // before the home screen's "Chats" is awaited.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui.awaitText("Chats")
        // Keys are published and Bob is added only once home shows, so Bob's first message finds
        // Alice already signed in with her keys out.
        alice.publishPhonePreKeys(app)
        bob.becomeContactOf(alice, app)
    }

    /** Bob writes [text]; Alice opens his chat from her chat list. */
    private fun openBobsChatWith(text: String): String {
        open()
        // The returned id is Bob's message id; the reply and reaction test compares Alice's
        // replyToId and myReaction against it.
        val id = bob.sendText(alice, text)
        ui.awaitText(text)
        ui.clickText(text)
        // "Your message" is the composer's hint, so seeing it means the chat itself, not the home
        // list, is showing; the text is then awaited again inside the chat.
        ui.awaitText("Your message")
        ui.awaitText(text)
        return id
    }

    /**
     * Matches by substring and case-sensitively. described("Sent") is true for a description
     * containing "Sent", but not for "Not sent", whose lowercase "sent" does not match.
     */
    private fun described(description: String) =
        ui.nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }

    /** Clicks the last node showing [text] (a dialog's button rather than its title, a dialog's entry rather than the screen's). */
    private fun clickLast(text: String) {
        // last picks the node drawn latest in the unmerged list, which puts a dialog's entry ahead
        // of the same text on the screen beneath it; it throws if no node has exactly this text.
        val node = ui.nodes(merged = false).last { ui.textOf(it) == text }
        // The text node itself may carry no click action, so the walk climbs through parents to
        // the first one that has OnClick and invokes it; it throws if no ancestor is clickable.
        generateSequence(node) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick)?.action }()
        ui.settle()
    }

    private fun send(text: String) {
        ui.typeInto("Your message", text)
        ui.clickText("Send")
    }

    /**
     * first() takes one snapshot of Bob's thread from the flow rather than collecting its updates.
     */
    private fun threadOfBob() = runBlocking { app.chatRepository.threadMessages(bob.userId).first() }

    @Test
    fun aTextGoesBothWaysAndItsTicksFollowDeliveryAndReading() {
        openBobsChatWith("are you coming?")
        send("on my way")
        // The id Bob got is what his receipts name, which moves Alice's ticks from Sent to
        // Delivered and then to Read.
        val (id, text) = bob.nextText()
        assertEquals("on my way", text.text)
        ui.await("sent tick") { described("Sent") }
        // Without read = true the receipt counts only as delivery.
        bob.receipt(alice, id)
        ui.await("delivered ticks") { described("Delivered") }
        bob.receipt(alice, id, read = true)
        ui.await("read ticks") { described("Read") }
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        openBobsChatWith("hello")
        // Send is tried first with an empty composer, then with spaces only; neither may add a
        // message of Alice's to the thread.
        ui.clickText("Send")
        send("   ")
        // A fixed wait, because the check is that nothing appears, so there is no event to await.
        ui.settle(2000)
        assertTrue(threadOfBob().none { it.isSentByMe })
    }

    @Test
    fun aReplyQuotesBobsMessageAndAReactionReachesHim() {
        val bobsId = openBobsChatWith("lunch at noon?")
        ui.longClickText("lunch at noon?")
        ui.clickText("Reply")
        send("yes")
        val (_, reply) = bob.nextText()
        // The reply must point at Bob's original id, not at an id of its own.
        assertEquals("yes" to bobsId, reply.text to reply.replyToId)
        // Bob's message, not the quote of it in the reply below it
        val bobsMessage = ui.nodes(merged = false).last { ui.textOf(it) == "lunch at noon?" }
        // The same parent walk as clickLast, but it invokes the long-click action that opens the
        // reaction bar.
        generateSequence(bobsMessage) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnLongClick)?.action }()
        ui.settle()
        ui.clickText("👍")
        // Waits until the repository holds the reaction before reading Bob's socket, so his next
        // message is the reaction.
        ui.await("the reaction") { threadOfBob().single { it.messageId == bobsId }.myReaction == "👍" }
        val (_, reaction) = bob.nextMessage()
        assertTrue(reaction, "👍" in reaction)
    }

    @Test
    fun anOwnMessageIsEditedStarredAndDeletedForBoth() {
        openBobsChatWith("what time?")
        send("at 7")
        val (id, _) = bob.nextText()
        ui.longClickText("at 7")
        // "︙" opens the overflow of the message menu, where Edit, Star and Pin are.
        ui.clickText("︙")
        ui.clickText("Edit")
        // In edit mode the composer holds the old text, so the field is found by "at 7" rather
        // than by its hint.
        ui.typeInto("at 7", "at 8")
        ui.clickText("Send")
        ui.awaitText("at 8")
        val (_, edit) = bob.nextMessage()
        assertTrue(edit, "at 8" in edit)
        ui.longClickText("at 8")
        ui.clickText("︙")
        ui.clickText("Star")
        ui.await("the star") { described("Starred message") }
        ui.longClickText("at 8")
        ui.clickText("Delete")
        // "Delete for Everyone" makes Bob receive a withdrawal that names the original message id.
        ui.clickText("Delete for Everyone")
        ui.await("the message gone") { "at 8" !in ui.texts() }
        val (_, withdrawal) = bob.nextMessage()
        assertTrue(withdrawal, id in withdrawal)
    }

    @Test
    fun muteBlockAndClearFromTheChatToolsTakeEffect() {
        openBobsChatWith("ping")
        ui.clickText("Options")
        ui.clickText("Mute Notifications")
        ui.clickText("Mute")
        // Mute is stored per chat under Bob's pin.
        ui.await("muted") { prefs.isChatMuted(bob.pin) }
        ui.clickText("Options")
        ui.clickText("More")
        ui.clickText("Block")
        // The first "Block" is the menu entry; the confirm dialog repeats the word in its title
        // and button, so clickLast picks the button.
        clickLast("Block")
        ui.awaitText("🚫 You have blocked this user. Tap to Unblock.")
        // Tapping the banner unblocks; the toast text confirms it.
        ui.clickText("🚫 You have blocked this user. Tap to Unblock.")
        ui.awaitText("User unblocked.")
        ui.clickText("Options")
        ui.clickText("More")
        ui.clickText("Clear Chat")
        ui.clickText("OK")
        ui.await("the chat cleared") { "ping" !in ui.texts() }
    }

    @Test
    fun textSharedFromAnotherAppReachesTheChatPickedForIt() {
        open()
        // pause, newIntent, resume hands the share to the running activity the way a second launch
        // would, without recreating it.
        activity.pause().newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).resume()
        ui.awaitText("Share with")
        // Waits for Bob's name inside the picker before clicking, since the picker's list may fill
        // in after its title.
        ui.await("Bob to pick") { "bob" in ui.texts() }
        // the picker's entry, not home's contact row under the dialog
        clickLast("bob")
        ui.await("the shared text in the composer") { ui.nodes(merged = false).any { ui.textOf(it) == "look at this" } }
        ui.clickText("Send")
        assertEquals("look at this", bob.nextText().second.text)
    }

    @Test
    fun aFileSharedIntoBobsOpenChatIsTakenOnceByTheChatThatShows() {
        openBobsChatWith("send me the plan")
        val plan = Uri.parse("content://com.example.files/plan.txt")
        // Robolectric's content resolver serves this stream for the URI, and the read grant lets
        // the app open it.
        shadowOf(app.contentResolver).registerInputStreamSupplier(plan) { "north ridge".byteInputStream() }
        app.grantUriPermission(app.packageName, plan, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.pause().newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, plan)).resume()
        ui.awaitText("Share with")
        clickLast("bob")
        ui.awaitText("plan.txt")
        // Waits so that any other screen that also reacted to the share has time to store its own
        // copy.
        ui.settle(2000)
        // one copy, in the composer that shows, and no error of a chat under it that took it too
        assertEquals(1, File(app.noBackupFilesDir, "shared_drafts").list()!!.size)
        assertTrue(ui.texts().none { "composition" in it })
    }

    /** Bob fetches the sealed attachment [metadata] names and opens it with the key that came with it. */
    private fun bobOpens(metadata: MediaAttachmentMetadata): ByteArray {
        // Bob downloads with his own HTTP client, so the upload is fetched the way a peer would
        // fetch it.
        val sealed = bob.client.newCall(Request.Builder().url(metadata.url).build()).execute().use { it.body!!.bytes() }
        // Every !! makes the test fail if a field is missing or if decryption returns null, for
        // instance on a hash mismatch.
        return MediaSecurityPipeline(app).decryptMedia(sealed, metadata.encryptionKeyHex!!, metadata.encryptionIvHex!!, metadata.sha256Hex!!)!!
    }

    /**
     * A square black RGB image of size by size pixels in JPEG; jpeg(32) is 32×32.
     */
    private fun jpeg(size: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test
    @Config(shadows = [SurfaceViewWithSurface::class])
    fun anImageAndAFilePickedAsAttachmentsOpenForBobAndBobsPhotoOpensForAlice() {
        openBobsChatWith("send me the notes")
        val photo = File(app.cacheDir, "crag.jpg").apply { writeBytes(jpeg(32)) }
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("the notes") }
        // Gallery and then Document; each opens a picker that is answered with a file URI, and the
        // file name must show before the next pick.
        for ((choice, file) in listOf("Gallery" to photo, "Document" to notes)) {
            ui.clickText("Attachments")
            ui.clickText(choice)
            // The most recent activity started for a result is the picker; receiveResult returns
            // RESULT_OK to it with the file as data.
            val picker = shadowOf(activity.get()).nextStartedActivityForResult
            shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            ui.awaitText(file.name)
        }
        ui.clickText("Send")
        // his first messages may be the app's controls (a status request); the attachments follow
        val opened = mutableMapOf<String, ByteArray>()
        // decode gives null for messages that are not media payloads, so those are skipped;
        // attachments are collected by file name until both arrived.
        while (opened.size < 2) MediaMessagePayload.decode(bob.nextMessage(60).second)?.attachments?.forEach { opened[it.fileName] = bobOpens(it) }
        // the photo goes out re-encoded (its hidden data dropped), sealed with the key its message carries
        assertTrue(opened.getValue("crag.jpg").isNotEmpty())
        assertEquals("the notes", String(opened.getValue("notes.txt")))

        val his = jpeg(24)
        val sealed = MediaSecurityPipeline(app).encryptMedia(his)
        // Bob uploads the sealed bytes under his userId and gets back the URL that goes into his
        // message.
        val uploaded = runBlocking { bob.api.uploadMedia(MultipartBody.Part.createFormData("file", "summit.bin", sealed.encryptedBytes.toRequestBody()), bob.userId.toRequestBody()).body()!! }
        // The prefix plus the payload's JSON is the media message format that
        // MediaMessagePayload.decode reads above.
        bob.sendPlain(alice, "letstalkh-media-v1:" + Gson().toJson(MediaMessagePayload(attachments = listOf(
            MediaAttachmentMetadata(uploaded.url, "summit.jpg", "image/jpeg", his.size.toLong(), "gallery", sealed.keyHex, sealed.ivHex, sealed.sha256Hex)))))
        ui.await("his photo") { described("summit.jpg") }
        ui.clickText("summit.jpg")
        lateinit var view: Intent
        ui.await("the photo opened") {
            // Started activities are drained from both the application and the activity until an
            // ACTION_VIEW appears; intents before it are dropped.
            generateSequence { shadowOf(app).nextStartedActivity ?: shadowOf(activity.get()).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_VIEW }?.also { view = it } != null
        }
        // The file Alice opens must equal Bob's plain bytes, which shows she decrypted it with the
        // key from his message.
        assertArrayEquals(his, app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun aVoiceNoteIsRecordedSentToBobAndPlayed() {
        // Captured before recording; the note Bob decrypts must carry exactly these bytes.
        val heard = Microphone.heard
        openBobsChatWith("say it")
        // The permission is granted after the chat opens but before the record button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ui.clickText("Record voice note")
        ui.await("recording") { ui.texts().any { it.startsWith("Recording") } }
        ui.clickText("Send voice note")
        // Skips Bob's messages until one decodes as media; single() fails if the note carries
        // other than one attachment.
        val note = generateSequence { bob.nextMessage(60).second }.firstNotNullOf { MediaMessagePayload.decode(it) }.attachments.single()
        assertArrayEquals(heard, bobOpens(note))
        ui.await("her note in the chat") { described("Play audio") }
        ui.clickText("Play audio")
        // "Replay audio" replaces "Play audio" only once playback has reached its end.
        ui.await("the note played to its end") { described("Replay audio") }
    }

    @Test
    @Config(shadows = [SpeechEngine::class])
    fun textToVoiceGivesBobsMessageAVoiceThatPlays() {
        // Runs before the chat opens, so Text to Voice is offered in the message menu.
        prefs.activateEliteTrialIfNeeded() // a new user's Elite trial
        openBobsChatWith("running ten minutes late")
        ui.longClickText("running ten minutes late")
        ui.clickText("Text to Voice")
        ui.await("the voice under his message") { described("Play audio") }
        ui.clickText("Play audio")
        ui.await("the voice played to its end") { described("Replay audio") }
    }

    @Test
    fun aMessageSentInGhostModeGoesToBobViewOnce() {
        openBobsChatWith("send it once")
        ui.typeInto("Your message", "the code is 4711")
        // A long click on Send opens the send options, where ghost mode is toggled before the real
        // Send.
        ui.longClickText("Send")
        ui.clickText("Ghost message: off")
        ui.clickText("Send")
        val ghost = generateSequence { bob.nextMessage().second }
            .firstNotNullOf { plain -> runCatching { Gson().fromJson(plain, TextMessagePayload::class.java) }.getOrNull()?.takeIf { it.type == "GHOST_TEXT" } }
        assertEquals("the code is 4711", ghost.text)
    }

    @Test
    fun bobsGhostMessageOpensOnceAndHeLearnsItWasOpened() {
        // Alice's side already allows screenshots without media; Bob's CAPTURE_SETTING below
        // matches it, so the chat window itself is not secured.
        prefs.setScreenshotPolicy(bob.pin, ChatCapturePolicy.WithoutMedia)
        open()
        bob.sendPlain(alice, "CAPTURE_SETTING::without_media::${System.currentTimeMillis()}")
        // The returned id is what the GHOST_OPENED reply must name once Alice has viewed the
        // message.
        val id = bob.send(alice, TextMessagePayload("the code is 4711", "GHOST_TEXT", null, null, null, null, 0, null))
        ui.awaitText("Ghost message")
        ui.clickText("Ghost message")
        ui.awaitText("Ghost message: tap to view once")
        // The content stays hidden until the view-once prompt is tapped.
        assertFalse("the code is 4711" in ui.texts())
        ui.clickText("Ghost message: tap to view once")
        ui.awaitText("the code is 4711")
        // the viewer's window keeps its content from screenshots, which the chat allows (without media)
        val viewer = (ui.roots.last { it.view.isAttachedToWindow }.view.parent as DialogWindowProvider).window
        assertTrue(viewer.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(0, activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        ui.clickText("Close")
        ui.await("the opened message gone") { ui.texts().none { it == "the code is 4711" || it.startsWith("Ghost message") } }
        // Waits until Bob receives the opened notice with this message's id.
        generateSequence { bob.nextMessage().second }.first { "GHOST_OPENED::$id" in it }
    }

    @Test
    fun cameraOpensTheInAppCamera() {
        openBobsChatWith("show me")
        ui.clickText("Attachments")
        ui.clickText("Camera")
        // Camera permission was never granted here, so the in-app camera shows its permission
        // prompt.
        ui.awaitText("Allow camera access to take photos and record videos.")
    }

    @Test
    fun translationFailsOnThisHostAndSaysSoAndAutoTranslateTriesBobsOtherMessages() {
        openBobsChatWith("¿Nos vemos mañana?")
        bob.sendText(alice, "En la estación")
        ui.awaitText("En la estación")
        ui.longClickText("¿Nos vemos mañana?")
        // Translation cannot reach its service on this host, so the failure text is what shows.
        ui.clickText("Translate")
        ui.awaitText("Translation failed. Tap to retry.")
        ui.clickText("This Chat Only")
        // "This Chat Only" switches on auto-translate, so Bob's second message also fails, giving
        // two failure texts.
        ui.await("his other message tried too") { ui.texts().count { it == "Translation failed. Tap to retry." } == 2 }
    }

    @Test
    fun transcribingBobsVoiceNoteSaysWhyItCannot() {
        openBobsChatWith("listen")
        val sealed = MediaSecurityPipeline(app).encryptMedia(Microphone.tone())
        val uploaded = runBlocking { bob.api.uploadMedia(MultipartBody.Part.createFormData("file", "note.bin", sealed.encryptedBytes.toRequestBody()), bob.userId.toRequestBody()).body()!! }
        bob.sendPlain(alice, "letstalkh-media-v1:" + Gson().toJson(MediaMessagePayload(attachments = listOf(
            MediaAttachmentMetadata(uploaded.url, "note.wav", "audio/wav", sealed.encryptedBytes.size.toLong(), "audio", sealed.keyHex, sealed.ivHex, sealed.sha256Hex)))))
        ui.await("his note") { described("Play audio") }
        ui.longClickText("Play audio")
        ui.clickText("Voice to Text")
        ui.clickText("Transcribe")
        ui.awaitText("Voice to text is not available for this account.") // the server has voice_transcription off
    }

    @Test
    fun aPinnedMessageStaysAboveTheChatUntilUnpinned() {
        openBobsChatWith("bring the rope")
        ui.longClickText("bring the rope")
        ui.clickText("︙")
        ui.clickText("Pin")
        ui.awaitText("Pinned message")
        ui.clickText("Unpin message")
        // The banner's title disappears once the message is unpinned.
        ui.await("unpinned") { "Pinned message" !in ui.texts() }
    }

    @Test
    fun searchByDateKeepsOnlyThatDaysMessages() {
        openBobsChatWith("see you at the crag")
        ui.clickText("Options")
        ui.clickText("Search")
        // The chosen day is never today: the 1st of this month, or the 2nd when today is the 1st,
        // which is always in the same month. Today's message must then drop out.
        val today = LocalDate.now()
        ui.clickText("Search by date")
        // Formatted in US English in the form the picker labels its days.
        ui.clickText((if (today.dayOfMonth == 1) today.plusDays(1) else today.withDayOfMonth(1)).format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)))
        ui.clickText("OK")
        ui.await("no message that day") { "No results" in ui.texts() && "see you at the crag" !in ui.texts() }
        ui.clickText("Clear date")
        ui.awaitText("see you at the crag")
    }

    @Test
    fun bobsReplyToHerStatusShowsAsAStatusReply() {
        openBobsChatWith("nice view")
        // The reply's JSON travels as the text of a STATUS_REPLY payload.
        val reply = StatusReply(UUID.randomUUID().toString(), alice.userId, "TEXT", "Sunrise at the summit", System.currentTimeMillis(), "Where was this?")
        bob.send(alice, TextMessagePayload(Gson().toJson(reply), "STATUS_REPLY", null, null, null, null, 0, null))
        ui.awaitText("Where was this?")
        // On failure the message prints every text on screen.
        assertTrue(ui.texts().toString(), "Status reply" in ui.texts() && "Sunrise at the summit" in ui.texts())
    }

    @Test
    fun aContactCardIsSharedAndSearchFindsAText() {
        openBobsChatWith("who fixes bikes?")
        ui.clickText("Attachments")
        ui.clickText("Contact")
        clickLast("bob")
        ui.clickText("Send contact")
        val (_, card) = bob.nextText()
        // The card Bob receives must decode to his own pin.
        assertEquals(bob.pin, SharedChatContact.decode(card.text)?.pin)
        ui.clickText("Options")
        ui.clickText("Search")
        ui.typeInto("Keyword or sentence", "bikes")
        // The search must keep the matching text and leave out the contact card, whose button
        // reads "Open contact".
        ui.await("only the match") { "who fixes bikes?" in ui.texts() && "Open contact" !in ui.texts() }
    }

    @Test
    fun aChatHiddenWithAPasswordLeavesHomeAndThePasswordShowsItAgain() {
        openBobsChatWith("a secret")
        ui.clickText("Options")
        ui.clickText("Hide Chat")
        ui.typeInto("Set Password", "tulip42")
        // "Hide Chat" is both the menu entry and the dialog's button, so clickLast picks the
        // button.
        clickLast("Hide Chat")
        ui.awaitText("Chats")
        ui.await("Bob's chat gone from home") { "a secret" !in ui.texts() }
        ui.clickText("Menu")
        ui.clickText("New Contact")
        // The contact list shows Bob by pin; opening a hidden chat leads to the unhide prompt
        // instead of the messages.
        clickLast(bob.pin)
        ui.awaitText("This chat is hidden")
        ui.clickText("Security questions")
        ui.typeInto("Enter Password", "tulip42")
        clickLast("Unhide Chat")
        ui.awaitText("a secret")
    }

    @Test
    fun fadeMessagesAndTheScreenshotPolicyTakeEffect() {
        openBobsChatWith("shall we talk privately?")
        ui.clickText("Options")
        ui.clickText("Fade Message")
        ui.clickText("1 hour")
        ui.clickText("Activate Fade Messages")
        ui.awaitText("Your message")
        send("this one fades")
        // 1 hour stored in milliseconds: 60 × 60 × 1000 = 3_600_000.
        ui.await("the faded message") { threadOfBob().any { it.content == "this one fades" && it.disappearAfterMs == 3_600_000L } }
        // Tapping the header's "online" opens Bob's profile, where the screenshot mode is set.
        ui.clickText("online")
        ui.clickText("Screenshot mode")
        ui.clickText("Screenshot with Media")
        ui.clickText("Apply")
        ui.await("screenshots allowed") { prefs.getScreenshotPolicy(bob.pin) == ChatCapturePolicy.WithMedia }
    }

    /** The phone's GPS at a fresh fix, its location permission granted. */
    private fun placePhone() {
        // Permission first, so the location request does not stop at a permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        gpsFix(app)
    }

    @Test
    fun aLiveLocationIsSharedAndStopped() {
        openBobsChatWith("are you close?")
        placePhone()
        ui.clickText("Attachments")
        ui.clickText("Location")
        ui.clickText("Share live location for 15 minutes")
        // the service the chat started, run as the system runs it
        val started = shadowOf(app).nextStartedService
        // startCommand(0, 1) passes flags 0 and start id 1.
        val service = Robolectric.buildService(LiveLocationService::class.java, started).create().startCommand(0, 1)
        ui.awaitText("Live location")
        ui.clickText("Stop sharing")
        ui.awaitText("Live location ended")
        // The service must stop itself after sharing ends, not be stopped from outside.
        ui.await("the service stopping itself") { shadowOf(service.get()).isStoppedBySelf }
        // Bob's last location update must carry "stopped":true.
        generateSequence { bob.nextMessage(60).second }.first { "LOCATION_UPDATE" in it && "\"stopped\":true" in it }
    }

    @Test
    fun theCurrentLocationIsShared() {
        openBobsChatWith("where are you?")
        placePhone()
        ui.clickText("Attachments")
        ui.clickText("Location")
        ui.clickText("Send current location")
        ui.awaitText("Location")
        // Waits for a location message that carries both strings.
        generateSequence { bob.nextMessage(60).second }.first { "LOCATION" in it && "48.8584" in it }
    }

    @Test
    fun bobsMessageIsCopiedAndForwardedToCarol() {
        val carol = TestPeer("carol")
        // try/finally closes Carol's connection even when an assertion fails, since close() closes
        // only Bob's.
        try {
            open()
            carol.becomeContactOf(alice, app)
            bob.sendText(alice, "meet at 5")
            ui.awaitText("meet at 5")
            ui.clickText("meet at 5")
            ui.awaitText("Your message")
            ui.awaitText("meet at 5")
            ui.longClickText("meet at 5")
            ui.clickText("Copy selected messages")
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            // endsWith allows the copied text to have something in front of the message's own
            // text.
            assertTrue(clip, clip.endsWith("meet at 5"))
            ui.longClickText("meet at 5")
            ui.clickText("Forward")
            // Carol is picked in the forward dialog, drawn over the chat.
            clickLast("carol")
            val (_, forwarded) = carol.nextText()
            assertEquals("meet at 5", forwarded.text)
        } finally {
            carol.close()
        }
    }

    /** The rendered font size of the first node showing [text]. */
    private fun fontSizeOf(text: String): Float {
        val layouts = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
        // The action fills the list with the node's current layout results.
        ui.nodes(merged = false).first { ui.textOf(it) == text }.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // The size in sp times the font scale of the layout's density.
        return layouts.first().layoutInput.run { style.fontSize.value * density.fontScale }
    }

    @Test
    fun aFontSizeChosenInTheChatToolsEnlargesTheChatsText() {
        openBobsChatWith("can you read this?")
        val before = fontSizeOf("can you read this?")
        ui.clickText("Options")
        ui.clickText("More")
        ui.clickText("Font")
        // Sets the slider straight to 1.2, which shows as 120%.
        ui.nodes(merged = false).first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(1.2f)
        ui.settle()
        ui.awaitText("120%")
        clickLast("Apply")
        ui.await("the scale stored for Bob's chat") { kotlin.math.abs(prefs.getChatFontScale(bob.pin) - 1.2f) < 0.001f }
        // A margin under 1.2 allows for rounding: a size of 16 before must become more than 18.4.
        ui.await("larger text") { fontSizeOf("can you read this?") > before * 1.15f }
    }

    @Test
    fun exportingTheChatSharesATextFileOfIt() {
        openBobsChatWith("keep this for the records")
        ui.clickText("Options")
        ui.clickText("More")
        ui.clickText("Export Chat")
        lateinit var chooser: Intent
        // the chooser, past what the app opened before it (the battery-optimisation request)
        ui.await("the share chooser") {
            generateSequence { shadowOf(app).nextStartedActivity ?: shadowOf(activity.get()).nextStartedActivity }
                .firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null
        }
        // The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val exported = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // Each exported line ends in sender and text, so some line must end with Bob's message.
        assertTrue(exported, exported.lines().any { it.endsWith("bob: keep this for the records") })
    }

    @Test
    fun aWallpaperPickedWithoutUnlockedGamesIsStoredForTheChat() {
        openBobsChatWith("nice background")
        // The file is empty; only its URI is stored and its name shown.
        val image = File(app.cacheDir, "beach.png").apply { writeBytes(ByteArray(0)) }
        ui.clickText("Options")
        ui.clickText("Wallpaper")
        ui.awaitText("Play and save five complete games to unlock this feature.")
        val tops = listOf("A background or video needs at least 5 unlocked games to apply.", "Play and save five complete games to unlock this feature.", "Choose wallpaper")
            .map { text -> ui.nodes(merged = false).first { ui.textOf(it) == text }.boundsInRoot.top }
        // distinct() drops equal tops, so tops of 100, 100, 200 fail while 100, 150, 200 pass.
        assertEquals(tops.distinct().sorted(), tops) // one below another, none drawn over another
        ui.clickText("Choose wallpaper")
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Stored as the URI's string under Bob's pin.
        ui.await("the wallpaper stored for Bob's chat") { prefs.getChatWallpaper(bob.pin) == Uri.fromFile(image).toString() }
        ui.clickText("Options")
        ui.clickText("Wallpaper")
        ui.awaitText("Current: beach.png")
    }

    @Test
    fun withEnterIsSendTheKeyboardsEnterSendsTheMessage() {
        // Set before the chat opens.
        prefs.setAppSetting(AppSetting.ENTER_SEND, "true")
        openBobsChatWith("quick question")
        ui.typeInto("Your message", "ask away")
        // The message field is found by its current text and its IME action; calling it must send,
        // as the setting asks.
        ui.nodes(merged = false).first { SemanticsActions.OnImeAction in it.config && ui.textOf(it) == "ask away" }
            .config[SemanticsActions.OnImeAction].action!!()
        assertEquals("ask away", bob.nextText().second.text)
    }

    @Test
    fun bobsProfileShowsHisBioAndBrainchild() {
        // Bob's profile is updated on the server before Alice opens it.
        runBlocking { bob.api.updateAccountSettings(AccountSettingsUpdate(biodata = "Cyclist", brainchild = "A bike bell that plays jazz")) }
        openBobsChatWith("seen my profile?")
        ui.clickText("online")
        ui.awaitText("Biodata: Cyclist")
        ui.awaitText("Brainchild: A bike bell that plays jazz")
    }

    @Test
    fun aChatOpenedFromContactsIsMutedUnderTheKeyItsMessagesComeIn() {
        open()
        ui.clickText("Menu")
        ui.clickText("New Contact")
        // The chat is reached from the contact list, not from a received message, and must still
        // be muted under the same pin Bob's messages use.
        clickLast(bob.pin)
        ui.awaitText("Your message")
        ui.clickText("Options")
        ui.clickText("Mute Notifications")
        ui.clickText("Mute")
        ui.await("muted") { prefs.isChatMuted(bob.pin) }
        bob.sendText(alice, "still there?")
        ui.awaitText("still there?")
        // Gives any notification time to be posted before the check that none is.
        ui.settle(1000)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun theChatAllowsScreenshotsOnlyOnceBobAllowsThemToo() {
        openBobsChatWith("no screenshots please")
        // True while the activity window has FLAG_SECURE set.
        fun secure() = activity.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        ui.clickText("online")
        ui.clickText("Screenshot mode")
        ui.clickText("Screenshot with Media")
        ui.clickText("Apply")
        ui.await("her policy") { prefs.getScreenshotPolicy(bob.pin) == ChatCapturePolicy.WithMedia }
        ui.settle(1000)
        // Alice alone allowing screenshots leaves the window secured.
        assertTrue(secure())
        bob.sendPlain(alice, "CAPTURE_SETTING::with_media::${System.currentTimeMillis()}")
        // Once Bob sends the same policy, the flag must clear.
        ui.await("screenshots allowed by both") { !secure() }
    }

    @Test
    fun aNoteInLetsNoteIsSavedOnThePhone() {
        open()
        // LetsNote is Alice's chat with herself, where the note is stored on the phone.
        ui.clickText("LetsNote (You)")
        ui.awaitText("Your message")
        ui.awaitText("LetsNote")
        send("buy milk")
        ui.awaitText("buy milk")
        ui.await("the note saved") { described("Sent") }
        // Because described matches case-sensitively, this is a separate check from the "Sent" one
        // above it.
        assertTrue(!described("Not sent"))
    }

    @Test
    fun tappingShareMyEmailSharesItWithBob() {
        openBobsChatWith("what's your e-mail?")
        ui.clickText("online")
        ui.clickText("Share my e-mail")
        // Waits until Bob receives an identity share carrying her e-mail.
        generateSequence { bob.nextMessage(60).second }.first { "IDENTITY_SHARE" in it && "@mail.example" in it }
        // The share's stored state is no message of the chat.
        ui.clickText("Close")
        assertFalse("enabled" in ui.texts())
        ui.clickText("online")
        ui.clickText("Share my e-mail")
        // The second tap withdraws the share, checked in the repository rather than on screen.
        ui.await("her e-mail withdrawn") { runBlocking { !app.chatRepository.observeContactIdentity(bob.userId).first().sharingEmail } }
    }

    @Test
    fun bobsSharedNameShowsInHisProfileUntilHeWithdrawsItAndIsNoMessageOnHome() {
        open()
        bob.sendText(alice, "it's me")
        val now = System.currentTimeMillis()
        // A null name sends the field empty, which withdraws the earlier share.
        fun shareName(name: String?, at: Long) = bob.sendPlain(alice,
            IdentityShareProtocol.WIRE_TYPE + "::" + IdentityShareProtocol.encode(Gson(), IdentityField.DISPLAY_NAME, IdentityShareUpdate(at, name)))
        shareName("Robert", now)
        ui.await("his name stored") { runBlocking { app.chatRepository.observeContactIdentity(bob.userId).first().sharedName } == "Robert" }
        ui.awaitText("it's me")
        // Home shows his last message, not the shared name.
        assertFalse("Robert" in ui.texts())
        ui.clickText("it's me")
        ui.clickText("online")
        ui.awaitText("Display Name: Robert")
        // Stamped one millisecond after the share it withdraws.
        shareName(null, now + 1)
        ui.await("his name withdrawn") { "Display Name: Robert" !in ui.texts() }
    }
}
