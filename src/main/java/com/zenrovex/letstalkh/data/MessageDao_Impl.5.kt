package com.zenrovex.letstalkh.data

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of MessageDao over the messages table. Each method prepares its own statement and
 * closes it when done.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class MessageDao_Impl(
    __db: RoomDatabase,
) : MessageDao {
  /**
   * Every query and observer in this class runs through this database.
   */
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  /**
   * Row loader for the untranslated-recent query: binds the two text parameters and maps
   * every row to a [MessageEntity].
   */
  private fun queryUntranslatedRecent(
    _sql: String,
    wherePeerIdEq: String,
    andPeerIdEq: String,
    _connection: SQLiteConnection,
  ): List<MessageEntity> {
    // The statement belongs to this call and is closed in finally. The connection belongs to the
    // caller and is left open.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, wherePeerIdEq)
      _argIndex = 2
      _stmt.bindText(_argIndex, andPeerIdEq)
      // Indexes are looked up once per statement, before stepping, and then reused for every row.
      // Renaming or dropping any of these columns makes the lookup throw on the first call.
      val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
      val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
      val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt, "disappearAfterMs")
      val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
          "expiresAtTimestamp")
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
      val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt,
          "groupReceiptSnapshot")
      val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt,
          "groupReceiptVersion")
      val _columnIndexOfReportProof: Int = getColumnIndexOrThrow(_stmt, "reportProof")
      // An empty result gives an empty list, never null.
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
        // Booleans are stored as integers, and any non-zero value reads as true. A stored 2 gives
        // true, a stored 0 gives false.
        _tmpIsSentByMe = _tmp != 0
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpType: String
        _tmpType = _stmt.getText(_columnIndexOfType)
        // Nullable columns are checked with isNull first, so a SQL NULL becomes a Kotlin null
        // rather than a default value.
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
        // The version is stored as a 64-bit integer and narrowed to Int. A value above
        // Int.MAX_VALUE would wrap.
        _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
        val _tmpReportProof: String?
        if (_stmt.isNull(_columnIndexOfReportProof)) {
          _tmpReportProof = null
        } else {
          _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
        }
        // The constructor takes named arguments, so the column order in the table does not matter
        // here. A new MessageEntity field still needs its own column read above.
        _item =
            MessageEntity(messageId = _tmpMessageId,peerId = _tmpPeerId,content = _tmpContent,timestamp = _tmpTimestamp,isSentByMe = _tmpIsSentByMe,status = _tmpStatus,type = _tmpType,replyToId = _tmpReplyToId,disappearAfterMs = _tmpDisappearAfterMs,expiresAtTimestamp = _tmpExpiresAtTimestamp,isStarred = _tmpIsStarred,forwardedFrom = _tmpForwardedFrom,translatedContent = _tmpTranslatedContent,generatedVoiceUri = _tmpGeneratedVoiceUri,scheduledAt = _tmpScheduledAt,deletedAt = _tmpDeletedAt,editedAt = _tmpEditedAt,myReaction = _tmpMyReaction,peerReaction = _tmpPeerReaction,myReactionAt = _tmpMyReactionAt,peerReactionAt = _tmpPeerReactionAt,groupReceiptSnapshot = _tmpGroupReceiptSnapshot,groupReceiptVersion = _tmpGroupReceiptVersion,reportProof = _tmpReportProof)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  override suspend fun countFadeNotices(aliases: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM messages WHERE peerId IN (")
    val _inputSize: Int = aliases.size
    // One '?' is written per alias. An empty list gives "IN ()", which SQLite accepts as matching
    // nothing, so the count is 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Only FADE_NOTICE rows that are not soft-deleted are counted. Scheduled and expired rows are
    // still counted.
    _stringBuilder.append(") AND type = 'FADE_NOTICE' AND deletedAt IS NULL")
    val _sql: String = _stringBuilder.toString()
    // The first flag asks for a read-only connection and the second leaves the query outside a
    // transaction. The same holds for every performSuspending call in this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values are bound in list order to match the placeholders. A duplicate alias binds twice
        // but does not count a row twice, because IN tests membership.
        for (_item in aliases) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        // COUNT(*) with no GROUP BY always returns exactly one row. The 0 branch only covers a
        // step that yields nothing.
        if (_stmt.step()) {
          // The 64-bit count is narrowed to Int. A count above Int.MAX_VALUE would wrap.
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

  override suspend fun getUnreadIncomingMessageIds(aliasInternal: String, alias: String):
      List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT messageId FROM messages
        |        WHERE (peerId = ? OR peerId = ?)
        |          AND isSentByMe = 0
        |          AND status != 'READ'
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, aliasInternal)
      _argIndex = 2
      _stmt.bindText(_argIndex, alias)
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  override suspend fun getUnreadIncomingMessages(aliasInternal: String, alias: String):
      List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE (peerId = ? OR peerId = ?)
        |          AND isSentByMe = 0
        |          AND status != 'READ'
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, aliasInternal)
      _argIndex = 2
      _stmt.bindText(_argIndex, alias)
      // Same column contract as the other mappers: SELECT * must still expose each of these names.
      val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
      val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
      val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt, "disappearAfterMs")
      val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
          "expiresAtTimestamp")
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
      val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt,
          "groupReceiptSnapshot")
      val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt,
          "groupReceiptVersion")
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
            MessageEntity(messageId = _tmpMessageId,peerId = _tmpPeerId,content = _tmpContent,timestamp = _tmpTimestamp,isSentByMe = _tmpIsSentByMe,status = _tmpStatus,type = _tmpType,replyToId = _tmpReplyToId,disappearAfterMs = _tmpDisappearAfterMs,expiresAtTimestamp = _tmpExpiresAtTimestamp,isStarred = _tmpIsStarred,forwardedFrom = _tmpForwardedFrom,translatedContent = _tmpTranslatedContent,generatedVoiceUri = _tmpGeneratedVoiceUri,scheduledAt = _tmpScheduledAt,deletedAt = _tmpDeletedAt,editedAt = _tmpEditedAt,myReaction = _tmpMyReaction,peerReaction = _tmpPeerReaction,myReactionAt = _tmpMyReactionAt,peerReactionAt = _tmpPeerReactionAt,groupReceiptSnapshot = _tmpGroupReceiptSnapshot,groupReceiptVersion = _tmpGroupReceiptVersion,reportProof = _tmpReportProof)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  override suspend fun getIncomingMessageIds(aliasInternal: String, alias: String):
      List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT messageId FROM messages
        |        WHERE (peerId = ? OR peerId = ?)
        |          AND isSentByMe = 0
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, aliasInternal)
      _argIndex = 2
      _stmt.bindText(_argIndex, alias)
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  override fun getThreadWithUser(peerId: String): PagingSource<Int, MessageEntity> {
    // The expiry check compares milliseconds with whole seconds from strftime('%s','now'), scaled
    // by 1000. With the clock at 1,700,000,000.7 s the cutoff is 1,700,000,000,000 ms. A row
    // expiring at 1,699,999,999,999 is hidden, and a NULL expiry never hides a row. Because the
    // seconds are truncated, a row can stay visible for up to 999 ms past its expiry.
    val _sql: String =
        "SELECT * FROM messages WHERE peerId = ? AND deletedAt IS NULL AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) AND type != 'STATUS_UPDATE' AND content NOT LIKE 'STATUS_UPDATE::%' AND content NOT LIKE 'STATUS_DELETE::%' ORDER BY timestamp DESC, rowid DESC"
    val _rawStatement: RoomRawQuery = RoomRawQuery(_sql) { _stmt: SQLiteStatement ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, peerId)
    }
    // The table name passed here makes any write to messages invalidate this source. A fresh
    // PagingSource must then be requested from getThreadWithUser for the new data to show.
    return object : LimitOffsetPagingSource<MessageEntity>(_rawStatement, __db, "messages") {
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The wrapped query keeps the original placeholder, so peerId must be bound before
        // stepping. The LIMIT and OFFSET values are already inside limitOffsetQuery.sql.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Column lookups run for each page, since each page prepares its own statement.
          val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
          val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
          val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
          val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
          val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
          val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
          val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
          val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
          val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt,
              "disappearAfterMs")
          val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
              "expiresAtTimestamp")
          val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
          val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
          val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt,
              "translatedContent")
          val _columnIndexOfGeneratedVoiceUri: Int = getColumnIndexOrThrow(_stmt,
              "generatedVoiceUri")
          val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
          val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
          val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
          val _columnIndexOfMyReaction: Int = getColumnIndexOrThrow(_stmt, "myReaction")
          val _columnIndexOfPeerReaction: Int = getColumnIndexOrThrow(_stmt, "peerReaction")
          val _columnIndexOfMyReactionAt: Int = getColumnIndexOrThrow(_stmt, "myReactionAt")
          val _columnIndexOfPeerReactionAt: Int = getColumnIndexOrThrow(_stmt, "peerReactionAt")
          val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt,
              "groupReceiptSnapshot")
          val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt,
              "groupReceiptVersion")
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
                MessageEntity(messageId = _tmpMessageId,peerId = _tmpPeerId,content = _tmpContent,timestamp = _tmpTimestamp,isSentByMe = _tmpIsSentByMe,status = _tmpStatus,type = _tmpType,replyToId = _tmpReplyToId,disappearAfterMs = _tmpDisappearAfterMs,expiresAtTimestamp = _tmpExpiresAtTimestamp,isStarred = _tmpIsStarred,forwardedFrom = _tmpForwardedFrom,translatedContent = _tmpTranslatedContent,generatedVoiceUri = _tmpGeneratedVoiceUri,scheduledAt = _tmpScheduledAt,deletedAt = _tmpDeletedAt,editedAt = _tmpEditedAt,myReaction = _tmpMyReaction,peerReaction = _tmpPeerReaction,myReactionAt = _tmpMyReactionAt,peerReactionAt = _tmpPeerReactionAt,groupReceiptSnapshot = _tmpGroupReceiptSnapshot,groupReceiptVersion = _tmpGroupReceiptVersion,reportProof = _tmpReportProof)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  override fun getMessagesForPeerFlow(peerId: String): Flow<List<MessageEntity>> {
    // This filter and order must stay the same as the paged thread query, or the two views of a
    // thread will disagree. The time in the expiry check is read only when the query runs. The
    // Flow re-runs only when the messages table changes, so a row that expires stays in the last
    // emitted list until the next write to that table.
    val _sql: String =
        "SELECT * FROM messages WHERE peerId = ? AND deletedAt IS NULL AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) AND type != 'STATUS_UPDATE' AND content NOT LIKE 'STATUS_UPDATE::%' AND content NOT LIKE 'STATUS_DELETE::%' ORDER BY timestamp DESC, rowid DESC"
    // The second argument means the query runs outside a transaction. The table list is what gets
    // observed: any write to messages re-runs the whole query and emits a new full list.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerId)
        // Binding happens before the column lookups and stepping. The lookups read result
        // metadata, which does not depend on the bound value.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(_stmt, "isSentByMe")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfDisappearAfterMs: Int = getColumnIndexOrThrow(_stmt, "disappearAfterMs")
        val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtTimestamp")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt,
            "translatedContent")
        val _columnIndexOfGeneratedVoiceUri: Int = getColumnIndexOrThrow(_stmt,
            "generatedVoiceUri")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfMyReaction: Int = getColumnIndexOrThrow(_stmt, "myReaction")
        val _columnIndexOfPeerReaction: Int = getColumnIndexOrThrow(_stmt, "peerReaction")
        val _columnIndexOfMyReactionAt: Int = getColumnIndexOrThrow(_stmt, "myReactionAt")
        val _columnIndexOfPeerReactionAt: Int = getColumnIndexOrThrow(_stmt, "peerReactionAt")
        val _columnIndexOfGroupReceiptSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "groupReceiptSnapshot")
        val _columnIndexOfGroupReceiptVersion: Int = getColumnIndexOrThrow(_stmt,
            "groupReceiptVersion")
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
              MessageEntity(messageId = _tmpMessageId,peerId = _tmpPeerId,content = _tmpContent,timestamp = _tmpTimestamp,isSentByMe = _tmpIsSentByMe,status = _tmpStatus,type = _tmpType,replyToId = _tmpReplyToId,disappearAfterMs = _tmpDisappearAfterMs,expiresAtTimestamp = _tmpExpiresAtTimestamp,isStarred = _tmpIsStarred,forwardedFrom = _tmpForwardedFrom,translatedContent = _tmpTranslatedContent,generatedVoiceUri = _tmpGeneratedVoiceUri,scheduledAt = _tmpScheduledAt,deletedAt = _tmpDeletedAt,editedAt = _tmpEditedAt,myReaction = _tmpMyReaction,peerReaction = _tmpPeerReaction,myReactionAt = _tmpMyReactionAt,peerReactionAt = _tmpPeerReactionAt,groupReceiptSnapshot = _tmpGroupReceiptSnapshot,groupReceiptVersion = _tmpGroupReceiptVersion,reportProof = _tmpReportProof)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
