/*
 * Defines the app's encrypted Room database, including its tables and version, and keeps a single
 * open instance per process. Callers get it through getInstance, which loads the SQLCipher native
 * library, passes the key to the open-helper factory and builds the database with a chain of
 * hand-written migrations. The migrations run in version order. Each adds columns or tables to
 * bring an older file up to the current schema. Steps 19 to 21 instead rebuild the messages table
 * through recreateMessagesTable. close and getInstance lock the same companion object, so a closed
 * instance is cleared and never returned again.
 */
package com.zenrovex.letstalkh.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.zenrovex.letstalkh.crypto.db.PreKeyDao
import com.zenrovex.letstalkh.crypto.db.SessionDao
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyDao
import com.zenrovex.letstalkh.crypto.group.db.SkippedGroupMessageKeyDao
import com.zenrovex.letstalkh.data.broadcast.BroadcastDao
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao
import com.zenrovex.letstalkh.data.db.entities.CallDao
import com.zenrovex.letstalkh.data.group.GroupDao
import com.zenrovex.letstalkh.data.group.GroupMessageReadReceiptDao
import com.zenrovex.letstalkh.data.group.GroupMessageReceiptDao
import com.zenrovex.letstalkh.data.group.GroupSettingsDao
import com.zenrovex.letstalkh.data.status.StatusDao

/**
 * Every table listed here must match what the migrations produce, because Room checks the opened
 * schema against these entities. The version must equal the highest migration end, so a schema
 * change needs a bump here and a new Migration object added to the builder.
 */
@Database(
    entities = [
        MessageEntity::class, com.zenrovex.letstalkh.data.contacts.ContactEntity::class, com.zenrovex.letstalkh.data.contacts.ContactRequestEntity::class,
        com.zenrovex.letstalkh.crypto.db.SessionEntity::class, com.zenrovex.letstalkh.crypto.db.PreKeyEntity::class, com.zenrovex.letstalkh.crypto.db.SignedPreKeyEntity::class,
        com.zenrovex.letstalkh.data.db.entities.CallEntity::class, com.zenrovex.letstalkh.data.db.entities.CallHistoryTombstone::class,
        com.zenrovex.letstalkh.data.group.GroupEntity::class, com.zenrovex.letstalkh.data.group.GroupMemberEntity::class, com.zenrovex.letstalkh.data.group.GroupSettingsEntity::class,
        com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyEntity::class, com.zenrovex.letstalkh.crypto.group.db.SkippedGroupMessageKeyEntity::class,
        com.zenrovex.letstalkh.data.group.GroupMessageReadReceiptEntity::class, com.zenrovex.letstalkh.data.group.GroupMessageReceiptEntity::class,
        com.zenrovex.letstalkh.data.status.StatusEntity::class,
        com.zenrovex.letstalkh.data.broadcast.BroadcastEntity::class
    ],
    version = 28,
    autoMigrations = [],
    exportSchema = true
)
/**
 * The converters apply to every entity and DAO in this database.
 */
@TypeConverters(Converters::class)
abstract class LetsTalkhDatabase : RoomDatabase() {

    /**
     * Room generates each DAO accessor, and every DAO it returns works against this database
     * instance.
     */
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun contactRequestDao(): ContactRequestDao
    abstract fun sessionDao(): SessionDao
    abstract fun preKeyDao(): PreKeyDao
    abstract fun callDao(): CallDao
    abstract fun groupDao(): GroupDao
    abstract fun groupSettingsDao(): GroupSettingsDao
    abstract fun groupSenderKeyDao(): GroupSenderKeyDao
    abstract fun skippedGroupMessageKeyDao(): SkippedGroupMessageKeyDao
    abstract fun groupMessageReadReceiptDao(): GroupMessageReadReceiptDao
    abstract fun groupMessageReceiptDao(): GroupMessageReceiptDao
    abstract fun statusDao(): StatusDao
    abstract fun broadcastDao(): BroadcastDao

    /** A closed database is never handed out again: the next getInstance opens a fresh one. */
    override fun close() {
        // The underlying connection is closed first, so the singleton slot is cleared only after
        // the instance is actually unusable.
        super.close()
        // The expression locks the companion object, the same monitor getInstance holds while
        // building. The identity check stops a stale, already-replaced instance from wiping a
        // newer one out of the slot.
        synchronized(LetsTalkhDatabase) { if (INSTANCE === this) INSTANCE = null }
    }

    /**
     * Only downgrades are allowed to wipe the file. An upgrade from a version with no registered
     * path, such as 1 or 2, makes Room throw rather than discard data.
     */
    companion object {
        /**
         * SQLite only lets ALTER TABLE add a NOT NULL column when it carries a non-null default.
         * The defaults here also fill existing rows, so every older message becomes status SENT
         * and type TEXT.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN status TEXT NOT NULL DEFAULT 'SENT'")
                db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT NOT NULL DEFAULT 'TEXT'")
                db.execSQL("ALTER TABLE messages ADD COLUMN replyToId TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE messages ADD COLUMN disappearAfterMs INTEGER DEFAULT NULL")
                db.execSQL("ALTER TABLE messages ADD COLUMN expiresAtTimestamp INTEGER DEFAULT NULL")
            }
        }

        /**
         * The integer primary key without AUTOINCREMENT acts as the rowid, so inserts that leave
         * it unset get the next free rowid.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `contact_requests` (
                        `id` INTEGER NOT NULL PRIMARY KEY,
                        `senderPin` TEXT NOT NULL,
                        `receiverPin` TEXT NOT NULL,
                        `message` TEXT NOT NULL DEFAULT '',
                        `status` TEXT NOT NULL DEFAULT 'PENDING',
                        `peerDisplayName` TEXT NOT NULL DEFAULT '',
                        `peerInitials` TEXT NOT NULL DEFAULT '',
                        `peerProfilePicUrl` TEXT NOT NULL DEFAULT '',
                        `peerProfilePicPrivacy` TEXT NOT NULL DEFAULT 'contacts_only',
                        `timestamp` INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent()
                )
            }
        }
        /**
         * Rows that existed before this step get empty strings for the new peer fields rather than
         * NULL.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contact_requests ADD COLUMN peerUserId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE contact_requests ADD COLUMN peerPublicKeyHex TEXT NOT NULL DEFAULT ''")
            }
        }
        /**
         * Existing contacts get empty strings for profilePicUrl and initials, matching the NOT
         * NULL columns the entity expects.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN profilePicUrl TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE contacts ADD COLUMN initials TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * isStarred is stored as 0 or 1, and every existing message starts as 0. forwardedFrom
         * stays NULL for old rows.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN isStarred INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN forwardedFrom TEXT DEFAULT NULL")
            }
        }

        /**
         * The calls table is created with mediaType already present. That is why the next
         * migration must tolerate a column that already exists.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `calls` (
                        `callId` TEXT NOT NULL PRIMARY KEY,
                        `peerId` TEXT NOT NULL,
                        `direction` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `mediaType` TEXT NOT NULL DEFAULT 'AUDIO_ONLY',
                        `startedAt` INTEGER NOT NULL,
                        `connectedAt` INTEGER,
                        `endedAt` INTEGER,
                        `durationMs` INTEGER NOT NULL,
                        `usedTurnRelay` INTEGER NOT NULL,
                        `safetyNumberVerified` INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        /**
         * On a file that reached version 9 through MIGRATION_8_9, the ALTER fails with a
         * duplicate-column error. The catch then lets the upgrade continue unchanged.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE calls ADD COLUMN mediaType TEXT NOT NULL DEFAULT 'AUDIO_ONLY'")
                } catch (e: Exception) {
                    // The column may already exist when the table was created by MIGRATION_8_9
                }
            }
        }
        /**
         * Creates three group tables in one step. group_members uses its own autoincrement id, so
         * one groupId can have many member rows.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `groups` (
                        `groupId` TEXT NOT NULL PRIMARY KEY,
                        `name` TEXT NOT NULL DEFAULT '',
                        `description` TEXT NOT NULL DEFAULT '',
                        `profilePicUrl` TEXT NOT NULL DEFAULT '',
                        `creatorPin` TEXT NOT NULL DEFAULT '',
                        `creatorUserId` TEXT NOT NULL DEFAULT '',
                        `memberCount` INTEGER NOT NULL DEFAULT 1,
                        `createdAt` INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `group_members` (
                        `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                        `groupId` TEXT NOT NULL DEFAULT '',
                        `memberPin` TEXT NOT NULL DEFAULT '',
                        `memberUserId` TEXT NOT NULL DEFAULT '',
                        `displayName` TEXT NOT NULL DEFAULT '',
                        `profilePicUrl` TEXT NOT NULL DEFAULT '',
                        `role` TEXT NOT NULL DEFAULT 'member',
                        `status` TEXT NOT NULL DEFAULT 'waiting',
                        `joinedAt` INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `group_settings` (
                        `groupId` TEXT NOT NULL PRIMARY KEY,
                        `allowScreenshot` INTEGER NOT NULL DEFAULT 0,
                        `allowScreenshotVideoCall` INTEGER NOT NULL DEFAULT 0,
                        `allowRecordCall` INTEGER NOT NULL DEFAULT 0,
                        `allowSendMessages` INTEGER NOT NULL DEFAULT 1,
                        `allowEditGroupSettings` INTEGER NOT NULL DEFAULT 0,
                        `screenshotMode` TEXT NOT NULL DEFAULT 'without_media'
                    )
                """.trimIndent())
            }
        }

        /**
         * Adds an index on messages.peerId for queries that filter by conversation.
         * recreateMessagesTable creates the same index again after it drops and rebuilds the
         * table.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_messages_peerId` ON `messages` (`peerId`)"
                )
            }
        }

        /**
         * Key material is stored as BLOBs. signingPrivateKey is nullable, so rows can hold a
         * public key without a private one.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `group_sender_keys` (
                        `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                        `groupId` TEXT NOT NULL,
                        `senderId` TEXT NOT NULL,
                        `chainKey` BLOB NOT NULL,
                        `currentIndex` INTEGER NOT NULL,
                        `signingPublicKey` BLOB NOT NULL,
                        `signingPrivateKey` BLOB DEFAULT NULL,
                        `isOwnKey` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL
                    )
                """.trimIndent())
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `skipped_group_message_keys` (
                        `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                        `groupId` TEXT NOT NULL,
                        `senderId` TEXT NOT NULL,
                        `messageIndex` INTEGER NOT NULL,
                        `messageKey` BLOB NOT NULL,
                        `createdAt` INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        /**
         * On a table created by MIGRATION_12_13 the column already exists, so the ALTER fails. The
         * empty catch keeps the upgrade going in that case.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE `group_sender_keys` ADD COLUMN `signingPrivateKey` BLOB DEFAULT NULL")
                } catch (e: Exception) {
                }
            }
        }

        /**
         * The composite primary key allows one row per reader per message. A second insert for the
         * same messageId and readerId conflicts instead of adding a duplicate.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `group_message_read_receipts` (
                        `messageId` TEXT NOT NULL,
                        `groupId` TEXT NOT NULL,
                        `readerId` TEXT NOT NULL,
                        `readAt` INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(`messageId`, `readerId`)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * translatedContent is nullable with no other default, so every existing message gets
         * NULL.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE messages ADD COLUMN translatedContent TEXT DEFAULT NULL"
                )
            }
        }

        /**
         * generatedVoiceUri is added the same way, and all older rows hold NULL.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE messages ADD COLUMN generatedVoiceUri TEXT DEFAULT NULL"
                )
            }
        }

        /**
         * Creates the statuses table with non-null defaults for the numeric fields. Each status
         * therefore gets durationSeconds 5 and seen 0 unless an insert sets them.
         */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `statuses` (
                        `id` TEXT NOT NULL PRIMARY KEY,
                        `userId` TEXT NOT NULL,
                        `userName` TEXT NOT NULL,
                        `userAvatarUri` TEXT DEFAULT NULL,
                        `type` TEXT NOT NULL,
                        `mediaUri` TEXT DEFAULT NULL,
                        `caption` TEXT DEFAULT NULL,
                        `text` TEXT DEFAULT NULL,
                        `backgroundColor` INTEGER NOT NULL DEFAULT -4776932,
                        `fontIndex` INTEGER NOT NULL DEFAULT 0,
                        `doodleOverlayUri` TEXT DEFAULT NULL,
                        `isHd` INTEGER NOT NULL DEFAULT 0,
                        `timestamp` INTEGER NOT NULL DEFAULT 0,
                        `seen` INTEGER NOT NULL DEFAULT 0,
                        `durationSeconds` INTEGER NOT NULL DEFAULT 5
                    )
                """.trimIndent())
            }
        }

        /**
         * Recipient pins and names are each held in a single TEXT column per list. memberCount and
         * the last-message fields start at 0 or empty.
         */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `broadcast_lists` (
                        `broadcastId` TEXT NOT NULL PRIMARY KEY,
                        `name` TEXT NOT NULL,
                        `recipientPins` TEXT NOT NULL,
                        `recipientNames` TEXT NOT NULL,
                        `memberCount` INTEGER NOT NULL DEFAULT 0,
                        `createdAt` INTEGER NOT NULL DEFAULT 0,
                        `lastMessage` TEXT NOT NULL DEFAULT '',
                        `lastTimestamp` INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
            }
        }

        /**
         * Rebuilds messages through the shared helper. The helper only copies the columns it
         * finds, so running it again in MIGRATION_20_21 on the already-rebuilt table gives the
         * same result.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                recreateMessagesTable(db)
            }
        }

        /**
         * Repeats the rebuild for files already at version 20, bringing them to the same messages
         * layout as the direct path from 19.
         */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                recreateMessagesTable(db)
            }
        }

        /**
         * A direct path from 19 to 21. It ends in the same table as running 19 to 20 and then 20
         * to 21, because both run the identical rebuild.
         */
        private val MIGRATION_19_21 = object : Migration(19, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                recreateMessagesTable(db)
            }
        }

        /**
         * editedAt has no default, so existing messages read NULL until an edit sets it.
         */
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN editedAt INTEGER")
            }
        }

        /**
         * Reaction text is nullable. The timestamps use 0 for rows that have no reaction yet.
         */
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN myReaction TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN peerReaction TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN myReactionAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN peerReactionAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Besides adding the receipt counters, this step resets outgoing group messages marked
         * DELIVERED or PARTIAL_READ back to SENT. For example, a sent row with peerId group_abc
         * and status DELIVERED becomes SENT. A peerId found in groups.groupId is treated the same
         * way.
         */
        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN groupReceiptSnapshot INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN groupReceiptVersion INTEGER NOT NULL DEFAULT 0")
                db.execSQL("UPDATE messages SET status = 'SENT' WHERE isSentByMe = 1 AND status IN ('DELIVERED', 'PARTIAL_READ') AND (peerId GLOB 'group_*' OR peerId IN (SELECT groupId FROM groups))")
                // Receipts hold one row per message and member. The foreign key on
                // messages.messageId with ON DELETE CASCADE removes a message's receipts when that
                // message row is deleted and foreign keys are enforced.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS group_message_receipts (
                        messageId TEXT NOT NULL, groupId TEXT NOT NULL, memberId TEXT NOT NULL, memberPin TEXT NOT NULL,
                        displayName TEXT NOT NULL, profilePicUrl TEXT NOT NULL, deliveredAt INTEGER, readAt INTEGER,
                        PRIMARY KEY(messageId, memberId), FOREIGN KEY(messageId) REFERENCES messages(messageId) ON UPDATE NO ACTION ON DELETE CASCADE)""")
                // Indexes receipts by groupId for lookups across a whole group.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_group_message_receipts_groupId ON group_message_receipts(groupId)")
            }
        }

        /**
         * Existing calls get isRead 1, so they count as already read, and isGroup 0. Tombstones
         * are keyed by callId, so a call has at most one tombstone.
         */
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE calls ADD COLUMN isRead INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE calls ADD COLUMN isGroup INTEGER NOT NULL DEFAULT 0")
                db.execSQL("CREATE TABLE IF NOT EXISTS call_history_tombstones (callId TEXT NOT NULL, expiresAt INTEGER NOT NULL, PRIMARY KEY(callId))")
            }
        }

        /**
         * Existing statuses start with an empty JSON array and version 0 for engagement.
         */
        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE statuses ADD COLUMN engagementJson TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE statuses ADD COLUMN engagementVersion INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * publicationJson is nullable, while sharedWithJson defaults to an empty JSON array for
         * all older rows.
         */
        val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE statuses ADD COLUMN publicationJson TEXT")
                db.execSQL("ALTER TABLE statuses ADD COLUMN sharedWithJson TEXT NOT NULL DEFAULT '[]'")
            }
        }

        /**
         * reportProof is nullable and NULL for every message present before version 28.
         */
        val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN reportProof TEXT")
            }
        }

        /**
         * Rebuilds messages with a fixed column list, copying only data the old table actually
         * has. Any column not named in the new definition is dropped along with the old table.
         */
        private fun recreateMessagesTable(db: SupportSQLiteDatabase) {
            val cursor = db.query("PRAGMA table_info(messages)")
            val columns = mutableSetOf<String>()
            while (cursor.moveToNext()) {
                // getColumnIndex returns -1 when no such field exists, and the guard skips the
                // read in that case.
                val nameIndex = cursor.getColumnIndex("name")
                if (nameIndex != -1) columns.add(cursor.getString(nameIndex))
            }
            // The cursor is closed before any further SQL runs on the same connection.
            cursor.close()

            val hasTranslatedContent = columns.contains("translatedContent")
            val hasGeneratedVoiceUri = columns.contains("generatedVoiceUri")
            val hasScheduledAt = columns.contains("scheduledAt")
            val hasDeletedAt = columns.contains("deletedAt")

            // A present column is copied by its quoted name, and a missing one is filled with a
            // literal NULL. For example, a table with translatedContent but no scheduledAt copies
            // the first and writes NULL into the second.
            val translatedContentColumn = if (hasTranslatedContent) "`translatedContent`" else "NULL"
            val generatedVoiceUriColumn = if (hasGeneratedVoiceUri) "`generatedVoiceUri`" else "NULL"
            val scheduledAtColumn = if (hasScheduledAt) "`scheduledAt`" else "NULL"
            val deletedAtColumn = if (hasDeletedAt) "`deletedAt`" else "NULL"

            // The new table must match the messages layout Room expects at this version, including
            // nullability and the messageId primary key. Otherwise Room's schema check rejects the
            // file after migrating.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `messages_temp` (
                    `messageId` TEXT NOT NULL,
                    `peerId` TEXT NOT NULL,
                    `content` TEXT NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `isSentByMe` INTEGER NOT NULL,
                    `status` TEXT NOT NULL,
                    `type` TEXT NOT NULL,
                    `replyToId` TEXT,
                    `disappearAfterMs` INTEGER,
                    `expiresAtTimestamp` INTEGER,
                    `isStarred` INTEGER NOT NULL,
                    `forwardedFrom` TEXT,
                    `translatedContent` TEXT,
                    `generatedVoiceUri` TEXT,
                    `scheduledAt` INTEGER,
                    `deletedAt` INTEGER,
                    PRIMARY KEY(`messageId`)
                )
            """.trimIndent())

            // The SELECT list lines up position by position with the insert list. Any column added
            // to one list must be added to the other in the same place.
            db.execSQL("""
                INSERT INTO `messages_temp` (
                    `messageId`, `peerId`, `content`, `timestamp`, `isSentByMe`,
                    `status`, `type`, `replyToId`, `disappearAfterMs`, `expiresAtTimestamp`,
                    `isStarred`, `forwardedFrom`, `translatedContent`, `generatedVoiceUri`,
                    `scheduledAt`, `deletedAt`
                )
                SELECT 
                    `messageId`, `peerId`, `content`, `timestamp`, `isSentByMe`,
                    `status`, `type`, `replyToId`, `disappearAfterMs`, `expiresAtTimestamp`,
                    `isStarred`, `forwardedFrom`, $translatedContentColumn, $generatedVoiceUriColumn, $scheduledAtColumn, $deletedAtColumn
                FROM `messages`
            """.trimIndent())

            // The old table is dropped only after every row has been copied into messages_temp.
            db.execSQL("DROP TABLE `messages`")
            // Renaming the copy takes over the old name, so existing queries and later ALTER steps
            // work on the rebuilt table.
            db.execSQL("ALTER TABLE `messages_temp` RENAME TO `messages`")
            
            // Drop indexes that the rebuilt table no longer carries
            db.execSQL("DROP INDEX IF EXISTS `index_messages_deletedAt`")
            // IF EXISTS makes these drops do nothing when the indexes are absent.
            db.execSQL("DROP INDEX IF EXISTS `index_messages_scheduledAt`")
            
            // The peerId index is recreated on the renamed table, because dropping the old table
            // removed the index built by MIGRATION_11_12.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peerId` ON `messages` (`peerId`)")
        }

        @Volatile
        private var INSTANCE: LetsTalkhDatabase? = null

        /**
         * Opens the encrypted database using the provided key.
         *
         * @param context Any context; its application context is used
         * @param dbPassword Key for the encrypted database
         */
        fun getInstance(context: Context, dbPassword: ByteArray): LetsTalkhDatabase {
            // Double-checked locking: the fast path returns without locking, and the second read
            // inside the lock stops two threads from both building an instance. The key is only
            // used when a new instance is built. While one is open, any key passed here is
            // ignored.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE
                if (instance != null) {
                    instance
                } else {
                    // The native library is loaded before the factory is created, so it is present
                    // when the database is opened.
                    System.loadLibrary("sqlcipher")
                    // The key goes to the open-helper factory, which Room uses for every
                    // connection to the file.
                    val factory = OwnedSqlCipherOpenHelperFactory(dbPassword)
                    // Using the application context keeps the singleton from holding the caller's
                    // context. The file name decides which database file every instance opens.
                    val builder = Room.databaseBuilder(
                        context.applicationContext,
                        LetsTalkhDatabase::class.java,
                        "letstalkh_encrypted.db"
                    )
                        .openHelperFactory(factory)
                        .fallbackToDestructiveMigrationOnDowngrade()
                        .addMigrations(
                                MIGRATION_3_4,
                                MIGRATION_4_5,
                                MIGRATION_5_6,
                                MIGRATION_6_7,
                                MIGRATION_7_8,
                                MIGRATION_8_9,
                                MIGRATION_9_10,
                                MIGRATION_10_11,
                                MIGRATION_11_12,
                                MIGRATION_12_13,
                                MIGRATION_13_14,
                                MIGRATION_14_15,
                                MIGRATION_15_16,
                                MIGRATION_16_17,
                                MIGRATION_17_18,
                                MIGRATION_18_19,
                                MIGRATION_19_20,
                                MIGRATION_20_21,
                                MIGRATION_19_21,
                                MIGRATION_21_22,
                                MIGRATION_22_23,
                                MIGRATION_23_24,
                                MIGRATION_24_25,
                                MIGRATION_25_26,
                                MIGRATION_26_27,
                                MIGRATION_27_28
                        )
                    // build only sets up the database, and the file is opened and migrated on
                    // first use.
                    val newInstance = builder.build()
                    // The instance is published while the lock is still held, so a concurrent
                    // caller waiting on the lock sees it and returns it.
                    INSTANCE = newInstance
                    newInstance
                }
            }
        }
    }
}
