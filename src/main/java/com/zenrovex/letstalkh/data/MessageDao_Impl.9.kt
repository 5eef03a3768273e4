package com.zenrovex.letstalkh.data

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

// Room implementation of MessageDao: message status updates, soft deletes, restores,
// permanent deletion, scheduled message handling, and starring. Each operation runs its
// SQL through a suspending database call.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl public constructor(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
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
      appendPlaceholders(messageIds.size)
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
      appendPlaceholders(messageIds.size)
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
      appendPlaceholders(messageIds.size)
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
      appendPlaceholders(messageIds.size)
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
      appendPlaceholders(messageIds.size)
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

  public companion object {
    /**
     * No type converters are needed, since all bound values are text or long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
