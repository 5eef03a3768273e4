/*
 * Writes a MessageEntity into the messages table. createQuery supplies one INSERT OR REPLACE
 * statement with 24 placeholders, and bind fills them from the entity's fields in the same column
 * order. Room's EntityInsertAdapter prepares the query and calls bind for each entity it inserts.
 * The SQL column list and the bind indexes must therefore change together whenever a column is
 * added, removed or reordered.
 */
package com.zenrovex.letstalkh.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MessageEntityInsertAdapter : EntityInsertAdapter<MessageEntity>() {
  /**
   * With OR REPLACE, a row that clashes with an existing one on a primary key or unique constraint
   * replaces that row instead of failing. Re-inserting a message therefore rewrites every column,
   * including ones that are null this time.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `messages` (`messageId`,`peerId`,`content`,`timestamp`,`isSentByMe`,`status`,`type`,`replyToId`,`disappearAfterMs`,`expiresAtTimestamp`,`isStarred`,`forwardedFrom`,`translatedContent`,`generatedVoiceUri`,`scheduledAt`,`deletedAt`,`editedAt`,`myReaction`,`peerReaction`,`myReactionAt`,`peerReactionAt`,`groupReceiptSnapshot`,`groupReceiptVersion`,`reportProof`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Placeholder indexes are 1-based and follow the column list in createQuery, so index 1 is
   * messageId and index 24 is reportProof.
   */
  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.messageId)
    statement.bindText(2, entity.peerId)
    statement.bindText(3, entity.content)
    statement.bindLong(4, entity.timestamp)
    // Booleans are stored as integers, 1 for true and 0 for false. The paging sources read any
    // nonzero value back as true.
    val _tmp: Int = if (entity.isSentByMe) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.status)
    statement.bindText(7, entity.type)
    // Each nullable field is bound as SQL NULL when absent, because bindText and bindLong take
    // non-null values. The same branch repeats for every optional column through index 24.
    val _tmpReplyToId: String? = entity.replyToId
    if (_tmpReplyToId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpReplyToId)
    }
    val _tmpDisappearAfterMs: Long? = entity.disappearAfterMs
    if (_tmpDisappearAfterMs == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpDisappearAfterMs)
    }
    val _tmpExpiresAtTimestamp: Long? = entity.expiresAtTimestamp
    if (_tmpExpiresAtTimestamp == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpExpiresAtTimestamp)
    }
    val _tmp_1: Int = if (entity.isStarred) 1 else 0
    statement.bindLong(11, _tmp_1.toLong())
    val _tmpForwardedFrom: String? = entity.forwardedFrom
    if (_tmpForwardedFrom == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpForwardedFrom)
    }
    val _tmpTranslatedContent: String? = entity.translatedContent
    if (_tmpTranslatedContent == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpTranslatedContent)
    }
    val _tmpGeneratedVoiceUri: String? = entity.generatedVoiceUri
    if (_tmpGeneratedVoiceUri == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpGeneratedVoiceUri)
    }
    val _tmpScheduledAt: Long? = entity.scheduledAt
    if (_tmpScheduledAt == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpScheduledAt)
    }
    val _tmpDeletedAt: Long? = entity.deletedAt
    if (_tmpDeletedAt == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpDeletedAt)
    }
    val _tmpEditedAt: Long? = entity.editedAt
    if (_tmpEditedAt == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpEditedAt)
    }
    val _tmpMyReaction: String? = entity.myReaction
    if (_tmpMyReaction == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpMyReaction)
    }
    val _tmpPeerReaction: String? = entity.peerReaction
    if (_tmpPeerReaction == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpPeerReaction)
    }
    // myReactionAt and peerReactionAt are non-null Longs, so they are bound directly with no NULL
    // branch.
    statement.bindLong(20, entity.myReactionAt)
    statement.bindLong(21, entity.peerReactionAt)
    val _tmp_2: Int = if (entity.groupReceiptSnapshot) 1 else 0
    statement.bindLong(22, _tmp_2.toLong())
    // The Int version is widened to Long for binding, and the readers narrow it back with toInt().
    statement.bindLong(23, entity.groupReceiptVersion.toLong())
    val _tmpReportProof: String? = entity.reportProof
    if (_tmpReportProof == null) {
      statement.bindNull(24)
    } else {
      statement.bindText(24, _tmpReportProof)
    }
  }
}
