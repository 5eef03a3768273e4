package com.zenrovex.letstalkh.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Each query prepares its statement on the connection it is given and closes it before returning.
 * No statement is kept between calls.
 */
class MessageDao_Impl(__db: RoomDatabase) : MessageDao {
  private val __db: RoomDatabase = __db

  override fun getTrashedMessagesFlow(): Flow<List<MessageEntity>> {
    // Only trashed rows are returned, with the most recently trashed first.
    val _sql: String = "SELECT * FROM messages WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC"
    // The flow watches only the messages table, and any write to it re-runs the whole query and
    // emits a fresh list. The false argument means the query does not run inside a transaction.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name rather than position, so the column order of SELECT * does not
        // matter. If a column is renamed or dropped, this lookup throws before any row is read.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt, "disappearAfterMs")
        val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "expiresAtTimestamp")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt, "translatedContent")
        val _columnIndexOfGeneratedVoiceUri: Int = getColumnIndexOrThrow(_stmt, "generatedVoiceUri")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMyReaction: Int = getColumnIndexOrThrow(_stmt, "myReaction")
        val _columnIndexOfPeerReaction: Int = getColumnIndexOrThrow(_stmt, "peerReaction")
        val _columnIndexOfMyReactionAt: Int = getColumnIndexOrThrow(_stmt, "myReactionAt")
        val _columnIndexOfPeerReactionAt: Int = getColumnIndexOrThrow(_stmt, "peerReactionAt")
        val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt, "groupReceiptSnapshot")
        val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt, "groupReceiptVersion")
        val _columnIndexOfReportProof: Int = getColumnIndexOrThrow(_stmt, "reportProof")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step() returns false once the rows run out. A query with no matches gives an empty list,
        // never null.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMessageId: String
          // These text columns are read without an isNull check. They depend on the table keeping
          // them NOT NULL.
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          // Booleans are stored as integers, and any nonzero value reads as true (2 gives true, 0
          // gives false). The value is cut to 32 bits before the test, so 4294967296 reads as 0
          // and becomes false.
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpDisappearAfterMs: Long?
          if (_stmt.isNull(_columnIndexOfDisappearAfterMs)) {
            _tmpDisappearAfterMs = null
          } else {
            _tmpDisappearAfterMs = _stmt.getLong(_columnIndexOfDisappearAfterMs)
          }
          val _tmpExpiresAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtTimestamp)) {
            _tmpExpiresAtTimestamp = null
          } else {
            _tmpExpiresAtTimestamp = _stmt.getLong(_columnIndexOfExpiresAtTimestamp)
          }
          val _tmpIsStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_1 != 0
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpTranslatedContent: String?
          if (_stmt.isNull(_columnIndexOfTranslatedContent)) {
            _tmpTranslatedContent = null
          } else {
            _tmpTranslatedContent = _stmt.getText(_columnIndexOfTranslatedContent)
          }
          val _tmpGeneratedVoiceUri: String?
          if (_stmt.isNull(_columnIndexOfGeneratedVoiceUri)) {
            _tmpGeneratedVoiceUri = null
          } else {
            _tmpGeneratedVoiceUri = _stmt.getText(_columnIndexOfGeneratedVoiceUri)
          }
          val _tmpScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfScheduledAt)) {
            _tmpScheduledAt = null
          } else {
            _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpMyReaction: String?
          if (_stmt.isNull(_columnIndexOfMyReaction)) {
            _tmpMyReaction = null
          } else {
            _tmpMyReaction = _stmt.getText(_columnIndexOfMyReaction)
          }
          val _tmpPeerReaction: String?
          if (_stmt.isNull(_columnIndexOfPeerReaction)) {
            _tmpPeerReaction = null
          } else {
            _tmpPeerReaction = _stmt.getText(_columnIndexOfPeerReaction)
          }
          val _tmpMyReactionAt: Long
          // The reaction times are read with no null check and go into non-null fields. A NULL
          // stored here would come back as SQLite's numeric conversion of NULL, which is 0, not as
          // null.
          _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
          val _tmpPeerReactionAt: Long
          _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
          val _tmpGroupReceiptSnapshot: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
          _tmpGroupReceiptSnapshot = _tmp_2 != 0
          val _tmpGroupReceiptVersion: Int
          // Only the low 32 bits of the stored integer are kept. For example, 2147483648 reads as
          // -2147483648.
          _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
          val _tmpReportProof: String?
          if (_stmt.isNull(_columnIndexOfReportProof)) {
            _tmpReportProof = null
          } else {
            _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
          }
          // The arguments are positional, so their order must match the MessageEntity constructor
          // exactly. If a field is moved or added in the entity, this call must be changed to
          // match.
          _item =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun getScheduledMessagesFlow(): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM messages WHERE scheduledAt IS NOT NULL AND deletedAt IS NULL ORDER BY scheduledAt ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt, "disappearAfterMs")
        val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "expiresAtTimestamp")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt, "translatedContent")
        val _columnIndexOfGeneratedVoiceUri: Int = getColumnIndexOrThrow(_stmt, "generatedVoiceUri")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMyReaction: Int = getColumnIndexOrThrow(_stmt, "myReaction")
        val _columnIndexOfPeerReaction: Int = getColumnIndexOrThrow(_stmt, "peerReaction")
        val _columnIndexOfMyReactionAt: Int = getColumnIndexOrThrow(_stmt, "myReactionAt")
        val _columnIndexOfPeerReactionAt: Int = getColumnIndexOrThrow(_stmt, "peerReactionAt")
        val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt, "groupReceiptSnapshot")
        val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt, "groupReceiptVersion")
        val _columnIndexOfReportProof: Int = getColumnIndexOrThrow(_stmt, "reportProof")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpDisappearAfterMs: Long?
          if (_stmt.isNull(_columnIndexOfDisappearAfterMs)) {
            _tmpDisappearAfterMs = null
          } else {
            _tmpDisappearAfterMs = _stmt.getLong(_columnIndexOfDisappearAfterMs)
          }
          val _tmpExpiresAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtTimestamp)) {
            _tmpExpiresAtTimestamp = null
          } else {
            _tmpExpiresAtTimestamp = _stmt.getLong(_columnIndexOfExpiresAtTimestamp)
          }
          val _tmpIsStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_1 != 0
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpTranslatedContent: String?
          if (_stmt.isNull(_columnIndexOfTranslatedContent)) {
            _tmpTranslatedContent = null
          } else {
            _tmpTranslatedContent = _stmt.getText(_columnIndexOfTranslatedContent)
          }
          val _tmpGeneratedVoiceUri: String?
          if (_stmt.isNull(_columnIndexOfGeneratedVoiceUri)) {
            _tmpGeneratedVoiceUri = null
          } else {
            _tmpGeneratedVoiceUri = _stmt.getText(_columnIndexOfGeneratedVoiceUri)
          }
          val _tmpScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfScheduledAt)) {
            _tmpScheduledAt = null
          } else {
            _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpMyReaction: String?
          if (_stmt.isNull(_columnIndexOfMyReaction)) {
            _tmpMyReaction = null
          } else {
            _tmpMyReaction = _stmt.getText(_columnIndexOfMyReaction)
          }
          val _tmpPeerReaction: String?
          if (_stmt.isNull(_columnIndexOfPeerReaction)) {
            _tmpPeerReaction = null
          } else {
            _tmpPeerReaction = _stmt.getText(_columnIndexOfPeerReaction)
          }
          val _tmpMyReactionAt: Long
          _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
          val _tmpPeerReactionAt: Long
          _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
          val _tmpGroupReceiptSnapshot: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
          _tmpGroupReceiptSnapshot = _tmp_2 != 0
          val _tmpGroupReceiptVersion: Int
          _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
          val _tmpReportProof: String?
          if (_stmt.isNull(_columnIndexOfReportProof)) {
            _tmpReportProof = null
          } else {
            _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
          }
          _item =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun getDueScheduledMessages(now: Long): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM messages WHERE scheduledAt IS NOT NULL AND scheduledAt <= ? AND deletedAt IS NULL AND status NOT IN ('PREPARING', 'PREPARATION_INTERRUPTED') ORDER BY scheduledAt ASC, rowid ASC"
    // The two flags mark the work as read-only and as not running in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Statement parameters are 1-based, so the first ? is bound at index 1.
        var _argIndex: Int = 1
        // now is compared directly with scheduledAt, so it must use the same unit.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt, "disappearAfterMs")
        val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "expiresAtTimestamp")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt, "translatedContent")
        val _columnIndexOfGeneratedVoiceUri: Int = getColumnIndexOrThrow(_stmt, "generatedVoiceUri")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMyReaction: Int = getColumnIndexOrThrow(_stmt, "myReaction")
        val _columnIndexOfPeerReaction: Int = getColumnIndexOrThrow(_stmt, "peerReaction")
        val _columnIndexOfMyReactionAt: Int = getColumnIndexOrThrow(_stmt, "myReactionAt")
        val _columnIndexOfPeerReactionAt: Int = getColumnIndexOrThrow(_stmt, "peerReactionAt")
        val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt, "groupReceiptSnapshot")
        val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt, "groupReceiptVersion")
        val _columnIndexOfReportProof: Int = getColumnIndexOrThrow(_stmt, "reportProof")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpDisappearAfterMs: Long?
          if (_stmt.isNull(_columnIndexOfDisappearAfterMs)) {
            _tmpDisappearAfterMs = null
          } else {
            _tmpDisappearAfterMs = _stmt.getLong(_columnIndexOfDisappearAfterMs)
          }
          val _tmpExpiresAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtTimestamp)) {
            _tmpExpiresAtTimestamp = null
          } else {
            _tmpExpiresAtTimestamp = _stmt.getLong(_columnIndexOfExpiresAtTimestamp)
          }
          val _tmpIsStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_1 != 0
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpTranslatedContent: String?
          if (_stmt.isNull(_columnIndexOfTranslatedContent)) {
            _tmpTranslatedContent = null
          } else {
            _tmpTranslatedContent = _stmt.getText(_columnIndexOfTranslatedContent)
          }
          val _tmpGeneratedVoiceUri: String?
          if (_stmt.isNull(_columnIndexOfGeneratedVoiceUri)) {
            _tmpGeneratedVoiceUri = null
          } else {
            _tmpGeneratedVoiceUri = _stmt.getText(_columnIndexOfGeneratedVoiceUri)
          }
          val _tmpScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfScheduledAt)) {
            _tmpScheduledAt = null
          } else {
            _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpMyReaction: String?
          if (_stmt.isNull(_columnIndexOfMyReaction)) {
            _tmpMyReaction = null
          } else {
            _tmpMyReaction = _stmt.getText(_columnIndexOfMyReaction)
          }
          val _tmpPeerReaction: String?
          if (_stmt.isNull(_columnIndexOfPeerReaction)) {
            _tmpPeerReaction = null
          } else {
            _tmpPeerReaction = _stmt.getText(_columnIndexOfPeerReaction)
          }
          val _tmpMyReactionAt: Long
          _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
          val _tmpPeerReactionAt: Long
          _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
          val _tmpGroupReceiptSnapshot: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
          _tmpGroupReceiptSnapshot = _tmp_2 != 0
          val _tmpGroupReceiptVersion: Int
          _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
          val _tmpReportProof: String?
          if (_stmt.isNull(_columnIndexOfReportProof)) {
            _tmpReportProof = null
          } else {
            _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
          }
          _item =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no scheduled, untrashed row outside the two preparation statuses exists.
   */
  override suspend fun getNextScheduledAt(): Long? {
    val _sql: String =
        "SELECT MIN(scheduledAt) FROM messages WHERE scheduledAt IS NOT NULL AND deletedAt IS NULL AND status NOT IN ('PREPARING', 'PREPARATION_INTERRUPTED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list when no scheduled row is in PREPARING.
   */
  override suspend fun getPreparingScheduledIds(): List<String> {
    val _sql: String =
        "SELECT messageId FROM messages WHERE scheduledAt IS NOT NULL AND status = 'PREPARING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // messageId is the only column selected, so it is always at index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows come back in ascending timestamp order, oldest first.
   */
  override fun getStarredMessages(peerId: String): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM messages WHERE (peerId = ?) AND isStarred = 1 AND type NOT IN ('GHOST_TEXT', 'GHOST_MEDIA') AND disappearAfterMs IS NULL AND deletedAt IS NULL AND scheduledAt IS NULL AND type != 'EPHEMERAL_REMOVED' AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) ORDER BY timestamp ASC"
    // The flow re-runs only when the messages table is written to. A starred message that passes
    // its expiresAtTimestamp stays in the last emitted list until some later write to messages
    // triggers a new run.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // peerId fills the only placeholder in the query. Rows for every other peer are filtered
        // out in SQL rather than here.
        _stmt.bindText(_argIndex, peerId)
        // Unlike the other list queries, rows here are also dropped by type, disappearAfterMs,
        // scheduledAt and expiry. A starred message that is ghost-typed, disappearing, scheduled,
        // trashed or expired never shows in this list.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt, "disappearAfterMs")
        val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "expiresAtTimestamp")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt, "translatedContent")
        val _columnIndexOfGeneratedVoiceUri: Int = getColumnIndexOrThrow(_stmt, "generatedVoiceUri")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMyReaction: Int = getColumnIndexOrThrow(_stmt, "myReaction")
        val _columnIndexOfPeerReaction: Int = getColumnIndexOrThrow(_stmt, "peerReaction")
        val _columnIndexOfMyReactionAt: Int = getColumnIndexOrThrow(_stmt, "myReactionAt")
        val _columnIndexOfPeerReactionAt: Int = getColumnIndexOrThrow(_stmt, "peerReactionAt")
        val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt, "groupReceiptSnapshot")
        val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt, "groupReceiptVersion")
        val _columnIndexOfReportProof: Int = getColumnIndexOrThrow(_stmt, "reportProof")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsSentByMe: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
          _tmpIsSentByMe = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpDisappearAfterMs: Long?
          if (_stmt.isNull(_columnIndexOfDisappearAfterMs)) {
            _tmpDisappearAfterMs = null
          } else {
            _tmpDisappearAfterMs = _stmt.getLong(_columnIndexOfDisappearAfterMs)
          }
          val _tmpExpiresAtTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtTimestamp)) {
            _tmpExpiresAtTimestamp = null
          } else {
            _tmpExpiresAtTimestamp = _stmt.getLong(_columnIndexOfExpiresAtTimestamp)
          }
          val _tmpIsStarred: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsStarred).toInt()
          _tmpIsStarred = _tmp_1 != 0
          val _tmpForwardedFrom: String?
          if (_stmt.isNull(_columnIndexOfForwardedFrom)) {
            _tmpForwardedFrom = null
          } else {
            _tmpForwardedFrom = _stmt.getText(_columnIndexOfForwardedFrom)
          }
          val _tmpTranslatedContent: String?
          if (_stmt.isNull(_columnIndexOfTranslatedContent)) {
            _tmpTranslatedContent = null
          } else {
            _tmpTranslatedContent = _stmt.getText(_columnIndexOfTranslatedContent)
          }
          val _tmpGeneratedVoiceUri: String?
          if (_stmt.isNull(_columnIndexOfGeneratedVoiceUri)) {
            _tmpGeneratedVoiceUri = null
          } else {
            _tmpGeneratedVoiceUri = _stmt.getText(_columnIndexOfGeneratedVoiceUri)
          }
          val _tmpScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfScheduledAt)) {
            _tmpScheduledAt = null
          } else {
            _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpMyReaction: String?
          if (_stmt.isNull(_columnIndexOfMyReaction)) {
            _tmpMyReaction = null
          } else {
            _tmpMyReaction = _stmt.getText(_columnIndexOfMyReaction)
          }
          val _tmpPeerReaction: String?
          if (_stmt.isNull(_columnIndexOfPeerReaction)) {
            _tmpPeerReaction = null
          } else {
            _tmpPeerReaction = _stmt.getText(_columnIndexOfPeerReaction)
          }
          val _tmpMyReactionAt: Long
          _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
          val _tmpPeerReactionAt: Long
          _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
          val _tmpGroupReceiptSnapshot: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
          _tmpGroupReceiptSnapshot = _tmp_2 != 0
          val _tmpGroupReceiptVersion: Int
          _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
          val _tmpReportProof: String?
          if (_stmt.isNull(_columnIndexOfReportProof)) {
            _tmpReportProof = null
          } else {
            _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
          }
          _item =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
