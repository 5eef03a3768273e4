/*
 * Implements the abstract Room database class: it creates, drops, validates and clears seventeen
 * SQLite tables and hands out one DAO object for each of fourteen DAO interfaces. When the
 * database is opened, Room takes the delegate from createOpenDelegate. Its createAllTables builds
 * a fresh schema, onOpen turns on foreign keys and starts change tracking, and onValidateSchema
 * compares each table on disk against the shape the entities expect. The DAO fields are lazy, so
 * each implementation is built on first use and runs its queries through this same database
 * object. The table list appears in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, and all five must change together when a table is
 * added or renamed.
 */
package com.zenrovex.letstalkh.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.zenrovex.letstalkh.crypto.db.PreKeyDao
import com.zenrovex.letstalkh.crypto.db.PreKeyDao_Impl
import com.zenrovex.letstalkh.crypto.db.SessionDao
import com.zenrovex.letstalkh.crypto.db.SessionDao_Impl
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyDao
import com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyDao_Impl
import com.zenrovex.letstalkh.crypto.group.db.SkippedGroupMessageKeyDao
import com.zenrovex.letstalkh.crypto.group.db.SkippedGroupMessageKeyDao_Impl
import com.zenrovex.letstalkh.data.broadcast.BroadcastDao
import com.zenrovex.letstalkh.data.broadcast.BroadcastDao_Impl
import com.zenrovex.letstalkh.data.contacts.ContactDao
import com.zenrovex.letstalkh.data.contacts.ContactDao_Impl
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao
import com.zenrovex.letstalkh.data.contacts.ContactRequestDao_Impl
import com.zenrovex.letstalkh.data.db.entities.CallDao
import com.zenrovex.letstalkh.data.db.entities.CallDao_Impl
import com.zenrovex.letstalkh.data.group.GroupDao
import com.zenrovex.letstalkh.data.group.GroupDao_Impl
import com.zenrovex.letstalkh.data.group.GroupMessageReadReceiptDao
import com.zenrovex.letstalkh.data.group.GroupMessageReadReceiptDao_Impl
import com.zenrovex.letstalkh.data.group.GroupMessageReceiptDao
import com.zenrovex.letstalkh.data.group.GroupMessageReceiptDao_Impl
import com.zenrovex.letstalkh.data.group.GroupSettingsDao
import com.zenrovex.letstalkh.data.group.GroupSettingsDao_Impl
import com.zenrovex.letstalkh.data.status.StatusDao
import com.zenrovex.letstalkh.data.status.StatusDao_Impl

import kotlin.reflect.KClass

/**
 * Silences the unchecked-cast, line-length and naming warnings that the long SQL strings and
 * underscore-prefixed local names in this class would otherwise raise.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ktlint:standard:max-line-length",
    "ktlint:standard:property-naming",
    "ktlint:standard:function-naming")
/**
 * Supplies the schema, validation and DAO wiring that the abstract database class leaves open, so
 * callers only see the abstract DAO accessor methods.
 */
public class LetsTalkhDatabase_Impl : LetsTalkhDatabase() {
  /**
   * Each DAO holder is a Kotlin lazy in its default synchronized mode. The implementation is
   * therefore constructed at most once, on the first call to its accessor, even when several
   * threads ask at the same moment. Passing this gives the DAO the database it runs its queries
   * and transactions through.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Built only when sessionDao() is first called; until then no session DAO object exists, and
   * opening the database does not depend on it.
   */
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  /**
   * Only one prekey DAO holder exists, although the schema has two prekey tables, local_prekeys
   * and local_signed_prekey.
   */
  private val _preKeyDao: Lazy<PreKeyDao> = lazy {
    PreKeyDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _contactRequestDao: Lazy<ContactRequestDao> = lazy {
    ContactRequestDao_Impl(this)
  }

  private val _callDao: Lazy<CallDao> = lazy {
    CallDao_Impl(this)
  }

  /**
   * Only one group DAO holder exists, although the schema has separate groups and group_members
   * tables; group settings and both receipt tables have their own DAOs below.
   */
  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _groupSettingsDao: Lazy<GroupSettingsDao> = lazy {
    GroupSettingsDao_Impl(this)
  }

  private val _groupSenderKeyDao: Lazy<GroupSenderKeyDao> = lazy {
    GroupSenderKeyDao_Impl(this)
  }

  private val _skippedGroupMessageKeyDao: Lazy<SkippedGroupMessageKeyDao> = lazy {
    SkippedGroupMessageKeyDao_Impl(this)
  }

  private val _groupMessageReadReceiptDao: Lazy<GroupMessageReadReceiptDao> = lazy {
    GroupMessageReadReceiptDao_Impl(this)
  }

  private val _groupMessageReceiptDao: Lazy<GroupMessageReceiptDao> = lazy {
    GroupMessageReceiptDao_Impl(this)
  }

  private val _statusDao: Lazy<StatusDao> = lazy {
    StatusDao_Impl(this)
  }

  /**
   * Last of the fourteen lazy DAO holders. The count matches the fourteen entries in
   * getRequiredTypeConverterClasses and the fourteen accessors at the end of the class, and a new
   * DAO needs an entry in all three places.
   */
  private val _broadcastDao: Lazy<BroadcastDao> = lazy {
    BroadcastDao_Impl(this)
  }

  /**
   * Room calls this once per database instance to get the object that creates, drops, opens and
   * validates the schema; the anonymous delegate below bundles all of those steps.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 28, is the schema version Room compares with the version stored in the
    // database file to decide whether migrations must run. The first hash string is the identity
    // hash that createAllTables writes into room_master_table and that Room checks on later opens.
    // The second is the legacy form of the identity hash, which Room also accepts as a match.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(28,
        "973e9621f141cf2bb9c8f63443df9041", "737872cc87ecf70f0a251603f8cbc42d") {
      // Runs when Room builds the schema in a new database file, and again after dropAllTables
      // when Room rebuilds the schema destructively. IF NOT EXISTS makes each statement a no-op
      // for a table that is already present, so a repeated call does not fail. Every column and
      // default written here must match the TableInfo built for it in onValidateSchema.
      public override fun createAllTables(connection: SQLiteConnection) {
        // messageId is the text primary key, so a second insert with the same id conflicts rather
        // than adding a row. Four columns carry DEFAULT 0, so an insert that leaves them out
        // stores 0. onValidateSchema expects those defaults as the string "0", and the two places
        // must agree or validation reports a mismatch.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`messageId` TEXT NOT NULL, `peerId` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isSentByMe` INTEGER NOT NULL, `status` TEXT NOT NULL, `type` TEXT NOT NULL, `replyToId` TEXT, `disappearAfterMs` INTEGER, `expiresAtTimestamp` INTEGER, `isStarred` INTEGER NOT NULL, `forwardedFrom` TEXT, `translatedContent` TEXT, `generatedVoiceUri` TEXT, `scheduledAt` INTEGER, `deletedAt` INTEGER, `editedAt` INTEGER, `myReaction` TEXT, `peerReaction` TEXT, `myReactionAt` INTEGER NOT NULL DEFAULT 0, `peerReactionAt` INTEGER NOT NULL DEFAULT 0, `groupReceiptSnapshot` INTEGER NOT NULL DEFAULT 0, `groupReceiptVersion` INTEGER NOT NULL DEFAULT 0, `reportProof` TEXT, PRIMARY KEY(`messageId`))")
        // Non-unique index that lets queries filtered by peerId avoid scanning every message;
        // onValidateSchema looks for it under exactly this name, so renaming it here alone breaks
        // validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_peerId` ON `messages` (`peerId`)")
        // Keyed by peerId, so there is at most one session row per peer, and replacing a session
        // means overwriting that row. Both key material columns are NOT NULL blobs.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ratchet_sessions` (`peerId` TEXT NOT NULL, `ratchetState` BLOB NOT NULL, `identityKeyPublic` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, `lastMessageAt` INTEGER NOT NULL, PRIMARY KEY(`peerId`))")
        // Integer keyId is the primary key. isUsed is an INTEGER column because SQLite has no
        // boolean type. Private key bytes sit next to the public key in the same row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_prekeys` (`keyId` INTEGER NOT NULL, `publicKey` BLOB NOT NULL, `privateKey` BLOB NOT NULL, `isUsed` INTEGER NOT NULL, PRIMARY KEY(`keyId`))")
        // Same shape as local_prekeys, plus a NOT NULL signature blob and createdAt, and no used
        // flag.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_signed_prekey` (`keyId` INTEGER NOT NULL, `publicKey` BLOB NOT NULL, `privateKey` BLOB NOT NULL, `signature` BLOB NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`keyId`))")
        // Keyed by pin rather than userId, so two contacts may share a userId but not a pin. Every
        // column is NOT NULL, so writers must supply all seven values, using empty strings where
        // no value is known.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`pin` TEXT NOT NULL, `userId` TEXT NOT NULL, `publicKeyHex` TEXT NOT NULL, `displayName` TEXT NOT NULL, `profilePicUrl` TEXT NOT NULL, `initials` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`pin`))")
        // id is a plain integer key with no AUTOINCREMENT, unlike group_members. All eleven other
        // columns are NOT NULL, including the peer's profile-picture privacy value and public key
        // hex.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contact_requests` (`id` INTEGER NOT NULL, `senderPin` TEXT NOT NULL, `receiverPin` TEXT NOT NULL, `message` TEXT NOT NULL, `status` TEXT NOT NULL, `peerDisplayName` TEXT NOT NULL, `peerInitials` TEXT NOT NULL, `peerProfilePicUrl` TEXT NOT NULL, `peerProfilePicPrivacy` TEXT NOT NULL, `peerUserId` TEXT NOT NULL, `peerPublicKeyHex` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // isRead defaults to 1 and isGroup to 0, so a row inserted without them counts as read and
        // not a group call. connectedAt and endedAt are the only nullable columns, and durationMs
        // is required even when they are null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`callId` TEXT NOT NULL, `peerId` TEXT NOT NULL, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `connectedAt` INTEGER, `endedAt` INTEGER, `durationMs` INTEGER NOT NULL, `usedTurnRelay` INTEGER NOT NULL, `safetyNumberVerified` INTEGER NOT NULL, `isRead` INTEGER NOT NULL DEFAULT 1, `isGroup` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`callId`))")
        // One row per callId with an expiry time. The table has no foreign key to calls, so rows
        // here can outlive or precede a calls row with the same id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_history_tombstones` (`callId` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, PRIMARY KEY(`callId`))")
        // memberCount is a stored number alongside the rows in group_members. The schema does
        // nothing to keep it equal to the count of those rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `profilePicUrl` TEXT NOT NULL, `creatorPin` TEXT NOT NULL, `creatorUserId` TEXT NOT NULL, `memberCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        // AUTOINCREMENT makes SQLite hand out ids that are never reused after deletes. No unique
        // constraint covers groupId with memberPin, so the schema itself accepts two rows for the
        // same member of the same group.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `memberPin` TEXT NOT NULL, `memberUserId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `profilePicUrl` TEXT NOT NULL, `role` TEXT NOT NULL, `status` TEXT NOT NULL, `joinedAt` INTEGER NOT NULL)")
        // groupId is the primary key, so each group has at most one settings row; the five allow
        // columns are INTEGER flags and screenshotMode is free text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_settings` (`groupId` TEXT NOT NULL, `allowScreenshot` INTEGER NOT NULL, `allowScreenshotVideoCall` INTEGER NOT NULL, `allowRecordCall` INTEGER NOT NULL, `allowSendMessages` INTEGER NOT NULL, `allowEditGroupSettings` INTEGER NOT NULL, `screenshotMode` TEXT NOT NULL, PRIMARY KEY(`groupId`))")
        // Rows use a surrogate AUTOINCREMENT id. No unique constraint covers groupId with
        // senderId, and signingPrivateKey is the only nullable column, so rows can hold a public
        // signing key without its private half.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_sender_keys` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `chainKey` BLOB NOT NULL, `currentIndex` INTEGER NOT NULL, `signingPublicKey` BLOB NOT NULL, `signingPrivateKey` BLOB, `isOwnKey` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Also keyed by a surrogate id. No unique constraint covers groupId, senderId and
        // messageIndex, so the schema would accept a duplicate entry for the same index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `skipped_group_message_keys` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `messageIndex` INTEGER NOT NULL, `messageKey` BLOB NOT NULL, `createdAt` INTEGER NOT NULL)")
        // The composite primary key (messageId, readerId) allows one read row per reader per
        // message. A second insert for the same pair conflicts. No foreign key ties these rows to
        // messages, so deleting a message leaves them in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_message_read_receipts` (`messageId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `readerId` TEXT NOT NULL, `readAt` INTEGER NOT NULL, PRIMARY KEY(`messageId`, `readerId`))")
        // The foreign key makes SQLite delete every receipt row of a message when that message row
        // is deleted, and reject receipts whose messageId is not in messages. Both happen only
        // while foreign keys are enforced, which onOpen turns on. The composite key allows one row
        // per member per message.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_message_receipts` (`messageId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `memberId` TEXT NOT NULL, `memberPin` TEXT NOT NULL, `displayName` TEXT NOT NULL, `profilePicUrl` TEXT NOT NULL, `deliveredAt` INTEGER, `readAt` INTEGER, PRIMARY KEY(`messageId`, `memberId`), FOREIGN KEY(`messageId`) REFERENCES `messages`(`messageId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Non-unique index on groupId for receipt lookups by group; its name and single ascending
        // column are repeated exactly in onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_message_receipts_groupId` ON `group_message_receipts` (`groupId`)")
        // The two JSON columns default to the SQL string literal '[]', so an insert without them
        // stores an empty JSON array rather than failing on NOT NULL. In onValidateSchema the
        // default is written as "'[]'", quotes included, because the comparison uses the literal
        // SQL text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `statuses` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `userName` TEXT NOT NULL, `userAvatarUri` TEXT, `type` TEXT NOT NULL, `mediaUri` TEXT, `caption` TEXT, `text` TEXT, `backgroundColor` INTEGER NOT NULL, `fontIndex` INTEGER NOT NULL, `doodleOverlayUri` TEXT, `isHd` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `seen` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `engagementJson` TEXT NOT NULL DEFAULT '[]', `engagementVersion` INTEGER NOT NULL DEFAULT 0, `publicationJson` TEXT, `sharedWithJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
        // recipientPins and recipientNames are single TEXT columns per list, so the table holds no
        // per-recipient rows; memberCount is stored next to them, not computed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `broadcast_lists` (`broadcastId` TEXT NOT NULL, `name` TEXT NOT NULL, `recipientPins` TEXT NOT NULL, `recipientNames` TEXT NOT NULL, `memberCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastMessage` TEXT NOT NULL, `lastTimestamp` INTEGER NOT NULL, PRIMARY KEY(`broadcastId`))")
        // Room's own bookkeeping table; it is left out of dropAllTables, clearAllTables and the
        // invalidation tracker list.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A fixed row id with INSERT OR REPLACE keeps exactly one row no matter how often this
        // runs. The stored hash must equal the first hash given to the delegate constructor, or
        // Room treats the schema as changed the next time it opens the file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '973e9621f141cf2bb9c8f63443df9041')")
      }

      // Drops the seventeen data tables, so every stored message, key, contact, call, group and
      // status is lost. room_master_table is kept, and createAllTables overwrites its row when
      // Room rebuilds the schema.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // messages goes first while group_message_receipts still refers to it. With foreign keys
        // enforced, SQLite deletes a table's rows before dropping it, so this cascade empties the
        // receipt rows of every message before their own table is dropped.
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `ratchet_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `local_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `local_signed_prekey`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `contact_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `calls`")
        connection.execSQL("DROP TABLE IF EXISTS `call_history_tombstones`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_members`")
        connection.execSQL("DROP TABLE IF EXISTS `group_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `group_sender_keys`")
        connection.execSQL("DROP TABLE IF EXISTS `skipped_group_message_keys`")
        connection.execSQL("DROP TABLE IF EXISTS `group_message_read_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `group_message_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `statuses`")
        connection.execSQL("DROP TABLE IF EXISTS `broadcast_lists`")
      }

      // Runs every time a connection is opened, after creation or migration, so per-connection
      // settings belong here rather than in createAllTables.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking on this connection for the tables listed in
        // createInvalidationTracker, so writes can notify observers of DAO queries.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step and removes the triggers Room keeps for full-text tables,
      // so they do not fire while tables are rewritten.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit =
          dropFtsSyncTriggers(connection)

      // Nothing extra is done after migrations; onOpen still runs afterwards and switches foreign
      // keys on.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room calls this to confirm that the tables on disk have the shape the entities expect, for
      // example after migrations have run. Tables are checked one at a time in the order they are
      // created. The method returns on the first mismatch, so a failure report names only the
      // first differing table even when several differ.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are: name, declared SQL type, not-null flag, position in the primary
        // key (0 for none, then 1, 2 and so on), default value as SQL text or null, and a marker
        // saying the expectation comes from an entity.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Position 1 marks messageId as the sole primary key column, matching PRIMARY
        // KEY(`messageId`) in createAllTables.
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("peerId", TableInfo.Column("peerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isSentByMe", TableInfo.Column("isSentByMe", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false here matches the column having no NOT NULL clause. Flipping either side
        // alone makes the comparison fail.
        _columnsMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("disappearAfterMs", TableInfo.Column("disappearAfterMs", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("expiresAtTimestamp", TableInfo.Column("expiresAtTimestamp",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isStarred", TableInfo.Column("isStarred", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("forwardedFrom", TableInfo.Column("forwardedFrom", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("translatedContent", TableInfo.Column("translatedContent", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("generatedVoiceUri", TableInfo.Column("generatedVoiceUri", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("scheduledAt", TableInfo.Column("scheduledAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("myReaction", TableInfo.Column("myReaction", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("peerReaction", TableInfo.Column("peerReaction", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // "0" mirrors DEFAULT 0 in the CREATE statement. If the DEFAULT were removed there but
        // kept here, read would report a null default and the equality check would reject the
        // table.
        _columnsMessages.put("myReactionAt", TableInfo.Column("myReactionAt", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("peerReactionAt", TableInfo.Column("peerReactionAt", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("groupReceiptSnapshot", TableInfo.Column("groupReceiptSnapshot",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("groupReceiptVersion", TableInfo.Column("groupReceiptVersion",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("reportProof", TableInfo.Column("reportProof", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty set: messages declares no outgoing foreign keys, because the link to messages is
        // declared on group_message_receipts.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are: name, unique flag (false), the indexed columns and their sort
        // orders, here one ascending column.
        _indicesMessages.add(TableInfo.Index("index_messages_peerId", false, listOf("peerId"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        // Reads the live table's columns, foreign keys and indices from SQLite through this
        // connection, to be compared with the expected shape.
        val _existingMessages: TableInfo = read(connection, "messages")
        // TableInfo equality compares the table name, columns, foreign keys and indices. A single
        // changed type, nullability, key position or default is enough to fail.
        if (!_infoMessages.equals(_existingMessages)) {
          // trimMargin strips everything up to and including each leading |, giving a message that
          // names the table and entity and then prints the expected and found shapes on separate
          // lines.
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.zenrovex.letstalkh.data.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // ratchet_sessions expects no foreign keys and no indices; an index added on disk without
        // being added here would make validation fail.
        val _columnsRatchetSessions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRatchetSessions.put("peerId", TableInfo.Column("peerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRatchetSessions.put("ratchetState", TableInfo.Column("ratchetState", "BLOB", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatchetSessions.put("identityKeyPublic", TableInfo.Column("identityKeyPublic",
            "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatchetSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRatchetSessions.put("lastMessageAt", TableInfo.Column("lastMessageAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRatchetSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRatchetSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRatchetSessions: TableInfo = TableInfo("ratchet_sessions", _columnsRatchetSessions,
            _foreignKeysRatchetSessions, _indicesRatchetSessions)
        val _existingRatchetSessions: TableInfo = read(connection, "ratchet_sessions")
        if (!_infoRatchetSessions.equals(_existingRatchetSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ratchet_sessions(com.zenrovex.letstalkh.crypto.db.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoRatchetSessions + """
              |
              | Found:
              |""".trimMargin() + _existingRatchetSessions)
        }
        // local_prekeys is keyed by keyId at position 1; its three other columns are all not-null.
        val _columnsLocalPrekeys: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLocalPrekeys.put("keyId", TableInfo.Column("keyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrekeys.put("publicKey", TableInfo.Column("publicKey", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrekeys.put("privateKey", TableInfo.Column("privateKey", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPrekeys.put("isUsed", TableInfo.Column("isUsed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalPrekeys: TableInfo = TableInfo("local_prekeys", _columnsLocalPrekeys,
            _foreignKeysLocalPrekeys, _indicesLocalPrekeys)
        val _existingLocalPrekeys: TableInfo = read(connection, "local_prekeys")
        if (!_infoLocalPrekeys.equals(_existingLocalPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_prekeys(com.zenrovex.letstalkh.crypto.db.PreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoLocalPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingLocalPrekeys)
        }
        // Checked separately from local_prekeys even though the two tables share column names;
        // only this one expects signature and createdAt.
        val _columnsLocalSignedPrekey: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLocalSignedPrekey.put("keyId", TableInfo.Column("keyId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalSignedPrekey.put("publicKey", TableInfo.Column("publicKey", "BLOB", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalSignedPrekey.put("privateKey", TableInfo.Column("privateKey", "BLOB", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalSignedPrekey.put("signature", TableInfo.Column("signature", "BLOB", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalSignedPrekey.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalSignedPrekey: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalSignedPrekey: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalSignedPrekey: TableInfo = TableInfo("local_signed_prekey",
            _columnsLocalSignedPrekey, _foreignKeysLocalSignedPrekey, _indicesLocalSignedPrekey)
        val _existingLocalSignedPrekey: TableInfo = read(connection, "local_signed_prekey")
        if (!_infoLocalSignedPrekey.equals(_existingLocalSignedPrekey)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_signed_prekey(com.zenrovex.letstalkh.crypto.db.SignedPreKeyEntity).
              | Expected:
              |""".trimMargin() + _infoLocalSignedPrekey + """
              |
              | Found:
              |""".trimMargin() + _existingLocalSignedPrekey)
        }
        // pin is the sole key column at position 1; userId is not part of the key, which matches
        // contacts being keyed by pin in createAllTables.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContacts.put("pin", TableInfo.Column("pin", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("publicKeyHex", TableInfo.Column("publicKeyHex", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("profilePicUrl", TableInfo.Column("profilePicUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("initials", TableInfo.Column("initials", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(com.zenrovex.letstalkh.data.contacts.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // contact_requests expects id at key position 1 and eleven not-null columns, with no
        // defaults, foreign keys or indices.
        val _columnsContactRequests: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContactRequests.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("senderPin", TableInfo.Column("senderPin", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("receiverPin", TableInfo.Column("receiverPin", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("peerDisplayName", TableInfo.Column("peerDisplayName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("peerInitials", TableInfo.Column("peerInitials", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("peerProfilePicUrl", TableInfo.Column("peerProfilePicUrl", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("peerProfilePicPrivacy", TableInfo.Column("peerProfilePicPrivacy",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("peerUserId", TableInfo.Column("peerUserId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("peerPublicKeyHex", TableInfo.Column("peerPublicKeyHex", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContactRequests.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContactRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContactRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContactRequests: TableInfo = TableInfo("contact_requests", _columnsContactRequests,
            _foreignKeysContactRequests, _indicesContactRequests)
        val _existingContactRequests: TableInfo = read(connection, "contact_requests")
        if (!_infoContactRequests.equals(_existingContactRequests)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contact_requests(com.zenrovex.letstalkh.data.contacts.ContactRequestEntity).
              | Expected:
              |""".trimMargin() + _infoContactRequests + """
              |
              | Found:
              |""".trimMargin() + _existingContactRequests)
        }
        // calls has thirteen expected columns, two of them with defaults.
        val _columnsCalls: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCalls.put("callId", TableInfo.Column("callId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("peerId", TableInfo.Column("peerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("connectedAt", TableInfo.Column("connectedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("usedTurnRelay", TableInfo.Column("usedTurnRelay", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("safetyNumberVerified", TableInfo.Column("safetyNumberVerified", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // "1" mirrors DEFAULT 1 for isRead, while isGroup below expects "0"; swapping them here
        // without changing the CREATE statement would fail validation.
        _columnsCalls.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, "1",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("isGroup", TableInfo.Column("isGroup", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCalls: TableInfo = TableInfo("calls", _columnsCalls, _foreignKeysCalls,
            _indicesCalls)
        val _existingCalls: TableInfo = read(connection, "calls")
        if (!_infoCalls.equals(_existingCalls)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |calls(com.zenrovex.letstalkh.data.db.entities.CallEntity).
              | Expected:
              |""".trimMargin() + _infoCalls + """
              |
              | Found:
              |""".trimMargin() + _existingCalls)
        }
        // Two columns only: callId at key position 1 and a required expiresAt.
        val _columnsCallHistoryTombstones: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCallHistoryTombstones.put("callId", TableInfo.Column("callId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistoryTombstones.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallHistoryTombstones: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallHistoryTombstones: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallHistoryTombstones: TableInfo = TableInfo("call_history_tombstones",
            _columnsCallHistoryTombstones, _foreignKeysCallHistoryTombstones,
            _indicesCallHistoryTombstones)
        val _existingCallHistoryTombstones: TableInfo = read(connection, "call_history_tombstones")
        if (!_infoCallHistoryTombstones.equals(_existingCallHistoryTombstones)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |call_history_tombstones(com.zenrovex.letstalkh.data.db.entities.CallHistoryTombstone).
              | Expected:
              |""".trimMargin() + _infoCallHistoryTombstones + """
              |
              | Found:
              |""".trimMargin() + _existingCallHistoryTombstones)
        }
        // groups is keyed by groupId; memberCount is expected as a plain not-null INTEGER with no
        // default.
        val _columnsGroups: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroups.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("profilePicUrl", TableInfo.Column("profilePicUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("creatorPin", TableInfo.Column("creatorPin", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("creatorUserId", TableInfo.Column("creatorUserId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroups: TableInfo = TableInfo("groups", _columnsGroups, _foreignKeysGroups,
            _indicesGroups)
        val _existingGroups: TableInfo = read(connection, "groups")
        if (!_infoGroups.equals(_existingGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |groups(com.zenrovex.letstalkh.data.group.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroups + """
              |
              | Found:
              |""".trimMargin() + _existingGroups)
        }
        // group_members expects id at key position 1. AUTOINCREMENT written inline in the CREATE
        // statement still reads back as primary key position 1.
        val _columnsGroupMembers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupMembers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("memberPin", TableInfo.Column("memberPin", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("memberUserId", TableInfo.Column("memberUserId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("profilePicUrl", TableInfo.Column("profilePicUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMembers.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMembers: TableInfo = TableInfo("group_members", _columnsGroupMembers,
            _foreignKeysGroupMembers, _indicesGroupMembers)
        val _existingGroupMembers: TableInfo = read(connection, "group_members")
        if (!_infoGroupMembers.equals(_existingGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_members(com.zenrovex.letstalkh.data.group.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMembers + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMembers)
        }
        // One row per group, keyed by groupId; the allow flags are expected as INTEGER and
        // screenshotMode as TEXT, all not-null.
        val _columnsGroupSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupSettings.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSettings.put("allowScreenshot", TableInfo.Column("allowScreenshot", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSettings.put("allowScreenshotVideoCall",
            TableInfo.Column("allowScreenshotVideoCall", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSettings.put("allowRecordCall", TableInfo.Column("allowRecordCall", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSettings.put("allowSendMessages", TableInfo.Column("allowSendMessages",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSettings.put("allowEditGroupSettings",
            TableInfo.Column("allowEditGroupSettings", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSettings.put("screenshotMode", TableInfo.Column("screenshotMode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupSettings: TableInfo = TableInfo("group_settings", _columnsGroupSettings,
            _foreignKeysGroupSettings, _indicesGroupSettings)
        val _existingGroupSettings: TableInfo = read(connection, "group_settings")
        if (!_infoGroupSettings.equals(_existingGroupSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_settings(com.zenrovex.letstalkh.data.group.GroupSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoGroupSettings + """
              |
              | Found:
              |""".trimMargin() + _existingGroupSettings)
        }
        // group_sender_keys expects a surrogate id at key position 1 and no index on groupId or
        // senderId.
        val _columnsGroupSenderKeys: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupSenderKeys.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("chainKey", TableInfo.Column("chainKey", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("currentIndex", TableInfo.Column("currentIndex", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("signingPublicKey", TableInfo.Column("signingPublicKey", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false is the only nullable expectation in this table, matching signingPrivateKey
        // being the one column without NOT NULL.
        _columnsGroupSenderKeys.put("signingPrivateKey", TableInfo.Column("signingPrivateKey",
            "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("isOwnKey", TableInfo.Column("isOwnKey", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupSenderKeys.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupSenderKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupSenderKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupSenderKeys: TableInfo = TableInfo("group_sender_keys", _columnsGroupSenderKeys,
            _foreignKeysGroupSenderKeys, _indicesGroupSenderKeys)
        val _existingGroupSenderKeys: TableInfo = read(connection, "group_sender_keys")
        if (!_infoGroupSenderKeys.equals(_existingGroupSenderKeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_sender_keys(com.zenrovex.letstalkh.crypto.group.db.GroupSenderKeyEntity).
              | Expected:
              |""".trimMargin() + _infoGroupSenderKeys + """
              |
              | Found:
              |""".trimMargin() + _existingGroupSenderKeys)
        }
        // skipped_group_message_keys expects no indices, matching the CREATE statement, which
        // declares none on groupId, senderId or messageIndex.
        val _columnsSkippedGroupMessageKeys: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSkippedGroupMessageKeys.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSkippedGroupMessageKeys.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSkippedGroupMessageKeys.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSkippedGroupMessageKeys.put("messageIndex", TableInfo.Column("messageIndex",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSkippedGroupMessageKeys.put("messageKey", TableInfo.Column("messageKey", "BLOB", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSkippedGroupMessageKeys.put("createdAt", TableInfo.Column("createdAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSkippedGroupMessageKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSkippedGroupMessageKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSkippedGroupMessageKeys: TableInfo = TableInfo("skipped_group_message_keys",
            _columnsSkippedGroupMessageKeys, _foreignKeysSkippedGroupMessageKeys,
            _indicesSkippedGroupMessageKeys)
        val _existingSkippedGroupMessageKeys: TableInfo = read(connection,
            "skipped_group_message_keys")
        if (!_infoSkippedGroupMessageKeys.equals(_existingSkippedGroupMessageKeys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |skipped_group_message_keys(com.zenrovex.letstalkh.crypto.group.db.SkippedGroupMessageKeyEntity).
              | Expected:
              |""".trimMargin() + _infoSkippedGroupMessageKeys + """
              |
              | Found:
              |""".trimMargin() + _existingSkippedGroupMessageKeys)
        }
        // Positions 1 and 2 on messageId and readerId below encode the composite key. Example:
        // PRIMARY KEY(`readerId`, `messageId`) on disk would read back with swapped positions and
        // fail the check.
        val _columnsGroupMessageReadReceipts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupMessageReadReceipts.put("messageId", TableInfo.Column("messageId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadReceipts.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 puts readerId second in the composite key, after messageId.
        _columnsGroupMessageReadReceipts.put("readerId", TableInfo.Column("readerId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReadReceipts.put("readAt", TableInfo.Column("readAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessageReadReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMessageReadReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMessageReadReceipts: TableInfo = TableInfo("group_message_read_receipts",
            _columnsGroupMessageReadReceipts, _foreignKeysGroupMessageReadReceipts,
            _indicesGroupMessageReadReceipts)
        val _existingGroupMessageReadReceipts: TableInfo = read(connection,
            "group_message_read_receipts")
        if (!_infoGroupMessageReadReceipts.equals(_existingGroupMessageReadReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_message_read_receipts(com.zenrovex.letstalkh.data.group.GroupMessageReadReceiptEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessageReadReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessageReadReceipts)
        }
        // The only table checked with a non-empty foreign key set and, besides messages, the only
        // one with an index.
        val _columnsGroupMessageReceipts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroupMessageReceipts.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReceipts.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // memberId at position 2 completes the (messageId, memberId) key; memberPin is an ordinary
        // required column.
        _columnsGroupMessageReceipts.put("memberId", TableInfo.Column("memberId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReceipts.put("memberPin", TableInfo.Column("memberPin", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReceipts.put("displayName", TableInfo.Column("displayName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReceipts.put("profilePicUrl", TableInfo.Column("profilePicUrl", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReceipts.put("deliveredAt", TableInfo.Column("deliveredAt", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessageReceipts.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessageReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are: referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns. CASCADE and NO ACTION must match the order written in
        // the CREATE statement.
        _foreignKeysGroupMessageReceipts.add(TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION",
            listOf("messageId"), listOf("messageId")))
        val _indicesGroupMessageReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects the non-unique ascending groupId index by its exact name.
        _indicesGroupMessageReceipts.add(TableInfo.Index("index_group_message_receipts_groupId",
            false, listOf("groupId"), listOf("ASC")))
        val _infoGroupMessageReceipts: TableInfo = TableInfo("group_message_receipts",
            _columnsGroupMessageReceipts, _foreignKeysGroupMessageReceipts,
            _indicesGroupMessageReceipts)
        val _existingGroupMessageReceipts: TableInfo = read(connection, "group_message_receipts")
        if (!_infoGroupMessageReceipts.equals(_existingGroupMessageReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_message_receipts(com.zenrovex.letstalkh.data.group.GroupMessageReceiptEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessageReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessageReceipts)
        }
        // statuses is keyed by a text id; five columns are nullable, and three carry defaults.
        val _columnsStatuses: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStatuses.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("userName", TableInfo.Column("userName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("userAvatarUri", TableInfo.Column("userAvatarUri", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("mediaUri", TableInfo.Column("mediaUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("caption", TableInfo.Column("caption", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("text", TableInfo.Column("text", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("backgroundColor", TableInfo.Column("backgroundColor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("fontIndex", TableInfo.Column("fontIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("doodleOverlayUri", TableInfo.Column("doodleOverlayUri", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("isHd", TableInfo.Column("isHd", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("seen", TableInfo.Column("seen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text, so the quotes are part of the value: '[]' here
        // matches DEFAULT '[]' in the CREATE statement.
        _columnsStatuses.put("engagementJson", TableInfo.Column("engagementJson", "TEXT", true, 0,
            "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("engagementVersion", TableInfo.Column("engagementVersion", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("publicationJson", TableInfo.Column("publicationJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatuses.put("sharedWithJson", TableInfo.Column("sharedWithJson", "TEXT", true, 0,
            "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStatuses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStatuses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStatuses: TableInfo = TableInfo("statuses", _columnsStatuses, _foreignKeysStatuses,
            _indicesStatuses)
        val _existingStatuses: TableInfo = read(connection, "statuses")
        if (!_infoStatuses.equals(_existingStatuses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |statuses(com.zenrovex.letstalkh.data.status.StatusEntity).
              | Expected:
              |""".trimMargin() + _infoStatuses + """
              |
              | Found:
              |""".trimMargin() + _existingStatuses)
        }
        // Last table checked; if it passes, every one of the seventeen tables has matched.
        val _columnsBroadcastLists: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBroadcastLists.put("broadcastId", TableInfo.Column("broadcastId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBroadcastLists.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBroadcastLists.put("recipientPins", TableInfo.Column("recipientPins", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBroadcastLists.put("recipientNames", TableInfo.Column("recipientNames", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBroadcastLists.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBroadcastLists.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBroadcastLists.put("lastMessage", TableInfo.Column("lastMessage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBroadcastLists.put("lastTimestamp", TableInfo.Column("lastTimestamp", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBroadcastLists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBroadcastLists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBroadcastLists: TableInfo = TableInfo("broadcast_lists", _columnsBroadcastLists,
            _foreignKeysBroadcastLists, _indicesBroadcastLists)
        val _existingBroadcastLists: TableInfo = read(connection, "broadcast_lists")
        if (!_infoBroadcastLists.equals(_existingBroadcastLists)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |broadcast_lists(com.zenrovex.letstalkh.data.broadcast.BroadcastEntity).
              | Expected:
              |""".trimMargin() + _infoBroadcastLists + """
              |
              | Found:
              |""".trimMargin() + _existingBroadcastLists)
        }
        // Reached only when no table failed; a null message marks success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // No extra work after the tables are first created; the master row is already written inside
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    // Room keeps this delegate and drives the schema lifecycle through it.
    return _openDelegate
  }

  /**
   * Builds the tracker that records which tables a write touched, so Room can re-run observable
   * DAO queries that read those tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty: no table is tracked through a shadow table and no database view is
    // declared.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The seventeen tracked names must match createAllTables; a table left out here would never
    // notify observers when it changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "ratchet_sessions",
        "local_prekeys", "local_signed_prekey", "contacts", "contact_requests", "calls",
        "call_history_tombstones", "groups", "group_members", "group_settings",
        "group_sender_keys", "skipped_group_message_keys", "group_message_read_receipts",
        "group_message_receipts", "statuses", "broadcast_lists")
  }

  /**
   * Deletes the rows of all seventeen data tables while keeping the tables themselves.
   * room_master_table is not listed, so the stored identity hash survives.
   */
  public override fun clearAllTables() {
    // true tells the base class the schema declares a foreign key, namely group_message_receipts
    // referring to messages, so clearing accounts for that link.
    super.performClear(true, "messages", "ratchet_sessions", "local_prekeys", "local_signed_prekey",
        "contacts", "contact_requests", "calls", "call_history_tombstones", "groups",
        "group_members", "group_settings", "group_sender_keys", "skipped_group_message_keys",
        "group_message_read_receipts", "group_message_receipts", "statuses", "broadcast_lists")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs. Room checks
   * this against the converters configured for the database and fails when a required one is
   * missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each implementation reports its own converter list; a DAO that uses none contributes an
    // empty list.
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PreKeyDao::class, PreKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactRequestDao::class, ContactRequestDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallDao::class, CallDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupSettingsDao::class, GroupSettingsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupSenderKeyDao::class, GroupSenderKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SkippedGroupMessageKeyDao::class,
        SkippedGroupMessageKeyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMessageReadReceiptDao::class,
        GroupMessageReadReceiptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupMessageReceiptDao::class,
        GroupMessageReceiptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StatusDao::class, StatusDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BroadcastDao::class, BroadcastDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty set: this database declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto-migrations, so moving an older file to version 28 relies only on migrations or
   * fallbacks set up when the database is built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily built instance, so repeated calls give the same DAO object
   * for the life of this database.
   */
  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun preKeyDao(): PreKeyDao = _preKeyDao.value

  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun contactRequestDao(): ContactRequestDao = _contactRequestDao.value

  public override fun callDao(): CallDao = _callDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun groupSettingsDao(): GroupSettingsDao = _groupSettingsDao.value

  public override fun groupSenderKeyDao(): GroupSenderKeyDao = _groupSenderKeyDao.value

  public override fun skippedGroupMessageKeyDao(): SkippedGroupMessageKeyDao =
      _skippedGroupMessageKeyDao.value

  public override fun groupMessageReadReceiptDao(): GroupMessageReadReceiptDao =
      _groupMessageReadReceiptDao.value

  public override fun groupMessageReceiptDao(): GroupMessageReceiptDao =
      _groupMessageReceiptDao.value

  public override fun statusDao(): StatusDao = _statusDao.value

  /**
   * Last accessor; like the others, its first call is what constructs BroadcastDao_Impl.
   */
  public override fun broadcastDao(): BroadcastDao = _broadcastDao.value
}
