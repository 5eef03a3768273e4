/*
 * Reads and writes per-member delivery and read timestamps for group messages in
 * group_message_receipts through Room. Rows enter through a batch INSERT OR IGNORE, so an existing
 * row is never overwritten there. Later status changes go through merge, which updates deliveredAt
 * and readAt in place. get returns a one-time snapshot, and observe returns a Flow that re-runs
 * the same query when the table changes. Both map rows the same way, with the two timestamps
 * nullable.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ConvertSecondaryConstructorToPrimary", "ConvertToStringTemplate", "RemoveRedundantSpreadOperator", "SpellCheckingInspection", "ReplaceGetOrSet", "ReplaceArrayOfWithLiteral")
public class GroupMessageReceiptDao_Impl(
  __db: RoomDatabase,
) : GroupMessageReceiptDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by every insert call. It maps eight entity fields to the eight
   * placeholders in column order.
   */
  private val __insertAdapterOfGroupMessageReceiptEntity:
      EntityInsertAdapter<GroupMessageReceiptEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfGroupMessageReceiptEntity = object :
        EntityInsertAdapter<GroupMessageReceiptEntity>() {
      // A row whose key already exists is skipped, and the rest of the batch still goes in. The
      // old row's timestamps are left untouched.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `group_message_receipts` (`messageId`,`groupId`,`memberId`,`memberPin`,`displayName`,`profilePicUrl`,`deliveredAt`,`readAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: GroupMessageReceiptEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.memberId)
        statement.bindText(4, entity.memberPin)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.profilePicUrl)
        // A missing timestamp is stored as SQL NULL. merge reads NULL as not yet set and fills it
        // with any incoming value.
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDeliveredAt)
        }
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReadAt)
        }
      }
    }
  }

  /**
   * All rows pass through the adapter inside the single write transaction that performSuspending
   * opens.
   */
  public override suspend fun insert(rows: List<GroupMessageReceiptEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfGroupMessageReceiptEntity.insert(_connection, rows)
  }

  /**
   * Column positions are found by name once, before the loop, so the column order of SELECT * does
   * not matter, and a missing column throws. Suppose member m2 has displayName "bob" and member m1
   * has "Bob". NOCASE treats the names as equal, so memberId puts m1 first.
   */
  public override suspend fun get(messageId: String): List<GroupMessageReceiptEntity> {
    val _sql: String =
        "SELECT * FROM group_message_receipts WHERE messageId = ? ORDER BY displayName COLLATE NOCASE, memberId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberId: Int = getColumnIndexOrThrow(_stmt, "memberId")
        val _columnIndexOfMemberPin: Int = getColumnIndexOrThrow(_stmt, "memberPin")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<GroupMessageReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageReceiptEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMemberId: String
          _tmpMemberId = _stmt.getText(_columnIndexOfMemberId)
          val _tmpMemberPin: String
          _tmpMemberPin = _stmt.getText(_columnIndexOfMemberPin)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          _item =
              GroupMessageReceiptEntity(_tmpMessageId,_tmpGroupId,_tmpMemberId,_tmpMemberPin,_tmpDisplayName,_tmpProfilePicUrl,_tmpDeliveredAt,_tmpReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The query is registered against group_message_receipts, so any change to that table, even to
   * another message's rows, runs it again and emits a new list. The statement is prepared and
   * closed on each run.
   */
  public override fun observe(messageId: String): Flow<List<GroupMessageReceiptEntity>> {
    val _sql: String =
        "SELECT * FROM group_message_receipts WHERE messageId = ? ORDER BY displayName COLLATE NOCASE, memberId"
    return createFlow(__db, false, arrayOf("group_message_receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberId: Int = getColumnIndexOrThrow(_stmt, "memberId")
        val _columnIndexOfMemberPin: Int = getColumnIndexOrThrow(_stmt, "memberPin")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _result: MutableList<GroupMessageReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageReceiptEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMemberId: String
          _tmpMemberId = _stmt.getText(_columnIndexOfMemberId)
          val _tmpMemberPin: String
          _tmpMemberPin = _stmt.getText(_columnIndexOfMemberPin)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          _item =
              GroupMessageReceiptEntity(_tmpMessageId,_tmpGroupId,_tmpMemberId,_tmpMemberPin,_tmpDisplayName,_tmpProfilePicUrl,_tmpDeliveredAt,_tmpReadAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The placeholders are positional, so each timestamp is bound four times. delivered fills
   * positions 1 to 4, seen fills 5 to 8, and messageId and memberId fill 9 and 10. For example,
   * take a stored deliveredAt of NULL and readAt of 900, and a call with delivered 400 and seen
   * 1200. deliveredAt becomes 400 because it was null. readAt stays 900 because 1200 is not
   * earlier.
   */
  public override suspend fun merge(
    messageId: String,
    memberId: String,
    delivered: Long?,
    seen: Long?,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        """
        |UPDATE group_message_receipts SET
        |        deliveredAt = CASE WHEN ? IS NULL THEN deliveredAt
        |          WHEN deliveredAt IS NULL OR (? > 0 AND ? < deliveredAt) THEN ? ELSE deliveredAt END,
        |        readAt = CASE WHEN ? IS NULL THEN readAt
        |          WHEN readAt IS NULL OR (? > 0 AND ? < readAt) THEN ? ELSE readAt END
        |        WHERE messageId = ? AND memberId = ?
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // A null argument binds NULL in all four of its positions, so the first WHEN matches and the
      // column keeps its value.
      if (delivered == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, delivered)
      }
      _argIndex = 2
      if (delivered == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, delivered)
      }
      _argIndex = 3
      if (delivered == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, delivered)
      }
      _argIndex = 4
      if (delivered == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, delivered)
      }
      _argIndex = 5
      if (seen == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, seen)
      }
      _argIndex = 6
      if (seen == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, seen)
      }
      _argIndex = 7
      if (seen == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, seen)
      }
      _argIndex = 8
      if (seen == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, seen)
      }
      _argIndex = 9
      _stmt.bindText(_argIndex, messageId)
      _argIndex = 10
      _stmt.bindText(_argIndex, memberId)
      _stmt.step()
      // Reads the connection's change count for the UPDATE just run. SQLite counts matched rows
      // even when both CASEs keep the old values. A non-zero result means a row for this message
      // and member exists, not that a timestamp moved, and 0 means no row matched.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * No type converters are needed, because every column is bound directly as text, an integer or
   * NULL.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
