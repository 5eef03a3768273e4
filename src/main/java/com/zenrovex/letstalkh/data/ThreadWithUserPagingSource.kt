/*
 * Turns one LIMIT/OFFSET page of a Room query into MessageEntity objects. The inherited
 * LimitOffsetPagingSource builds the paged query and invokes convertRows, which prepares, binds
 * and steps it, reading 24 columns per row. The row mapping is identical to
 * ThreadWithUserIdsPagingSource's, so any change to the messages columns or to MessageEntity must
 * be made in both, and in MessageEntityInsertAdapter's bind order. Changes to the tables given to
 * the constructor mark the source invalid, so Paging asks for fresh pages.
 */
package com.zenrovex.letstalkh.data

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class ThreadWithUserPagingSource(
  sourceQuery: RoomRawQuery,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<MessageEntity>(sourceQuery, db, *tables) {
  /**
   * The true/false pair asks performSuspending for a read-only connection and no transaction.
   * Everything that touches the statement stays inside this block.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<MessageEntity> = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
    // The query's own binding function writes its argument values into the new statement before
    // the first step().
    limitOffsetQuery.getBindingFunction().invoke(_stmt)
    try {
      // Every index is resolved by column name before any row is read. A missing column throws
      // immediately, and the loop reuses these cached positions instead of searching names on each
      // row.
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
      // The page is collected into a fresh list, one entity per returned row.
      val _result: MutableList<MessageEntity> = mutableListOf()
      // The loop ends when step() reports no more rows. A query that matches nothing leaves the
      // list empty, and entities are added in result order.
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
        // Flags are read as integers and treated as true when nonzero, the reverse of the 1/0
        // encoding in the insert adapter.
        _tmp = _stmt.getLong(_columnIndexOfIsSentByMe).toInt()
        _tmpIsSentByMe = _tmp != 0
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpType: String
        _tmpType = _stmt.getText(_columnIndexOfType)
        // Nullable fields go through isNull first, so a SQL NULL produces null instead of being
        // read through getText or getLong. Each optional column after this one uses the same
        // pattern.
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
        // Both reaction timestamps are read without a null test, so the entity always receives a
        // Long, and a stored NULL arrives as 0.
        val _tmpMyReactionAt: Long
        _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
        val _tmpPeerReactionAt: Long
        _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
        val _tmpGroupReceiptSnapshot: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
        _tmpGroupReceiptSnapshot = _tmp_2 != 0
        val _tmpGroupReceiptVersion: Int
        // toInt() keeps only the low 32 bits of the stored value. A version of 7 reads as 7, while
        // 4294967303 would also read as 7.
        _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
        val _tmpReportProof: String?
        if (_stmt.isNull(_columnIndexOfReportProof)) {
          _tmpReportProof = null
        } else {
          _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
        }
        // The 24 values are passed by position, so they must stay in the same order as
        // MessageEntity's constructor parameters. A mismatch between two same-typed fields would
        // not be caught by the compiler.
        _item = MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing in finally releases the prepared statement even when a column lookup or row read
      // throws.
      _stmt.close()
    }
  }
}
