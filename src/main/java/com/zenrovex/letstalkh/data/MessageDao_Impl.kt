package com.zenrovex.letstalkh.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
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
    receipt: MessageEntity,
  ): Int = performInTransactionSuspending(__db) {
    super@MessageDao_Impl.reactAndQueueControl(id, emoji, changedAt, receipt)
  }

  public override suspend fun removeAndQueue(id: String, receipt: MessageEntity): Unit =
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
    receipt: MessageEntity,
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
                AND type NOT IN ('EPHEMERAL_REMOVED', 'EPHEMERAL_CONTROL', 'STATUS_UPDATE')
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

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
