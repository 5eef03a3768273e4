package com.zenrovex.letstalkh.`data`

import androidx.paging.PagingSource
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

// Room implementation of MessageDao: message status updates, soft deletes, restores,
// permanent deletion, scheduled message handling, and starring. Each operation runs its
// SQL through a suspending database call.
/**
 * This class reads and observes rows of the messages table. Every query prepares its own
 * statement, maps the rows into MessageEntity values and closes the statement before returning.
 *
 * Room DAO over the messages table. Every read runs through performSuspending as read-only and
 * outside a transaction. Each prepared statement is closed in a finally block, so it is released
 * even when binding or row mapping throws.
 *
 * Implementation of MessageDao over the messages table. Each method prepares its own statement and
 * closes it when done.
 *
 * Room DAO for the messages table. Every read selects all columns and maps each row to
 * MessageEntity by looking up column names, not fixed positions.
 *
 * Each query prepares its statement on the connection it is given and closes it before returning.
 * No statement is kept between calls.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "CAST_NEVER_SUCCEEDS", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "UNNECESSARY_NOT_NULL_ASSERTION", "LocalVariableName", "RemoveExplicitTypeArguments", "NoUnusedImports", "unused"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Every query and observer in this class runs through this database.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `messages` (`messageId`,`peerId`,`content`,`timestamp`,`isSentByMe`,`status`,`type`,`replyToId`,`disappearAfterMs`,`expiresAtTimestamp`,`isStarred`,`forwardedFrom`,`translatedContent`,`generatedVoiceUri`,`scheduledAt`,`deletedAt`,`editedAt`,`myReaction`,`peerReaction`,`myReactionAt`,`peerReactionAt`,`groupReceiptSnapshot`,`groupReceiptVersion`,`reportProof`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.peerId)
        statement.bindText(3, entity.content)
        statement.bindLong(4, entity.timestamp)
        val _tmp: Int = if (entity.isSentByMe) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.type)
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
        statement.bindLong(20, entity.myReactionAt)
        statement.bindLong(21, entity.peerReactionAt)
        val _tmp_2: Int = if (entity.groupReceiptSnapshot) 1 else 0
        statement.bindLong(22, _tmp_2.toLong())
        statement.bindLong(23, entity.groupReceiptVersion.toLong())
        val _tmpReportProof: String? = entity.reportProof
        if (_tmpReportProof == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpReportProof)
        }
      }
    }
  }

  public override suspend fun insertMessage(message: MessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  }

  public override suspend fun applyGroupReaction(
    id: String,
    groupId: String,
    member: String,
    emoji: String,
    changedAt: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MessageDao_Impl.applyGroupReaction(id, groupId, member, emoji, changedAt)
  }

  public override suspend fun insertBroadcastBatch(parent: MessageEntity, children: List<MessageEntity>): Unit =
      performInTransactionSuspending(__db) {
    super@MessageDao_Impl.insertBroadcastBatch(parent, children)
  }

  public override suspend fun reactAndQueueControl(
    id: String,
    emoji: String,
    changedAt: Long,
    receipt: MessageEntity?,
  ): Int = performInTransactionSuspending(__db) {
    super@MessageDao_Impl.reactAndQueueControl(id, emoji, changedAt, receipt)
  }

  public override suspend fun removeAndQueue(id: String, receipt: MessageEntity?): Unit =
      performInTransactionSuspending(__db) {
    super@MessageDao_Impl.removeAndQueue(id, receipt)
  }

  public override suspend fun claimGhostAndQueueReceipt(id: String, receipt: MessageEntity): Boolean =
      performInTransactionSuspending(__db) {
    super@MessageDao_Impl.claimGhostAndQueueReceipt(id, receipt)
  }

  public override suspend fun editAndQueueControl(
    messageId: String,
    content: String,
    editedAt: Long,
    receipt: MessageEntity?,
    type: String,
  ): Int = performInTransactionSuspending(__db) {
    super@MessageDao_Impl.editAndQueueControl(messageId, content, editedAt, receipt, type)
  }

  public override fun observeHomeThreadPreviews(): Flow<List<HomeThreadPreview>> {
    val _sql: String = """
        WITH ranked AS (
            SELECT messageId,
                ROW_NUMBER() OVER (PARTITION BY peerId ORDER BY timestamp DESC, rowid DESC) AS position,
                SUM(CASE WHEN isSentByMe = 0 AND status != 'READ' THEN 1 ELSE 0 END)
                    OVER (PARTITION BY peerId) AS unreadCount
            FROM messages
            WHERE peerId != 'letsnote' AND deletedAt IS NULL AND scheduledAt IS NULL
                AND type NOT IN ('EPHEMERAL_REMOVED', 'EPHEMERAL_CONTROL', 'STATUS_UPDATE', 'IDENTITY_SHARE')
                AND instr(content, 'STATUS_UPDATE::') != 1 AND instr(content, 'STATUS_DELETE::') != 1
                AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000)
        )
        SELECT messages.*, ranked.unreadCount FROM ranked JOIN messages USING (messageId)
        WHERE ranked.position = 1
        ORDER BY messages.timestamp DESC, messages.rowid DESC
    """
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
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _result: MutableList<HomeThreadPreview> = mutableListOf()
        while (_stmt.step()) {
          val _item: HomeThreadPreview
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpMessage: MessageEntity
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
          _tmpMessage =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _item = HomeThreadPreview(_tmpMessage,_tmpUnreadCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLetsNoteTimestamp(): Flow<Long?> {
    val _sql: String = """
        SELECT MAX(timestamp) FROM messages WHERE peerId = 'letsnote' AND deletedAt IS NULL
            AND scheduledAt IS NULL AND type NOT IN ('EPHEMERAL_REMOVED','EPHEMERAL_CONTROL','FADE_NOTICE','STATUS_UPDATE')
            AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000)
    """
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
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

  public override suspend fun offlineMediaBatch(limit: Int, offset: Int): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE type = 'MEDIA' AND content LIKE 'letstalkh-media-v1:%' AND deletedAt IS NULL AND scheduledAt IS NULL AND disappearAfterMs IS NULL AND expiresAtTimestamp IS NULL ORDER BY messageId LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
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

  public override suspend fun hasRetainedMediaReference(hash: String, excluding: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM messages WHERE messageId != ? AND type = 'MEDIA' AND disappearAfterMs IS NULL AND expiresAtTimestamp IS NULL AND instr(lower(content), lower(?)) > 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, excluding)
        _argIndex = 2
        _stmt.bindText(_argIndex, hash)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun mediaCleanupCandidates(cutoff: Long?): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE deletedAt IS NOT NULL AND (? IS NULL OR deletedAt < ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (cutoff == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, cutoff)
        }
        _argIndex = 2
        if (cutoff == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, cutoff)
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

  override suspend fun threadCleanupCandidates(id1: String, id2: String):
      List<MessageEntity> {
    // Matches rows whose peerId equals either argument. Passing the same value twice is equivalent
    // to one equality check.
    val _sql: String = "SELECT * FROM messages WHERE peerId = ? OR peerId = ?"
    // Runs as a read-only call outside a transaction, on a connection lent only for this block.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions 1 and 2 follow the order of the two placeholders in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id1)
        _argIndex = 2
        _stmt.bindText(_argIndex, id2)
        // Each column index is looked up by name once per query, so the column order of SELECT *
        // does not matter. A missing column throws before any row is read.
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
        // Each step advances one row. No matching rows yields an empty list.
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
          // toInt keeps only the low 32 bits, so values beyond the Int range wrap.
          _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
          val _tmpReportProof: String?
          if (_stmt.isNull(_columnIndexOfReportProof)) {
            _tmpReportProof = null
          } else {
            _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
          }
          // Arguments are passed by position in MessageEntity's parameter order. Same-typed
          // neighbours swapped here would still compile.
          _item =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item)
        }
        // The last expression is the block's value and becomes the suspend call's result.
        _result
      } finally {
        // The statement is closed even when a bind or read throws, before the connection goes
        // back.
        _stmt.close()
      }
    }
  }

  override fun observeMessages(ids: List<String>): Flow<List<MessageEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM messages WHERE messageId IN (")
    val _inputSize: Int = ids.size
    // One placeholder per id, comma-separated, so three ids give "IN (?,?,?)". An empty list gives
    // "IN ()", which SQLite accepts and which matches no row, so the flow then emits empty lists.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The flow re-runs this query and emits a fresh list each time the messages table is
    // invalidated by a write, so a change to any row in that table triggers a re-read, not only
    // changes to the requested ids.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind positions start at 1 and follow list order, matching the placeholders just written.
        // A duplicate id simply binds twice and still matches its row once.
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Each column index is looked up by name once per query, so the column order of SELECT *
        // does not matter. A missing column throws before any row is read.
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
          // toInt keeps only the low 32 bits, so values beyond the Int range wrap.
          _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
          val _tmpReportProof: String?
          if (_stmt.isNull(_columnIndexOfReportProof)) {
            _tmpReportProof = null
          } else {
            _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
          }
          // Arguments are passed by position in MessageEntity's parameter order. Same-typed
          // neighbours swapped here would still compile.
          _item_1 =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item_1)
        }
        // The last expression is the block's value and becomes the list emitted for this run.
        _result
      } finally {
        // The statement is prepared and closed on every emission, because the block runs again for
        // each invalidation.
        _stmt.close()
      }
    }
  }

  override suspend fun untranscribedRecent(aliases: List<String>): List<MessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM messages WHERE peerId IN (")
    // The placeholder count is taken from the list size, so the list passed on to the query step
    // must be this same list for the bind count to line up.
    val _inputSize: Int = aliases.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND ")
    // Only incoming MEDIA or AUDIO rows qualify, and only if they are not deleted, not scheduled,
    // have no disappear timer and have no translatedContent yet. Newest first, capped at 12 rows,
    // so older qualifying rows are skipped until newer ones gain translatedContent or otherwise
    // drop out.
    _stringBuilder.append("type IN ('MEDIA','AUDIO') AND isSentByMe = 0 AND deletedAt IS NULL AND scheduledAt IS NULL AND disappearAfterMs IS NULL AND translatedContent IS NULL ORDER BY timestamp DESC LIMIT 12")
    val _sql: String = _stringBuilder.toString()
    // Runs as a read-only call outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      untranscribedRecentLambda8(_sql, aliases, _connection)
    }
  }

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
      observeThreadQuery(_sql, aliases, _connection)
    }
  }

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
      queryUntranslatedRecent(_sql, id1, id2, _connection)
    }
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

  override suspend fun getUnreadIncomingMessageIds(id1: String, id2: String):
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
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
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

  override suspend fun getUnreadIncomingMessages(id1: String, id2: String):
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
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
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

  override suspend fun getIncomingMessageIds(id1: String, id2: String):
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
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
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

  public override suspend fun storeGroupReactions(id: String, encoded: String) {
    val _stmtSql: String = "UPDATE messages SET peerReaction = ? WHERE messageId = ?"
    // The arguments mean a write, not read-only, run inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, encoded)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        // The statement is closed even when bind or step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun removePendingIdentityShare(peerId: String, prefix: String) {
    val _stmtSql: String =
        "DELETE FROM messages WHERE peerId = ? AND type = 'EPHEMERAL_CONTROL' AND scheduledAt IS NOT NULL AND instr(content, ?) = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun retryBroadcastText(ids: List<String>, now: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET status = 'SCHEDULED', scheduledAt = ? WHERE messageId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Only this user's FAILED TEXT or LOCATION rows are requeued. Any other id in the list is
    // ignored.
    _stringBuilder.append(") AND isSentByMe = 1 AND type IN ('TEXT','LOCATION') AND status = 'FAILED'")
    val _stmtSql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        // now goes at 1 and the ids from 2 onward, matching the placeholder order in the text.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun storeTranscript(
    id: String,
    original: String,
    transcript: String,
  ): Int {
    // A compare-and-set: the transcript is written only while content still equals
    // expectedOriginal and no translatedContent exists yet, so only the first transcript wins.
    // Returns 0 otherwise, or for disappearing, expiring, scheduled or deleted rows.
    val _stmtSql: String =
        "UPDATE messages SET translatedContent = ? WHERE messageId = ? AND content = ? AND type IN ('MEDIA','AUDIO') AND deletedAt IS NULL AND disappearAfterMs IS NULL AND expiresAtTimestamp IS NULL AND scheduledAt IS NULL AND translatedContent IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, transcript)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, original)
        _stmt.step()
        // This reads the change count of the statement just stepped, before the connection runs
        // anything else.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearVisibleThread(
    aliases: List<String>,
    now: Long,
    since: Long,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    // This soft-deletes by stamping deletedAt. Scheduled and EPHEMERAL_CONTROL rows stay, as do
    // rows older than since.
    _stringBuilder.append("UPDATE messages SET deletedAt = ? WHERE peerId IN (")
    val _inputSize: Int = aliases.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The text and the binds below must keep the same order: now, then the aliases, then since.
    _stringBuilder.append(") AND deletedAt IS NULL AND scheduledAt IS NULL AND type != 'EPHEMERAL_CONTROL' AND timestamp >= ")
    _stringBuilder.append("?")
    val _stmtSql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        for (_item: String in aliases) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The index is recomputed after the loop. With 3 aliases, now goes to 1, the aliases to 2
        // to 4, and since to 5.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, since)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun applyReaction(
    id: String,
    emoji: String,
    changedAt: Long,
    local: Boolean,
    now: Long,
  ): Int {
    // Every ? is positional, so local and timestamp are each bound once per occurrence, at 1, 3,
    // 5, 7 and 11 and at 6, 8, 12 and 14. When local is true, only myReaction and myReactionAt
    // change, and only if the stored myReactionAt is older. Example: stored 90, timestamp 100
    // updates the row; timestamp 80 leaves it and returns 0. When local is false, the same applies
    // to the peer columns.
    val _stmtSql: String =
        "UPDATE messages SET myReaction = CASE WHEN ? THEN ? ELSE myReaction END, peerReaction = CASE WHEN ? THEN peerReaction ELSE ? END, myReactionAt = CASE WHEN ? THEN ? ELSE myReactionAt END, peerReactionAt = CASE WHEN ? THEN peerReactionAt ELSE ? END WHERE messageId = ? AND type IN ('TEXT','MEDIA','AUDIO') AND scheduledAt IS NULL AND deletedAt IS NULL AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > ?) AND ((? AND myReactionAt < ?) OR (NOT ? AND peerReactionAt < ?))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        // SQLite has no boolean type, so flags are bound as 1 or 0.
        val _tmp: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // A null emoji stores NULL, which clears the reaction on whichever side is written.
        if (emoji == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, emoji)
        }
        _argIndex = 3
        val _tmp_1: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 4
        if (emoji == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, emoji)
        }
        _argIndex = 5
        val _tmp_2: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_2.toLong())
        _argIndex = 6
        _stmt.bindLong(_argIndex, changedAt)
        _argIndex = 7
        val _tmp_3: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_3.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, changedAt)
        _argIndex = 9
        _stmt.bindText(_argIndex, id)
        _argIndex = 10
        _stmt.bindLong(_argIndex, now)
        _argIndex = 11
        val _tmp_4: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_4.toLong())
        _argIndex = 12
        _stmt.bindLong(_argIndex, changedAt)
        _argIndex = 13
        val _tmp_5: Int = if (local) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_5.toLong())
        _argIndex = 14
        _stmt.bindLong(_argIndex, changedAt)
        _stmt.step()
        // Returns 0 when the message is missing, stale, expired, deleted, scheduled or of another
        // type.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updatePendingMediaContent(id: String, content: String): Int {
    // Returns 0 for deleted rows and for types other than MEDIA or GHOST_MEDIA.
    val _stmtSql: String =
        "UPDATE messages SET content = ? WHERE messageId = ? AND deletedAt IS NULL AND type IN ('MEDIA', 'GHOST_MEDIA')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun storeTranslation(
    id: String,
    original: String,
    translated: String,
  ) {
    // Guarded on content like storeTranscript, but it may overwrite an existing translation, and
    // it reports no row count.
    val _stmtSql: String =
        "UPDATE messages SET translatedContent = ? WHERE messageId = ? AND content = ? AND type = 'TEXT' AND deletedAt IS NULL AND disappearAfterMs IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        if (translated == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, translated)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, original)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAutoTranslations(
    id1: String,
    id2: String,
  ) {
    // This matches either identifier for the chat, and only received TEXT rows that do not
    // disappear.
    val _stmtSql: String =
        "UPDATE messages SET translatedContent = NULL WHERE (peerId = ? OR peerId = ?) AND type = 'TEXT' AND isSentByMe = 0 AND disappearAfterMs IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id1)
        _argIndex = 2
        _stmt.bindText(_argIndex, id2)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun eraseEphemeral(id: String) {
    // This matches on messageId alone, and also clears reply, forward, schedule and reportProof,
    // which claimGhost leaves in place.
    val _stmtSql: String =
        "UPDATE messages SET content = '', type = 'EPHEMERAL_REMOVED', status = 'READ', myReaction = NULL, peerReaction = NULL, isStarred = 0, translatedContent = NULL, generatedVoiceUri = NULL, replyToId = NULL, forwardedFrom = NULL, scheduledAt = NULL, reportProof = NULL WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun claimGhost(id: String): Int {
    // The type guard makes the claim single-use. After the first call the row is
    // EPHEMERAL_REMOVED, so later calls return 0.
    val _stmtSql: String =
        "UPDATE messages SET content = '', type = 'EPHEMERAL_REMOVED', status = 'READ', myReaction = NULL, peerReaction = NULL, isStarred = 0, translatedContent = NULL, generatedVoiceUri = NULL WHERE messageId = ? AND type IN ('GHOST_TEXT', 'GHOST_MEDIA')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rescheduleMessage(id: String, sendAt: Long): Int {
    // timestamp moves along with scheduledAt. Rows in PREPARING or PREPARATION_INTERRUPTED, or no
    // longer scheduled, are untouched and return 0.
    val _stmtSql: String =
        "UPDATE messages SET scheduledAt = ?, timestamp = ?, status = 'SCHEDULED' WHERE messageId = ? AND scheduledAt IS NOT NULL AND status NOT IN ('PREPARING', 'PREPARATION_INTERRUPTED')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sendAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sendAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prepareScheduledMedia(id: String, content: String): Int {
    // This turns a scheduled row into MEDIA. Rows with scheduledAt NULL return 0.
    val _stmtSql: String =
        "UPDATE messages SET content = ?, type = 'MEDIA', status = 'SCHEDULED' WHERE messageId = ? AND scheduledAt IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMessageStatus(messageId: String, newStatus: String) {
    val _stmtSql: String = "UPDATE messages SET status = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newStatus)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateMessageContent(messageId: String, content: String) {
    val _stmtSql: String = "UPDATE messages SET content = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun applyMessageEdit(
    messageId: String,
    content: String,
    editedAt: Long,
    outgoing: Boolean,
    now: Long,
    type: String,
    reportProof: String?,
  ): Int {
    // editedAt is bound twice (2 and 7), so only a strictly newer edit replaces the content.
    // Translation and generated voice are cleared because they derive from the old content.
    val _stmtSql: String =
        "UPDATE messages SET content = ?, editedAt = ?, translatedContent = NULL, generatedVoiceUri = NULL, reportProof = ? WHERE messageId = ? AND isSentByMe = ? AND type = ? AND deletedAt IS NULL AND (editedAt IS NULL OR editedAt < ?) AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindLong(_argIndex, editedAt)
        _argIndex = 3
        if (reportProof == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reportProof)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, messageId)
        _argIndex = 5
        // The sender side must match, so an edit cannot change a row sent by the other party.
        val _tmp: Int = if (outgoing) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 6
        _stmt.bindText(_argIndex, type)
        _argIndex = 7
        _stmt.bindLong(_argIndex, editedAt)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
        // Returns 0 for a missing, deleted, expired, older-edited, wrong-type or wrong-sender row.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTranslatedContent(messageId: String,
      translatedContent: String?) {
    val _stmtSql: String = "UPDATE messages SET translatedContent = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        if (translatedContent == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, translatedContent)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateGeneratedVoiceUri(messageId: String,
      generatedVoiceUri: String?) {
    val _stmtSql: String = "UPDATE messages SET generatedVoiceUri = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        if (generatedVoiceUri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, generatedVoiceUri)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * performSuspending with (false, true) runs each call as a write inside a transaction. Parameter
   * 1 is newStatus and ids bind from 2 on, so three ids fill placeholders 2 to 4. Rows already
   * READ or FAILED keep their status.
   */
  override suspend fun updateMessageStatuses(messageIds: List<String>, newStatus: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("\n")
      append("        UPDATE messages SET status = ?")
      append("\n")
      append("        WHERE messageId IN (")
      appendPlaceholders(this, messageIds.size)
      append(")")
      append("\n")
      append("          AND status != 'READ'")
      append("\n")
      append("          AND status != 'FAILED'")
      append("\n")
      append("        ")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newStatus)
      _argIndex = 2
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // A single step() executes the UPDATE. There is no result row to read.
      _stmt.step()
    } finally {
      // The statement is closed even when binding or step() throws.
      _stmt.close()
    }
  }

  /**
   * Matches either peer id, but only incoming rows, so messages sent by this side keep their own
   * status.
   */
  override suspend fun markIncomingMessagesRead(id1: String, id2: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages SET status = 'READ'
        |        WHERE (peerId = ? OR peerId = ?)
        |          AND isSentByMe = 0
        |          AND status != 'READ'
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * EPHEMERAL_CONTROL rows are kept even when their content starts with a status prefix.
   */
  override suspend fun purgeStatusMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM messages WHERE type != 'EPHEMERAL_CONTROL' AND (type = 'STATUS_UPDATE' OR content LIKE 'STATUS_UPDATE::%' OR content LIKE 'STATUS_DELETE::%')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all rows, trashed, scheduled and status rows alike.
   */
  override suspend fun nukeAllMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun deleteThread(peerId: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM messages WHERE peerId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, peerId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun deleteThreadForIds(id1: String, id2: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE peerId = ? OR peerId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * "deletedAt IS NULL" leaves rows already in the trash alone, so a second delete keeps the first
   * deletion time that purgeTrashOlderThan measures from. deletedAt binds first and ids follow
   * from index 2.
   */
  override suspend fun softDeleteMessages(messageIds: List<String>, deletedAt: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("UPDATE messages SET deletedAt = ? WHERE messageId IN (")
      appendPlaceholders(this, messageIds.size)
      append(") AND deletedAt IS NULL")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, deletedAt)
      _argIndex = 2
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * As with softDeleteMessages, the thread's already-trashed rows keep their original deletedAt.
   */
  override suspend fun softDeleteThreadForIds(
    id1: String,
    id2: String,
    deletedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET deletedAt = ? WHERE (peerId = ? OR peerId = ?) AND deletedAt IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, deletedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, id1)
      _argIndex = 3
      _stmt.bindText(_argIndex, id2)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun restoreMessages(messageIds: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("UPDATE messages SET deletedAt = NULL WHERE messageId IN (")
      appendPlaceholders(this, messageIds.size)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears deletedAt on every row of both peer ids, whether trashed or not.
   */
  override suspend fun restoreThreadForIds(id1: String, id2: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET deletedAt = NULL WHERE (peerId = ? OR peerId = ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id1)
      _argIndex = 2
      _stmt.bindText(_argIndex, id2)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun deleteMessagesForever(messageIds: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("DELETE FROM messages WHERE messageId IN (")
      appendPlaceholders(this, messageIds.size)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every trashed row regardless of age, unlike purgeTrashOlderThan.
   */
  override suspend fun emptyTrash(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messages WHERE deletedAt IS NOT NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The comparison is strict, so a row deleted exactly at cutoffTimestamp survives. Rows not in
   * the trash are never touched.
   */
  override suspend fun purgeTrashOlderThan(cutoffTimestamp: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM messages WHERE deletedAt IS NOT NULL AND deletedAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cutoffTimestamp)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only scheduled rows still in PREPARING change. Any other state or an unscheduled row is left
   * as is.
   */
  override suspend fun recoverInterruptedPreparation(id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET status = 'PREPARATION_INTERRUPTED' WHERE messageId = ? AND scheduledAt IS NOT NULL AND status = 'PREPARING'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only rows still scheduled are deleted, so a message already dispatched cannot be removed
   * through this call.
   */
  override suspend fun cancelScheduledMessage(messageId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM messages WHERE messageId = ? AND scheduledAt IS NOT NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Dispatch clears scheduledAt, turns a SCHEDULED type into TEXT, and resets status to SENDING
   * unless a receipt (READ, PARTIAL_READ, DELIVERED) already arrived. The timestamp becomes the
   * actual send time. Once scheduledAt is NULL, cancelScheduledMessage and
   * recoverInterruptedPreparation no longer match the row.
   */
  override suspend fun markScheduledDispatched(messageId: String, sentAt: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE messages SET scheduledAt = NULL, type = CASE WHEN type = 'SCHEDULED' THEN 'TEXT' ELSE type END, status = CASE WHEN status IN ('READ','PARTIAL_READ','DELIVERED') THEN status ELSE 'SENDING' END, timestamp = ? WHERE messageId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sentAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * SQL NOT leaves a NULL isStarred as NULL. Only 0 and 1 flip.
   */
  override suspend fun toggleStarred(messageId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET isStarred = NOT isStarred WHERE messageId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun setStarred(messageId: String, starred: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messages SET isStarred = ? WHERE messageId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // The Boolean is stored as 1 or 0 to match what toggleStarred flips.
    val _tmp: Long = if (starred) 1L else 0L
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun deleteMessages(messageIds: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = buildString {
      append("DELETE FROM messages WHERE messageId IN (")
      appendPlaceholders(this, messageIds.size)
      append(")")
    }
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in messageIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every "?" in the CASE gets the same newStatus, and messageId is the seventh and last
   * parameter. Branch order sets precedence: FAILED always wins and is never left once set, READ
   * then beats anything else, and the lower states only move forward. For example, with status
   * DELIVERED and newStatus SENT, no branch matches and ELSE keeps DELIVERED.
   */
  override suspend fun updateMessageStatusIfHigher(messageId: String, newStatus: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE messages 
        |        SET status = CASE 
        |            WHEN ? = 'FAILED' THEN 'FAILED'
        |            WHEN status = 'FAILED' THEN 'FAILED'
        |            WHEN ? = 'READ' THEN 'READ'
        |            WHEN ? = 'PARTIAL_READ' AND status != 'READ' THEN 'PARTIAL_READ'
        |            WHEN ? = 'DELIVERED' AND status IN ('SENDING', 'SENT', 'QUEUED') THEN 'DELIVERED'
        |            WHEN ? = 'QUEUED' AND status IN ('SENDING', 'SENT') THEN 'QUEUED'
        |            WHEN ? = 'SENT' AND status = 'SENDING' THEN 'SENT'
        |            ELSE status
        |        END
        |        WHERE messageId = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newStatus)
      _argIndex = 2
      _stmt.bindText(_argIndex, newStatus)
      _argIndex = 3
      _stmt.bindText(_argIndex, newStatus)
      _argIndex = 4
      _stmt.bindText(_argIndex, newStatus)
      _argIndex = 5
      _stmt.bindText(_argIndex, newStatus)
      _argIndex = 6
      _stmt.bindText(_argIndex, newStatus)
      _argIndex = 7
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getMessageById(messageId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE messageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      observeMessageLambda10(_sql, messageId, _connection)
    }
  }

  public override suspend fun getMessageStatus(messageId: String): String? {
    val _sql: String = "SELECT status FROM messages WHERE messageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllStarredMessagesFlow(): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM messages WHERE isStarred = 1 AND type NOT IN ('GHOST_TEXT', 'GHOST_MEDIA') AND disappearAfterMs IS NULL AND deletedAt IS NULL AND scheduledAt IS NULL AND type != 'EPHEMERAL_REMOVED' AND (expiresAtTimestamp IS NULL OR expiresAtTimestamp > CAST(strftime('%s','now') AS INTEGER) * 1000) ORDER BY timestamp DESC"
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

  public override suspend fun markGroupReceiptSnapshot(messageId: String) {
    val _stmtSql: String = "UPDATE messages SET groupReceiptSnapshot = 1 WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deferReceiptRetry(messageId: String, retryAt: Long) {
    val _stmtSql: String = "UPDATE messages SET scheduledAt = ? WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, retryAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Helpers here take an already open connection instead of the database, so they run inside
   * whatever connection block the caller holds.
   */
  public companion object {
    // The same cutoff fills both placeholders of the media cleanup query.
    private fun mediaCleanupCandidatesQuery(
      _connection: SQLiteConnection,
      _sql: String,
      cutoff: Long?,
    ): List<MessageEntity> {
      // The statement is owned by this call and is closed in the finally block on every path.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        if (cutoff == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, cutoff)
        }
        val _argIndex_1: Int = 2
        if (cutoff == null) {
          _stmt.bindNull(_argIndex_1)
        } else {
          _stmt.bindLong(_argIndex_1, cutoff)
        }
        // Each column index is looked up by name once per query, so the column order produced by
        // SELECT * does not matter. A missing column throws here, before any row is read.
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
        // Each step advances one row. With no rows the loop never runs and an empty list is
        // returned.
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
          // Booleans are stored as integers, and any non-zero value reads as true, so 2 gives true
          // just as 1 does.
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
          // Read as a non-null Long with no null check. An SQL NULL here reads as 0 under SQLite's
          // integer conversion.
          _tmpMyReactionAt = _stmt.getLong(_columnIndexOfMyReactionAt)
          val _tmpPeerReactionAt: Long
          _tmpPeerReactionAt = _stmt.getLong(_columnIndexOfPeerReactionAt)
          val _tmpGroupReceiptSnapshot: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfGroupReceiptSnapshot).toInt()
          _tmpGroupReceiptSnapshot = _tmp_2 != 0
          val _tmpGroupReceiptVersion: Int
          // toInt keeps only the low 32 bits, so a stored 4294967297 (2^32 + 1) reads as 1.
          _tmpGroupReceiptVersion = _stmt.getLong(_columnIndexOfGroupReceiptVersion).toInt()
          val _tmpReportProof: String?
          if (_stmt.isNull(_columnIndexOfReportProof)) {
            _tmpReportProof = null
          } else {
            _tmpReportProof = _stmt.getText(_columnIndexOfReportProof)
          }
          // Arguments are passed by position and must follow MessageEntity's parameter order.
          // Swapping two fields of the same type, such as the two reaction timestamps, would still
          // compile and would silently mix the values.
          _item =
              MessageEntity(_tmpMessageId,_tmpPeerId,_tmpContent,_tmpTimestamp,_tmpIsSentByMe,_tmpStatus,_tmpType,_tmpReplyToId,_tmpDisappearAfterMs,_tmpExpiresAtTimestamp,_tmpIsStarred,_tmpForwardedFrom,_tmpTranslatedContent,_tmpGeneratedVoiceUri,_tmpScheduledAt,_tmpDeletedAt,_tmpEditedAt,_tmpMyReaction,_tmpPeerReaction,_tmpMyReactionAt,_tmpPeerReactionAt,_tmpGroupReceiptSnapshot,_tmpGroupReceiptVersion,_tmpReportProof)
          _result.add(_item)
        }
        return _result
      } finally {
        // The statement is closed even when binding, a column lookup or a row read throws.
        _stmt.close()
      }
    }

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

    /**
     * No type converters are needed, since all bound values are text or long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
