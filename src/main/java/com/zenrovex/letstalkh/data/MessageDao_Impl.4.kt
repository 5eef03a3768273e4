package com.zenrovex.letstalkh.data

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Room DAO over the messages table. Every read runs through performSuspending as read-only and
 * outside a transaction. Each prepared statement is closed in a finally block, so it is released
 * even when binding or row mapping throws.
 */
@Suppress("RedundantVisibilityModifier")
public class MessageDao_Impl public constructor(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase = __db

  /**
   * Runs a thread query and maps every row to MessageEntity. The SQL must hold exactly one
   * placeholder per alias, numbered from 1 in list order, with no other placeholders before them.
   */
  private fun observeThreadQuery(
    _sql: String,
    aliases: List<String>,
    _connection: SQLiteConnection,
  ): List<MessageEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in aliases) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // Columns are looked up by name, not position, so a column missing from the result throws
      // here before any row is read.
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
      val _result: MutableList<MessageEntity> = mutableListOf<MessageEntity>()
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
        // Booleans are stored as integers, and any nonzero value reads as true.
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
        // These two columns are read without a null check. A NULL stored in either comes back from
        // SQLite as 0.
        val _tmpMyReactionAt: Long
        _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
        val _tmpPeerReactionAt: Long
        _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
        val _tmpGroupReceiptSnapshot: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
        _tmpGroupReceiptSnapshot = _tmp_2 != 0
        val _tmpGroupReceiptVersion: Int
        // toInt keeps only the low 32 bits of the stored value.
        _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
        val _tmpReportProof: String?
        if (_stmt.isNull(_columnIndexOfReportProof)) {
          _tmpReportProof = null
        } else {
          _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
        }
        // The arguments are positional, so they must follow the MessageEntity constructor order
        // exactly.
        _item = MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  // Counts the visible messages that come after the given message in the thread.
  public override suspend fun messagePosition(
    aliases: List<String>,
    id: String,
    now: Long,
  ): Int {
    // The query text is built at runtime because the IN list needs one placeholder per alias.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM messages WHERE peerId IN (")
    val _inputSize: Int = aliases.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // A message is hidden if it is deleted, scheduled, an ephemeral removal or control row, or
    // expired as of now. An expiry exactly equal to now counts as expired.
    _stringBuilder.append(") AND deletedAt IS NULL AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > ")
    _stringBuilder.append("?")
    // Status update rows are excluded both by type and by content prefix. A message counts as
    // "after" the target if its timestamp is later. On an equal timestamp, the larger rowid wins,
    // so messages sent in the same millisecond keep insertion order. If the id matches no row, the
    // subqueries yield NULL, nothing matches, and the count is 0.
    _stringBuilder.append(") AND type != 'STATUS_UPDATE' AND content NOT LIKE 'STATUS_UPDATE::%' AND content NOT LIKE 'STATUS_DELETE::%' AND (timestamp > (SELECT timestamp FROM messages WHERE messageId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(") OR (timestamp = (SELECT timestamp FROM messages WHERE messageId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(") AND rowid > (SELECT rowid FROM messages WHERE messageId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(")))")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in aliases) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The fixed arguments follow the aliases. With aliases ["a","b"], now binds at 3 and id
        // binds at 4, 5 and 6. The id is bound three times because each subquery has its own
        // placeholder.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2 + _inputSize
        _stmt.bindText(_argIndex, id)
        _argIndex = 3 + _inputSize
        _stmt.bindText(_argIndex, id)
        _argIndex = 4 + _inputSize
        _stmt.bindText(_argIndex, id)
        val _result: Int
        if (_stmt.step()) {
          // Column 0 is COUNT(*). toInt keeps only the low 32 bits.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getExpiredMessages(now: Long): List<MessageEntity> {
    // A message has expired if its absolute expiry has passed, or if it has no absolute expiry and
    // its disappear window has run out. For example, timestamp 1000 with disappearAfterMs 5000
    // expires once now is 6000 or more. Rows already marked EPHEMERAL_REMOVED are skipped, so a
    // message that has been removed is not returned again.
    val _sql: String = "SELECT * FROM messages WHERE (expiresAtTimestamp <= ? OR (expiresAtTimestamp IS NULL AND disappearAfterMs > 0 AND timestamp <= ? - disappearAfterMs)) AND type != 'EPHEMERAL_REMOVED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same now fills both placeholders: the absolute expiry check and the relative window
        // check.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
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
        val _result: MutableList<MessageEntity> = mutableListOf<MessageEntity>()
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
          _item = MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun untranslatedRecent(id1: String, id2: String): List<MessageEntity> {
    // Returns at most the 12 newest incoming TEXT messages from either id that still lack a
    // translation. Deleted, scheduled and disappearing messages are left out.
    val _sql: String = "SELECT * FROM messages WHERE (peerId = ? OR peerId = ?) AND type = 'TEXT' AND isSentByMe = 0 AND deletedAt IS NULL AND disappearAfterMs IS NULL AND translatedContent IS NULL AND scheduledAt IS NULL ORDER BY timestamp DESC LIMIT 12"
    return performSuspending(__db, true, false) { _connection ->
      untranslatedRecentQuery(_sql, id1, id2, _connection)
    }
  }
}
