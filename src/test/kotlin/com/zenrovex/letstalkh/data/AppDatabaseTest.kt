package com.zenrovex.letstalkh.data

import org.junit.Assert.assertThrows
import java.io.File
import com.zenrovex.letstalkh.security.SecurePreferences
import com.zenrovex.letstalkh.security.KeyStoreManager
import android.net.Uri
import android.database.sqlite.SQLiteDatabase
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyEntity
import com.zenrovex.letstalkh.data.contacts.ContactEntity
import com.zenrovex.letstalkh.data.db.entities.CallDirection
import com.zenrovex.letstalkh.data.db.entities.CallEntity
import com.zenrovex.letstalkh.data.db.entities.CallMediaType
import com.zenrovex.letstalkh.data.db.entities.CallStatus
import com.zenrovex.letstalkh.data.group.GroupEntity
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.di.DatabaseModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's database, opened as the app opens it (DatabaseModule's holder, the SQLCipher open helper,
 * Room's schema check), keeps what the chat, contact, group, call-log and group-key jobs store.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val key = ByteArray(32) { 7 }
    private val context = RuntimeEnvironment.getApplication()
    private val holder = DatabaseModule.provideDatabaseHolder(context)

    @After
    fun closeDatabase() = holder.destroy()

    @Test
    fun databaseOpensAndKeepsWhatTheJobsStore() = runBlocking {
        holder.initialize(key)
        val database = DatabaseModule.provideOpenDatabase(holder)

        // a chat thread, seen under the peer's PIN and user id
        val messages = DatabaseModule.provideMessageDao(holder)
        messages.insertMessage(MessageEntity("m1", "LT123456", "hello", 1_000L, true))
        messages.insertMessage(MessageEntity("m2", "user-2", "hi back", 2_000L, false))
        messages.insertMessage(MessageEntity("m3", "LT999999", "elsewhere", 3_000L, false))
        assertEquals(listOf("m2", "m1"), messages.observeThread(listOf("LT123456", "user-2")).first().map { it.messageId })
        assertEquals("SENT", messages.getMessageStatus("m1"))

        // contacts by PIN and by user id; another identity under a known PIN needs a fresh acceptance
        val contacts = DatabaseModule.provideContactDao(holder)
        contacts.mergeAcceptedContact(ContactEntity("LT123456", "user-2", "ab".repeat(32), "Ada"), true)
        assertEquals("Ada", contacts.getContactByUserId("user-2")?.displayName)
        contacts.mergeAcceptedContact(ContactEntity("LT123456", "user-9", "cd".repeat(32), "Mallory"), false)
        assertEquals("user-2", contacts.getContactByPin("LT123456")?.userId)
        contacts.mergeAcceptedContact(ContactEntity("LT123456", "user-9", "cd".repeat(32), "Eve"), true)
        assertEquals("Eve", contacts.getContactByPin("LT123456")?.displayName)
        assertEquals("user-2", messages.getMessageById("m1")?.peerId) // the old thread moved to the old owner

        // a group and its members
        val groups = DatabaseModule.provideGroupDao(holder)
        groups.insertGroup(GroupEntity("g1", name = "Team"))
        groups.replaceMembers("g1", listOf(GroupMemberEntity(groupId = "g1", memberPin = "LT123456", status = "active"),
            GroupMemberEntity(groupId = "g1", memberPin = "LT999999")))
        assertEquals(setOf("LT123456", "LT999999"), groups.getMembers("g1").map { it.memberPin }.toSet())
        assertEquals(1, groups.getActiveMemberCount("g1"))

        // the call log: a missed call counts as unread until seen, a deleted one stays deleted
        val calls = DatabaseModule.provideCallDao(holder)
        calls.insertCall(CallEntity("c1", "LT123456", CallDirection.INCOMING, CallStatus.MISSED, CallMediaType.AUDIO_VIDEO,
            5_000L, null, 6_000L, 0L, false, false, isRead = false))
        assertEquals(CallMediaType.AUDIO_VIDEO, calls.getCallsWithPeer("LT123456").first().single().mediaType)
        assertEquals(1, calls.unreadMissedCount().first())
        calls.markMissedCallsRead()
        assertEquals(0, calls.unreadMissedCount().first())
        calls.deleteCall("c1")
        assertNull(calls.getCall("c1"))
        assertEquals(true, calls.isCallDeleted("c1", System.currentTimeMillis()))

        // group sender keys: the newest own key is the active one and its chain advances
        val keys = database.groupSenderKeyDao()
        keys.insert(GroupSenderKeyEntity(groupId = "g1", senderId = "me", chainKey = ByteArray(32) { 1 }, currentIndex = 0,
            signingPublicKey = ByteArray(32), signingPrivateKey = ByteArray(64), isOwnKey = true, createdAt = 1L))
        val own = keys.getOurActiveKey("g1")!!
        keys.advanceChain(own.id, ByteArray(32) { 2 }, 1)
        assertEquals(1, keys.getActiveKey("g1", "me")?.currentIndex)
        assertArrayEquals(ByteArray(32) { 2 }, keys.getActiveKey("g1", "me")?.chainKey)
    }

    @Test
    fun chatBackupIsWrittenAndRestored() = runBlocking {
        holder.initialize(key)
        val prefs = SecurePreferences(context).apply {
            saveLetsTalkhPin("LT123456")
            saveIdentityPublicKeyHex("ab".repeat(32))
        }
        val backups = ChatBackupRepository(context, holder, prefs, KeyStoreManager())
        holder.messageDao().insertMessage(MessageEntity("m1", "LT654321", "keep me", 1_000L, true))
        val file = Uri.fromFile(File(context.cacheDir, "chats.ltbackup").apply { createNewFile() })
        backups.export(file, "backup password".toCharArray(), emptySet()) {}
        holder.messageDao().nukeAllMessages()
        assertNull(holder.messageDao().getMessageById("m1"))

        assertThrows(Exception::class.java) { runBlocking { backups.restore(file, "wrong password".toCharArray()) {} } }
        backups.restore(file, "backup password".toCharArray()) {}
        assertEquals("keep me", holder.messageDao().getMessageById("m1")?.content)
    }

    @Test
    fun databaseOfTheLastVersionIsMigratedAndPassesRoomsSchemaCheck() = runBlocking {
        holder.initialize(key)
        holder.messageDao().insertMessage(MessageEntity("m1", "LT123456", "hello", 1_000L, true))
        holder.destroy()
        // the file as version 27 left it, before messages had reportProof
        SQLiteDatabase.openDatabase(context.getDatabasePath("letstalkh_encrypted.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("ALTER TABLE messages DROP COLUMN reportProof")
            it.version = 27
        }
        holder.initialize(key) // a closed database is not handed out again: this opens, migrates and checks the file
        assertEquals("hello", holder.messageDao().getMessageById("m1")?.content)
    }
}
