/*
 * Keeps one row per reader of a group message in group_message_read_receipts and answers how many,
 * and which, readers have read a message. Every method runs its SQL on a connection from Room's
 * performSuspending. The queries pass the read-only flag, while the insert and both deletes run in
 * a write transaction. The insert goes through an adapter built once in init and reused on every
 * call. The queries and deletes prepare their statement on each call and close it when done.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ConvertSecondaryConstructorToPrimary", "ConvertToStringTemplate", "RemoveRedundantSpreadOperator", "SpellCheckingInspection", "ReplaceGetOrSet", "ReplaceArrayOfWithLiteral")
public class GroupMessageReadReceiptDao_Impl(
  __db: RoomDatabase,
) : GroupMessageReadReceiptDao {
  private val __db: RoomDatabase

  /**
   * Holds the insert SQL and the mapping from the entity's fields to its four placeholders. It is
   * created once in init, so every insertReceipt call shares it.
   */
  private val __insertAdapterOfGroupMessageReadReceiptEntity:
      EntityInsertAdapter<GroupMessageReadReceiptEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfGroupMessageReadReceiptEntity = object :
        EntityInsertAdapter<GroupMessageReadReceiptEntity>() {
      // On a key conflict the existing row is kept and this one skipped, so a repeated receipt
      // keeps the original readAt instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `group_message_read_receipts` (`messageId`,`groupId`,`readerId`,`readAt`) VALUES (?,?,?,?)"

      // Positions 1 to 4 must follow the column list in createQuery. readAt is a non-null Long, so
      // it never needs a null binding.
      protected override fun bind(statement: SQLiteStatement,
          entity: GroupMessageReadReceiptEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.readerId)
        statement.bindLong(4, entity.readAt)
      }
    }
  }

  /**
   * Returns Unit, so a caller cannot tell a new receipt from one that was skipped as a duplicate.
   */
  public override suspend fun insertReceipt(receipt: GroupMessageReadReceiptEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMessageReadReceiptEntity.insert(_connection, receipt)
  }

  /**
   * Counts distinct readers, so rows (m1, A), (m1, A), (m1, B) give 2, and a message with no
   * receipts gives 0. The 64-bit count is narrowed to Int with toInt.
   */
  public override suspend fun getReadCount(messageId: String): Int {
    val _sql: String =
        "SELECT COUNT(DISTINCT readerId) FROM group_message_read_receipts WHERE messageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT makes a reader with several rows appear once. There is no ORDER BY, so the
   * order is whatever SQLite returns. The list matches getReadCount.
   */
  public override suspend fun getReaderIds(messageId: String): List<String> {
    val _sql: String =
        "SELECT DISTINCT readerId FROM group_message_read_receipts WHERE messageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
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
  }

  /**
   * Clears every receipt whose groupId matches, across all of that group's messages. Nothing
   * reports how many rows were removed.
   */
  public override suspend fun deleteReceiptsForGroup(groupId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM group_message_read_receipts WHERE groupId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Works like deleteReceiptsForGroup but is keyed by messageId, so only that message's readers
   * are cleared.
   */
  public override suspend fun deleteReceiptsForMessage(messageId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM group_message_read_receipts WHERE messageId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageId)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
