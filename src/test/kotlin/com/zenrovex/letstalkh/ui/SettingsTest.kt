/*
 * Robolectric tests that drive MainActivity's settings screens through ComposeUi and check each
 * result in SecurePreferences, in the chat repository's database, or through server calls made
 * with another account's API. Each test builds its accounts with Account, seeds Alice's
 * preferences in openAt before launching the activity, and reaches a page with openSettings.
 * contacts, clickLast and pick handle contact setup on the server, labels that appear twice, and
 * file pickers. Tests that need a new database or a new install destroy the activity, disconnect
 * the repository, destroy its database holder and delete every database before starting another
 * activity. close repeats the UI close and database teardown after every test.
 */
package com.zenrovex.letstalkh.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.zenrovex.letstalkh.ComposeUi
import com.zenrovex.letstalkh.LetsTalkhApplication
import com.zenrovex.letstalkh.LocalServer
import com.zenrovex.letstalkh.MainActivity
import com.zenrovex.letstalkh.data.AudienceRule
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.network.BlockContactBody
import com.zenrovex.letstalkh.data.network.RespondToRequestBody
import com.zenrovex.letstalkh.data.network.SendContactRequestBody
import com.zenrovex.letstalkh.di.NetworkModule
import com.zenrovex.letstalkh.security.AccountMasterKey
import com.zenrovex.letstalkh.security.KeyStoreManager
import com.zenrovex.letstalkh.security.PinKeyDerivation
import com.zenrovex.letstalkh.security.RecoveryCodes
import com.zenrovex.letstalkh.security.SecurePreferences
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Settings through the app's screens: Alice's phone is the app, Bob another account of the local server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit builds a new SettingsTest for each test method, so these fields and the
     * LocalServer.start call in init are set up again for every test.
     */
    private val ui = ComposeUi()
    private val app = RuntimeEnvironment.getApplication() as LetsTalkhApplication
    /**
     * openAt writes Alice's account into the app through this instance, and the assertions read
     * back through it what the screens saved.
     */
    private val prefs = SecurePreferences(app)
    /**
     * Only Account uses it, to make one Ed25519 signing key pair per account.
     */
    private val sodium = LazySodiumAndroid(SodiumAndroid())

    /** An account of the local server, and its API as it calls. */
    private inner class Account(name: String) {
        // The random UUID keeps every address distinct, so two tests or two runs that create
        // "alice" never reuse an e-mail.
        val email = "$name.${UUID.randomUUID()}@mail.example"
        val pin = LocalServer.freshPin()
        // The public half, as lowercase hex, is the identity key given at sign-up. openAt saves
        // both halves into Alice's preferences, and the recovery key test rebuilds the expected
        // key from the secret half.
        val signing = sodium.cryptoSignKeypair()!!
        // Signs up with a client that sends no Authorization header, since there is no token yet.
        // The token it returns is what api below and openAt use.
        val registered = LocalServer.signUp(
            NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(OkHttpClient())),
            email, pin, signing.publicKey.asHexString.lowercase(),
        )
        // Every request of this client carries the sign-up token as a Bearer header, so calls act
        // as this account. After the account is deleted, the same header gets 401.
        val api = NetworkModule.provideLetsTalkhApi(NetworkModule.provideRetrofit(OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer ${registered.token}").build()) }
            .build()))
    }

    init {
        LocalServer.start()
    }

    /**
     * Runs after each test, including a failing one. The repository is disconnected before its
     * database holder is destroyed.
     */
    @After
    fun close() {
        ui.close()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
    }

    /** Alice's phone, registered as [alice] with app password secretpass1 and no app lock, opened at home. */
    private fun openAt(alice: Account): ActivityController<MainActivity> {
        // Seeds what a signed-up phone holds: the token, user id, PIN and both identity key halves
        // from the account, then the app password through setupMasterKey. The registered flag is
        // set last, and only then is the activity built.
        prefs.setJwtToken(alice.registered.token)
        prefs.saveUserId(alice.registered.user_id)
        prefs.saveLetsTalkhPin(alice.pin)
        prefs.saveIdentityPublicKeyHex(alice.signing.publicKey.asHexString.lowercase())
        prefs.saveIdentityPrivateKeyHex(alice.signing.secretKey.asHexString)
        // secretpass1 is the password that the lock, recovery key and delete tests type later.
        PinKeyDerivation(prefs, KeyStoreManager()).setupMasterKey("secretpass1")
        prefs.setRegistered(true)
        return start()
    }

    private fun start(): ActivityController<MainActivity> {
        // setup carries the activity through create, start and resume. Waiting for "Chats" means
        // the home screen is up before a test clicks anything.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui.awaitText("Chats")
        return controller
    }

    /** The colour a text is drawn in, as laid out. */
    private fun textColor(text: String): Color {
        // GetTextLayoutResult fills the list with the node's layout, and single fails unless there
        // is exactly one result. first fails when no unmerged node shows exactly this text.
        val results = mutableListOf<TextLayoutResult>()
        ui.nodes(merged = false).first { ui.textOf(it) == text }.config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style.color
    }

    /**
     * "Blocked Contacts" is awaited as the sign that the settings list is open. With no page
     * given, the test stays on that list.
     */
    private fun openSettings(page: String? = null) {
        ui.clickText("Menu")
        ui.clickText("Settings")
        ui.awaitText("Blocked Contacts")
        if (page != null) {
            ui.clickText(page)
            ui.settle()
        }
    }

    /** Bob asks Alice, and she accepts: each is the other's contact on the server. */
    private fun contacts(alice: Account, bob: Account) = runBlocking {
        // Bob writes to Alice's PIN. Her received list holds only this request because both
        // accounts are new, so single holds, and she accepts it by its id with her own PIN.
        bob.api.sendContactRequest(SendContactRequestBody(bob.pin, alice.pin, "hi"))
        val request = alice.api.getContactRequests(alice.pin, "received").body()!!.requests.single()
        alice.api.respondToContactRequest(request.id, RespondToRequestBody("accept", alice.pin))
    }

    /** Clicks the last node showing [text] (a page's button named as its title), or the clickable node around it. */
    private fun clickLast(text: String) {
        // "Delete Account" is both the settings entry and the page's button, and last picks the
        // button. The walk up the parents stops at the first node with a click action and fails if
        // no node up to the root has one.
        val node = ui.nodes(merged = false).last { ui.textOf(it) == text }
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!()
        ui.settle()
    }

    /** Answers the activity's next document picker with a file of the cache folder. */
    private fun pick(activity: Activity, file: File) {
        // The intent the activity last started for a result is answered with RESULT_OK and the
        // file's URI as data, as a document picker would answer.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.settle()
    }

    @Test
    fun aliceEditsHerNameAndBioAndHerContactSeesThemAnEmptyNameIsRefused() {
        val alice = Account("alice")
        val bob = Account("bob")
        contacts(alice, bob)
        openAt(alice)
        openSettings("Profile")
        ui.clickText("Display Name")
        ui.typeInto("New display name", "   ")
        ui.clickText("Save")
        ui.awaitText("Enter a name of 1–100 characters")
        ui.typeInto("New display name", "Alice Liddell")
        ui.clickText("Save")
        ui.awaitText("Profile updated")
        ui.clickText("Bio")
        ui.typeInto("New bio", "Down the rabbit hole")
        ui.clickText("Save")
        // The bio counts as saved once its text shows and the "New bio" field is gone.
        ui.await("the bio saved") { "Down the rabbit hole" in ui.texts() && "New bio" !in ui.texts() }
        val seen = runBlocking { bob.api.getPublicProfile(alice.pin, bob.pin).body()!! }
        assertEquals("Alice Liddell" to "Down the rabbit hole", seen.display_name to seen.biodata)
        assertEquals("Alice Liddell", prefs.getDisplayName())
    }

    @Test
    fun theSecurityLockTurnedOnMakesTheNextStartAskForThePin() {
        val controller = openAt(Account("alice"))
        openSettings("Security Lock")
        ui.awaitText("Ask for your security PIN each time LetsTalkh opens")
        ui.clickText("Ask for your security PIN each time LetsTalkh opens")
        assertTrue(prefs.isAppLockEnabled())
        controller.pause().stop().destroy()
        ui.settle()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ui.awaitText("Unlock")
        ui.typeInto("Security PIN", "secretpass1")
        ui.clickText("Unlock")
        ui.awaitText("Chats")
    }

    @Test
    fun theMasterRecoveryKeyShowsAfterTheRightPasswordOnly() {
        val alice = Account("alice")
        openAt(alice)
        openSettings("Account & Privacy")
        ui.clickText("Recovery Master Key")
        ui.awaitText("LetsTalkh Recovery Master Key")
        val key = AccountMasterKey.encode(alice.pin, alice.signing.secretKey.asHexString)
        ui.typeInto("Current password", "wrongpass1")
        ui.clickText("Show key")
        ui.await("the wrong password refused") { ui.texts().any { it == "PIN verification failed" || it == "Authentication error" } }
        assertTrue(key !in ui.texts())
        ui.typeInto("Current password", "secretpass1")
        ui.clickText("Show key")
        ui.awaitText(key)
    }

    @Test
    fun deletingTheAccountMakesTheServerForgetIt() {
        val alice = Account("alice")
        val bob = Account("bob")
        openAt(alice)
        openSettings("Delete Account")
        ui.awaitText("Delete your LetsTalkh account")
        ui.typeInto("PIN", alice.pin)
        ui.typeInto("Account password", "secretpass1")
        clickLast("Delete Account")
        ui.awaitText("Delete account?")
        ui.clickText("Delete")
        ui.await("the server forgetting Alice") { runBlocking { bob.api.getPublicProfile(alice.pin, bob.pin).code() } == 404 }
        assertEquals(401, runBlocking { alice.api.getAccountSettings().code() })
    }

    @Test
    fun aBlockedContactListedInSettingsReachesAliceAgainOnceUnblocked() {
        val alice = Account("alice")
        val bob = Account("bob")
        contacts(alice, bob)
        runBlocking { alice.api.blockContact(BlockContactBody(alice.pin, bob.pin)) }
        openAt(alice)
        openSettings("Blocked Contacts")
        ui.awaitText(bob.pin)
        assertEquals(403, runBlocking { bob.api.getPublicProfile(alice.pin, bob.pin).code() })
        ui.clickText("Unblock")
        ui.awaitText("Contact unblocked")
        assertEquals(200, runBlocking { bob.api.getPublicProfile(alice.pin, bob.pin).code() })
    }

    @Test
    fun aChatBackupIsSavedAndRestoredIntoAFreshDatabase() {
        val alice = Account("alice")
        val controller = openAt(alice)
        // "ab" repeated 32 times gives a 64-character hex key.
        val carol = ContactEntity(pin = "LT123123", userId = UUID.randomUUID().toString(), publicKeyHex = "ab".repeat(32), displayName = "Carol")
        runBlocking { app.chatRepository.contactDao.insertContact(carol) }
        openSettings("Chat backup")
        ui.typeInto("Backup password", "backup-pass")
        ui.clickText("Back up now")
        val backup = File(app.cacheDir, "chats.ltbackup")
        pick(controller.get(), backup)
        ui.awaitText("Encrypted backup saved")
        assertTrue(backup.length() > 0)

        // a fresh chat database for the same account
        controller.pause().stop().destroy()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
        // databaseList names every database of the app, so all of them are deleted, not just the
        // chat one.
        app.databaseList().forEach { app.deleteDatabase(it) }
        val second = start()
        // Null here shows that the new database starts without Carol before the restore.
        assertEquals(null, runBlocking { app.chatRepository.contactDao.getContactByPin(carol.pin) })
        openSettings("Chat backup")
        ui.typeInto("Password of the backup", "backup-pass")
        ui.clickText("Restore from backup")
        pick(second.get(), backup)
        // Only the "Restored " start of the message is checked, not the count that follows it.
        ui.await("the restore") { ui.texts().any { it.startsWith("Restored ") } }
        assertEquals("Carol", runBlocking { app.chatRepository.contactDao.getContactByPin(carol.pin) }?.displayName)
    }

    @Test
    fun theBackupScheduleAndAnAudiencesContactArePickedByTheirLabels() {
        val alice = Account("alice")
        openAt(alice)
        val carol = ContactEntity(pin = "LT123123", userId = UUID.randomUUID().toString(), publicKeyHex = "ab".repeat(32), displayName = "Carol")
        runBlocking { app.chatRepository.contactDao.insertContact(carol) }
        openSettings("Chat backup")
        ui.clickText("Daily")
        assertEquals("daily", prefs.backupValue("frequency"))
        ui.clickText("Back")
        ui.clickText("Profile")
        ui.clickText("Privacy")
        ui.clickText("Only...")
        ui.clickText("Carol")
        ui.clickText("Save")
        ui.awaitText("Privacy updated")
        assertEquals(AudienceRule("only", listOf(carol.userId)), runBlocking { alice.api.getAccountSettings().body()!!.privacy["name"] })
    }

    @Test
    fun aMigrationSavedByDataMigrationIsImportedOnANewInstall() {
        val alice = Account("alice")
        val code = RecoveryCodes.generate()
        prefs.saveRecoveryCode(code)
        val controller = openAt(alice)
        openSettings("Data Migration")
        ui.awaitText("Generate Backup")
        ui.clickText("Generate Backup")
        ui.awaitText("Done")
        ui.clickText("Done")
        ui.awaitText("Secure Your Backup with Your Recovery Code")
        ui.typeInto("Enter your recovery code", code)
        ui.clickText("Save .ltmigration file")
        val migration = File(app.cacheDir, "alice.ltmigration")
        pick(controller.get(), migration)
        ui.awaitText("Migration file saved. Restore this file on your new device using your recovery code.")

        // another data folder: no account, no chat database
        controller.pause().stop().destroy()
        app.chatRepository.disconnect()
        app.chatRepository.databaseHolder.destroy()
        app.databaseList().forEach { app.deleteDatabase(it) }
        // This also clears the seeded account, so the next activity starts at the language screen
        // instead of home.
        prefs.wipeAll()
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui.awaitText("Choose your language")
        ui.clickText("Continue")
        ui.awaitText("Existing User")
        ui.clickText("Existing User")
        ui.typeInto("Registered email", alice.email)
        ui.typeInto("Account PIN", alice.pin)
        ui.clickText("Continue")
        ui.awaitText("Forgot your code?")
        ui.clickText("Forgot your code?")
        ui.awaitText("Use data migration")
        ui.clickText("Use data migration")
        ui.awaitText("Import migrated data")
        ui.clickText("Import migrated data")
        ui.awaitText("Choose migration file")
        ui.clickText("Choose migration file")
        pick(fresh.get(), migration)
        ui.typeInto("Migration code", code)
        ui.typeInto("Registered email", alice.email)
        ui.typeInto("Account PIN", alice.pin)
        ui.typeInto("New password", "newpass12")
        ui.typeInto("Confirm password", "newpass12")
        ui.clickText("Decrypt file")
        // The import gets a longer limit of 60 before home must show.
        ui.awaitText("Chats", 60)
        // The registered flag, PIN and user id must be back after the wipe, set by the import.
        assertTrue(prefs.isRegistered())
        assertEquals(alice.pin to alice.registered.user_id, prefs.getPin() to prefs.getUserId())
    }

    @Test
    fun darkModeAndTheFontSizeChosenInSettingsReachTheChats() {
        openAt(Account("alice"))
        openSettings("Chat")
        assertTrue(textColor("Audio visibility").luminance() < 0.5f)
        ui.clickText("Dark mode")
        ui.clickText("Largest")
        ui.await("the dark theme") { "Dark mode" in ui.texts() && prefs.getAppSetting("theme") == "dark" }
        ui.await("its texts drawn light on dark") { textColor("Audio visibility").luminance() > 0.5f }
        assertEquals(1.3f, prefs.getChatFontScale("LT123123"))
    }

    @Test
    fun aliceChangesHerEmailWithTheCodeSentToTheNewAddress() {
        val alice = Account("alice")
        openAt(alice)
        openSettings("Account & Privacy")
        ui.clickText("Change email")
        val email = "alice.new.${UUID.randomUUID()}@mail.example"
        ui.typeInto("Email Address", email)
        ui.clickText("Send code")
        ui.awaitText("Verification code sent")
        ui.typeInto("Verification code", LocalServer.lastCode(email))
        ui.clickText("Verify")
        ui.awaitText("Email verified and saved")
        assertEquals(email, runBlocking { alice.api.getAccountSettings().body()!!.email })
    }
}
