/*
 * Runs the group's skipped-key delete on the Room database: one prepared statement with the group
 * id bound at index 1, stepped once and closed in finally.
 */
package com.zenrovex.letstalkh.crypto.group.db

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class SkippedGroupMessageKeyDao_Impl(
  __db: RoomDatabase,
) : SkippedGroupMessageKeyDao {
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  /**
   * Read-write and in a transaction; a group with no stored keys deletes nothing and raises no
   * error.
   */
  public override suspend fun deleteGroupKeys(groupId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM skipped_group_message_keys WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
