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
 * This class reads and observes rows of the messages table. Every query prepares its own
 * statement, maps the rows into MessageEntity values and closes the statement before returning.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  public override suspend fun getInterruptedMediaDrafts(): List<String> {
    val _sql: String =
        "SELECT messageId FROM messages WHERE isSentByMe = 1 AND content LIKE 'LOCAL_MEDIA::%' AND status IN ('SENDING','PREPARING') AND scheduledAt IS NULL"
    // The call runs read-only and outside a transaction. Only rows still in SENDING or PREPARING
    // that have no scheduledAt are returned.
    return performSuspending(__db, true, false) { _connection ->
      getInterruptedMediaDraftsLambda9(_sql, _connection)
    }
  }

  /**
   * Soft-deleted, scheduled and expired rows are not filtered here, so the flow keeps emitting
   * such a message. It emits null only when no row has the id. The query reruns after any write to
   * messages, even writes to other rows.
   */
  public override fun observeMessage(id: String): Flow<MessageEntity?> {
    val _sql: String = "SELECT * FROM messages WHERE messageId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      observeMessageLambda10(_sql, id, _connection)
    }
  }

  public override fun searchThread(
    id1: String,
    id2: String,
    query: String,
    fromTime: Long?,
    untilTime: Long?,
  ): PagingSource<Int, MessageEntity> {
    // Rows are filtered in the visible CTE first and only then matched against the query, so an
    // empty query returns every visible row. The media prefix 'letstalkh-media-v1:' is 19
    // characters long, so substr starts at character 20 and media holds only the JSON after it. A
    // prefixed row whose JSON is invalid gets NULL media and is also excluded from the TEXT
    // branch, so it never matches a non-empty query. View-once media never matches a non-empty
    // query either. Expiry compares milliseconds against now rounded down to whole seconds. With
    // now at 1000700 ms the bound is 1000000, so a row expiring at 1000200 is still shown. A NULL
    // caption, text or summary makes its instr NULL, which counts as no match. SQLite's lower()
    // folds only ASCII letters, so the match ignores case only for those. The rowid tie-break
    // gives equal timestamps a fixed order, which limit/offset pages need so rows are not repeated
    // or skipped between pages.
    val _sql: String =
        "\n        WITH visible AS (\n            SELECT messageId, CASE\n                WHEN content LIKE 'letstalkh-media-v1:%' AND json_valid(substr(content, length('letstalkh-media-v1:') + 1))\n                    THEN substr(content, length('letstalkh-media-v1:') + 1)\n                ELSE NULL END AS media\n            FROM messages\n            WHERE peerId IN (?, ?) AND deletedAt IS NULL AND scheduledAt IS NULL\n                AND type IN ('TEXT','MEDIA','AUDIO','IMAGE','VIDEO','FILE','STATUS_REPLY')\n                AND (? IS NULL OR timestamp >= ?)\n                AND (? IS NULL OR timestamp < ?)\n                AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000)\n        )\n        SELECT messages.* FROM messages JOIN visible USING (messageId)\n        WHERE ? = '' OR CASE\n            WHEN media IS NOT NULL AND coalesce(json_extract(media, '$.viewOnce'), 0) = 0 THEN\n                instr(lower(json_extract(media, '$.caption')), lower(?)) > 0 OR EXISTS (\n                    SELECT 1 FROM json_each(media, '$.attachments') AS item\n                    WHERE CASE WHEN item.type = 'object' THEN\n                        instr(lower(json_extract(item.value, '$.fileName')), lower(?)) > 0\n                    ELSE 0 END\n                )\n            WHEN type = 'STATUS_REPLY' AND json_valid(content) THEN\n                instr(lower(json_extract(content, '$.text')), lower(?)) > 0 OR\n                instr(lower(json_extract(content, '$.summary')), lower(?)) > 0\n            WHEN type = 'TEXT' AND content NOT LIKE 'letstalkh-media-v1:%'\n                AND content NOT LIKE 'LOCAL_MEDIA::%' AND content NOT LIKE 'SKDM::%'\n                AND content NOT LIKE 'GROUP_CALL_SIGNAL::%' THEN instr(lower(content), lower(?)) > 0\n            ELSE 0 END\n        ORDER BY messages.timestamp DESC, messages.rowid DESC\n    "
    // This binding runs again for every load the paging source makes, so it must bind the same
    // values each time. It captures only the method's parameters.
    val _rawStatement: RoomRawQuery = RoomRawQuery(_sql) {
        _stmt ->
      searchThreadLambda11(id1, id2, fromTime, untilTime, query, _stmt)
    }
    // Passing "messages" ties invalidation to that table. Any write to it invalidates this paging
    // source, and a new one must be created to keep paging.
    return object : LimitOffsetPagingSource<MessageEntity>(_rawStatement, __db, "messages") {
      /**
       * Each page is read in its own read-only call, outside a transaction.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The search arguments are bound onto the limit/offset form of the query before any row is
        // read.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          // Column indices are looked up once per statement. A missing column throws here instead
          // of mapping rows from the wrong positions.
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
            // myReactionAt and peerReactionAt are read without a null check, unlike the nullable
            // columns around them. The schema must keep these two columns non-null.
            val _tmpMyReactionAt: Long
            _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
            val _tmpPeerReactionAt: Long
            _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
            val _tmpGroupReceiptSnapshot: Boolean
            val _tmp_2: Int
            _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
            _tmpGroupReceiptSnapshot = _tmp_2 != 0
            val _tmpGroupReceiptVersion: Int
            // toInt keeps only the low 32 bits, so a stored value beyond Int range comes back
            // wrapped.
            _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
            val _tmpReportProof: String?
            if (_stmt.isNull(_columnIndexOfReportProof)) {
              _tmpReportProof = null
            } else {
              _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
            }
            // Arguments are positional and must match the MessageEntity constructor exactly. Many
            // neighbouring fields share a type, so a swapped pair would still compile.
            _item =
                MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
            _result.add(_item)
          }
          _result
        } finally {
          // The statement is closed in finally, so it is released even when a column lookup or row
          // read throws.
          _stmt.close()
        }
      }
    }
  }

  /**
   * Each alias gets one placeholder, and aliases are bound in list order. An empty list yields IN
   * (), which SQLite accepts and which matches nothing, so the flow emits empty lists. A very long
   * list can exceed SQLite's bound-parameter limit and fail when the statement is prepared.
   */
  public override fun observeThread(aliases: List<String>): Flow<List<MessageEntity>> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM messages WHERE peerId IN (")
    val _inputSize: Int = aliases.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The expiry test uses the time at which the query runs. The flow reruns only after writes to
    // messages, so a row that expires with no write in between stays in the last emitted list.
    // Using rowid as the tie-break keeps messages with equal timestamps in a fixed order across
    // emissions.
    _stringBuilder.append(") AND deletedAt IS NULL AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL','FADE_NOTICE','STATUS_UPDATE') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) ORDER BY timestamp DESC, rowid DESC")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      observeThreadLambda12(_sql, aliases, _connection)
    }
  }

  init {
    this.__db = __db
  }

  public companion object {
    /**
     * List items are bound to placeholders 1 to n in list order. The SQL passed in must therefore
     * have one placeholder per item, starting at index 1.
     */
    private fun untranscribedRecentLambda8(
      _sql: String,
      list: List<String>,
      _connection: SQLiteConnection,
    ): List<MessageEntity> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in list) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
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
          val _item_1: MessageEntity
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
          _item_1 =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item_1)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    private fun getInterruptedMediaDraftsLambda9(_sql: String, _connection: SQLiteConnection):
        List<String> {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is messageId, the only column the query selects.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    private fun observeMessageLambda10(
      _sql: String,
      id: String,
      _connection: SQLiteConnection,
    ): MessageEntity? {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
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
        val _result: MessageEntity?
        if (_stmt.step()) {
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
          _result =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
        } else {
          _result = null
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Arguments are bound in placeholder order, not in the order of the searchThread signature.
     * Placeholders 1–2 are the peer ids and 3–6 are the time bounds. Placeholder 7 is the
     * empty-query test, 8 the caption, 9 the attachment file name, 10 the status-reply text, 11
     * the summary and 12 the plain text. Adding or moving a ? in the SQL shifts every later index
     * here.
     */
    private fun searchThreadLambda11(
      id1: String,
      id2: String,
      fromTime: Long?,
      untilTime: Long?,
      query: String,
      _stmt: SQLiteStatement,
    ) {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
      // Each time bound is bound twice: once for the IS NULL check, once for the comparison.
      _argIndex = 3
      if (fromTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, fromTime)
      }
      _argIndex = 4
      if (fromTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, fromTime)
      }
      _argIndex = 5
      if (untilTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, untilTime)
      }
      _argIndex = 6
      if (untilTime == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, untilTime)
      }
      _argIndex = 7
      // The same query string fills all six remaining placeholders. An empty string satisfies ? =
      // '', so every visible row is returned.
      _stmt.bindText(_argIndex, query)
      _argIndex = 8
      _stmt.bindText(_argIndex, query)
      _argIndex = 9
      _stmt.bindText(_argIndex, query)
      _argIndex = 10
      _stmt.bindText(_argIndex, query)
      _argIndex = 11
      _stmt.bindText(_argIndex, query)
      _argIndex = 12
      _stmt.bindText(_argIndex, query)
    }
  }
}
