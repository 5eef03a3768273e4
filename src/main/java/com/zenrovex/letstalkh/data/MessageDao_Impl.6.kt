package com.zenrovex.letstalkh.data

import androidx.paging.PagingSource
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the messages table. Every read selects all columns and maps each row to
 * MessageEntity by looking up column names, not fixed positions.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION"])
internal class MessageDao_Impl(
  internal val __db: RoomDatabase,
) : MessageDao {
  // Reads the rows of the per-peer message query, with the peer id bound to its only argument.
  private fun loadMessagesForPeer(_sql: String, peerId: String, _connection: SQLiteConnection): List<MessageEntity> {
    // The statement is closed in the finally block below, so it is released even if binding, a
    // column lookup or row mapping throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite parameter indices start at 1, and peerId fills the only placeholder in _sql.
      _stmt.bindText(1, peerId)
      // Indices are resolved once, before the first step. With SELECT * the column order follows
      // the table definition. A renamed or dropped column throws here, before any row is read.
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
      // When no rows match, the loop never runs and an empty list is returned, never null.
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
        // Booleans are stored as integers. Any nonzero value reads as true, so 1 and 2 both give
        // true and only 0 gives false.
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
        // These two timestamps are read without a null check, unlike the reaction text columns
        // above, so they reach the entity as plain Long values.
        _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
        val _tmpPeerReactionAt: Long
        _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
        val _tmpGroupReceiptSnapshot: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
        _tmpGroupReceiptSnapshot = _tmp_2 != 0
        val _tmpGroupReceiptVersion: Int
        // The column is read as a 64-bit integer and narrowed to Int to match the entity field.
        _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
        val _tmpReportProof: String?
        if (_stmt.isNull(_columnIndexOfReportProof)) {
          _tmpReportProof = null
        } else {
          _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
        }
        // Arguments are positional and must follow the MessageEntity constructor order. Swapping
        // two neighbours of the same type, such as myReactionAt and peerReactionAt, would still
        // compile but would fill the wrong fields.
        _item =
            MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Pages the visible conversation for either of two peer ids, newest first. Passing the same id
   * twice is harmless, because both placeholders are compared against the same peerId column.
   */
  public override fun getThreadWithUserIds(id1: String, id2: String): PagingSource<Int,
      MessageEntity> {
    // A row is hidden if it is soft-deleted, still scheduled, an ephemeral removal or control
    // type, a status update by type, or a status update or delete by content prefix. Expiry is
    // compared in milliseconds. strftime('%s','now') gives whole seconds, which are then
    // multiplied by 1000. At a real time of 100.5 s the bound is 100,000 ms, so a row with
    // expiresAtTimestamp 100,200 is still shown until the clock reaches 101 s. A row at exactly
    // 100,000 is hidden because the test is strict. rowid DESC breaks ties between equal
    // timestamps, which keeps the order deterministic for LIMIT/OFFSET paging.
    val _rawStatement: RoomRawQuery = RoomRawQuery("SELECT * FROM messages WHERE (peerId = ? OR peerId = ?) AND deletedAt IS NULL AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) AND type != 'STATUS_UPDATE' AND content NOT LIKE 'STATUS_UPDATE::%' AND content NOT LIKE 'STATUS_DELETE::%' ORDER BY timestamp DESC, rowid DESC") { _stmt ->
      var _argIndex: Int = 1
      // id1 fills the first placeholder and id2 the second. The order matches the two peerId
      // comparisons in the query.
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
    }
    // The table name passed here is what the paging source watches. Any write to messages
    // invalidates this source, and the pager then loads a fresh one. Pages are slices of the
    // ordered query taken by limit and offset.
    return object : LimitOffsetPagingSource<MessageEntity>(_rawStatement, __db, "messages") {
      /**
       * Each page is read on a read-only connection outside a transaction. Rows written between
       * two page loads can shift offsets until the invalidation triggers a reload.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<MessageEntity> = performSuspending(__db, true, false) { _connection ->
        val statement: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The bindings carried by limitOffsetQuery must be applied before the first step. The
        // statement is prepared from that query's SQL rather than _rawStatement, so the ids bound
        // at the top are not reused directly.
        limitOffsetQuery.getBindingFunction().invoke(statement)
        try {
          // Columns are resolved by name for every page, since each page prepares a new statement.
          val _columnIndexOfMessageId: Int =
              getColumnIndexOrThrow(statement, "messageId")
          val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(statement,
              "peerId")
          val _columnIndexOfContent: Int = getColumnIndexOrThrow(statement,
              "content")
          val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(statement,
              "timestamp")
          val _columnIndexOfIsSentByMe: Int = getColumnIndexOrThrow(statement,
              "isSentByMe")
          val _columnIndexOfStatus: Int = getColumnIndexOrThrow(statement,
              "status")
          val _columnIndexOfType: Int = getColumnIndexOrThrow(statement, "type")
          val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(statement,
              "replyToId")
          val _columnIndexOfDisappearAfterMs: Int =
              getColumnIndexOrThrow(statement, "disappearAfterMs")
          val _columnIndexOfExpiresAtTimestamp: Int =
              getColumnIndexOrThrow(statement, "expiresAtTimestamp")
          val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(statement,
              "isStarred")
          val _columnIndexOfForwardedFrom: Int =
              getColumnIndexOrThrow(statement, "forwardedFrom")
          val _columnIndexOfTranslatedContent: Int =
              getColumnIndexOrThrow(statement, "translatedContent")
          val _columnIndexOfGeneratedVoiceUri: Int =
              getColumnIndexOrThrow(statement, "generatedVoiceUri")
          val _columnIndexOfScheduledAt: Int =
              getColumnIndexOrThrow(statement, "scheduledAt")
          val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(statement,
              "deletedAt")
          val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(statement,
              "editedAt")
          val _columnIndexOfMyReaction: Int = getColumnIndexOrThrow(statement,
              "myReaction")
          val _columnIndexOfPeerReaction: Int = getColumnIndexOrThrow(statement,
              "peerReaction")
          val _columnIndexOfMyReactionAt: Int = getColumnIndexOrThrow(statement,
              "myReactionAt")
          val _columnIndexOfPeerReactionAt: Int = getColumnIndexOrThrow(statement,
              "peerReactionAt")
          val _columnIndexOfGroupReceiptSnapshot: Int =
              getColumnIndexOrThrow(statement, "groupReceiptSnapshot")
          val _columnIndexOfGroupReceiptVersion: Int =
              getColumnIndexOrThrow(statement, "groupReceiptVersion")
          val _columnIndexOfReportProof: Int = getColumnIndexOrThrow(statement,
              "reportProof")
          // A page past the last row yields an empty list, which the paging source treats as the
          // end of the data.
          val _result: MutableList<MessageEntity> = mutableListOf()
          while (statement.step()) {
            val _tmpMessageId: String
            _tmpMessageId = statement.getText(_columnIndexOfMessageId)
            val _tmpPeerId: String
            _tmpPeerId = statement.getText(_columnIndexOfPeerId)
            val _tmpContent: String
            _tmpContent = statement.getText(_columnIndexOfContent)
            val _tmpTimestamp: Long
            _tmpTimestamp = statement.getLong(_columnIndexOfTimestamp)
            val _tmpIsSentByMe: Boolean
            val _tmp: Int
            _tmp = statement.getLong(_columnIndexOfIsSentByMe).toInt()
            _tmpIsSentByMe = _tmp != 0
            val _tmpStatus: String
            _tmpStatus = statement.getText(_columnIndexOfStatus)
            val _tmpType: String
            _tmpType = statement.getText(_columnIndexOfType)
            val _tmpReplyToId: String?
            if (statement.isNull(_columnIndexOfReplyToId)) {
              _tmpReplyToId = null
            } else {
              _tmpReplyToId = statement.getText(_columnIndexOfReplyToId)
            }
            val _tmpDisappearAfterMs: Long?
            if (statement.isNull(_columnIndexOfDisappearAfterMs)) {
              _tmpDisappearAfterMs = null
            } else {
              _tmpDisappearAfterMs = statement.getLong(_columnIndexOfDisappearAfterMs)
            }
            val _tmpExpiresAtTimestamp: Long?
            if (statement.isNull(_columnIndexOfExpiresAtTimestamp)) {
              _tmpExpiresAtTimestamp = null
            } else {
              _tmpExpiresAtTimestamp = statement.getLong(_columnIndexOfExpiresAtTimestamp)
            }
            val _tmpIsStarred: Boolean
            val _tmp_1: Int
            _tmp_1 = statement.getLong(_columnIndexOfIsStarred).toInt()
            _tmpIsStarred = _tmp_1 != 0
            val _tmpForwardedFrom: String?
            if (statement.isNull(_columnIndexOfForwardedFrom)) {
              _tmpForwardedFrom = null
            } else {
              _tmpForwardedFrom = statement.getText(_columnIndexOfForwardedFrom)
            }
            val _tmpTranslatedContent: String?
            if (statement.isNull(_columnIndexOfTranslatedContent)) {
              _tmpTranslatedContent = null
            } else {
              _tmpTranslatedContent = statement.getText(_columnIndexOfTranslatedContent)
            }
            val _tmpGeneratedVoiceUri: String?
            if (statement.isNull(_columnIndexOfGeneratedVoiceUri)) {
              _tmpGeneratedVoiceUri = null
            } else {
              _tmpGeneratedVoiceUri = statement.getText(_columnIndexOfGeneratedVoiceUri)
            }
            val _tmpScheduledAt: Long?
            if (statement.isNull(_columnIndexOfScheduledAt)) {
              _tmpScheduledAt = null
            } else {
              _tmpScheduledAt = statement.getLong(_columnIndexOfScheduledAt)
            }
            val _tmpDeletedAt: Long?
            if (statement.isNull(_columnIndexOfDeletedAt)) {
              _tmpDeletedAt = null
            } else {
              _tmpDeletedAt = statement.getLong(_columnIndexOfDeletedAt)
            }
            val _tmpEditedAt: Long?
            if (statement.isNull(_columnIndexOfEditedAt)) {
              _tmpEditedAt = null
            } else {
              _tmpEditedAt = statement.getLong(_columnIndexOfEditedAt)
            }
            val _tmpMyReaction: String?
            if (statement.isNull(_columnIndexOfMyReaction)) {
              _tmpMyReaction = null
            } else {
              _tmpMyReaction = statement.getText(_columnIndexOfMyReaction)
            }
            val _tmpPeerReaction: String?
            if (statement.isNull(_columnIndexOfPeerReaction)) {
              _tmpPeerReaction = null
            } else {
              _tmpPeerReaction = statement.getText(_columnIndexOfPeerReaction)
            }
            val _tmpMyReactionAt: Long
            _tmpMyReactionAt = statement.getLong(_columnIndexOfMyReactionAt)
            val _tmpPeerReactionAt: Long
            _tmpPeerReactionAt = statement.getLong(_columnIndexOfPeerReactionAt)
            val _tmpGroupReceiptSnapshot: Boolean
            val _tmp_2: Int
            _tmp_2 = statement.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
            _tmpGroupReceiptSnapshot = _tmp_2 != 0
            val _tmpGroupReceiptVersion: Int
            _tmpGroupReceiptVersion = statement.getLong(_columnIndexOfGroupReceiptVersion).toInt()
            val _tmpReportProof: String?
            if (statement.isNull(_columnIndexOfReportProof)) {
              _tmpReportProof = null
            } else {
              _tmpReportProof = statement.getText(_columnIndexOfReportProof)
            }
            _result.add(MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof))
          }
          // This list is the lambda's value and becomes the page returned by convertRows.
          _result
        } finally {
          statement.close()
        }
      }
    }
  }

  /**
   * One-shot read of every visible message for all peers, newest first. It suspends until the read
   * finishes on a read-only connection outside a transaction.
   */
  public override suspend fun getAllMessages(): List<MessageEntity> {
    // Same visibility rules as the thread query for deletion, scheduling, ephemeral types and
    // expiry, but with no peer filter. Status update and status delete rows are not excluded here,
    // so they appear in this list.
    val _sql: String = "SELECT * FROM messages WHERE deletedAt IS NULL AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) ORDER BY timestamp DESC, rowid DESC"
    // The lambda's result, the mapped list, is what getAllMessages returns.
    return performSuspending(__db, true, false) { _connection ->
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
        val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtTimestamp")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt,
            "translatedContent")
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
        // Rows arrive in the query's order: timestamp descending, then rowid descending for equal
        // timestamps.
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
        // With no matching rows this is an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the full visible message list and emits again whenever the messages table is written.
   * The filter matches getAllMessages, so status update rows are included.
   */
  public override fun getAllMessagesFlow(): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE deletedAt IS NULL AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) ORDER BY timestamp DESC, rowid DESC"
    // The query runs outside a transaction and is re-run on each invalidation of messages. Expiry
    // is only evaluated when the query runs. A row whose expiresAtTimestamp passes while nothing
    // writes to the table stays in the last emitted list until the next write.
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
        val _columnIndexOfExpiresAtTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "expiresAtTimestamp")
        val _columnIndexOfIsStarred: Int = getColumnIndexOrThrow(_stmt, "isStarred")
        val _columnIndexOfForwardedFrom: Int = getColumnIndexOrThrow(_stmt, "forwardedFrom")
        val _columnIndexOfTranslatedContent: Int = getColumnIndexOrThrow(_stmt,
            "translatedContent")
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
        // A new list is built for each emission, so a collector never sees a list that a later run
        // is still filling.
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
        // An empty table, or one where every row is filtered out, emits an empty list rather than
        // no emission.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits soft-deleted messages, most recently deleted first, and emits again whenever the
   * messages table changes.
   */
  public override fun getTrashedMessagesFlow(): Flow<List<MessageEntity>> {
    // This filter is the reverse of the visible lists on deletedAt, and it does not filter on
    // scheduledAt, so a scheduled message that was deleted appears here. Ephemeral types and
    // expired rows stay excluded by the same millisecond test as the other queries. Ordering is by
    // deletedAt alone, so rows sharing a deletedAt value have no fixed relative order between
    // emissions.
    val _sql: String = "SELECT * FROM messages WHERE deletedAt IS NOT NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL') AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) ORDER BY deletedAt DESC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      loadTrashedMessages(_sql, _connection)
    }
  }
}
