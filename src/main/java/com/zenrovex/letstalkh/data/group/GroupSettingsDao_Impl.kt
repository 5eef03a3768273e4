/*
 * Stores and reads one row of group permission flags per groupId in the group_settings table of a
 * RoomDatabase, implementing GroupSettingsDao. Two statement adapters, built once in init, hold
 * the insert and update SQL and bind an entity's fields to its placeholders, with each Boolean
 * stored as 1 or 0. The writes and the one-shot read run inside performSuspending on a connection
 * the database lends. The Flow read runs the same query again each time Room reports a change to
 * group_settings. Both reads rebuild the entity and turn any non-zero integer back into true.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate")
public class GroupSettingsDao_Impl(
  __db: RoomDatabase,
) : GroupSettingsDao {
  /**
   * Every method gets its connections through this database; none of them keeps a connection of
   * its own.
   */
  private val __db: RoomDatabase

  /**
   * INSERT OR REPLACE means that inserting an entity whose groupId already exists replaces the
   * whole row instead of failing, so insertSettings acts as an upsert.
   */
  private val __insertAdapterOfGroupSettingsEntity: EntityInsertAdapter<GroupSettingsEntity>

  /**
   * Its UPDATE matches rows on groupId, so a settings object whose groupId has no row changes
   * nothing.
   */
  private val __updateAdapterOfGroupSettingsEntity: EntityDeleteOrUpdateAdapter<GroupSettingsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupSettingsEntity = object : EntityInsertAdapter<GroupSettingsEntity>() {
      // The column order here must match the indices used in bind below, because placeholders are
      // filled by position.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_settings` (`groupId`,`allowScreenshot`,`allowScreenshotVideoCall`,`allowRecordCall`,`allowSendMessages`,`allowEditGroupSettings`,`screenshotMode`) VALUES (?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in column order. For example, allowScreenshot = true
      // binds 1 at index 2, and false binds 0.
      protected override fun bind(statement: SQLiteStatement, entity: GroupSettingsEntity) {
        statement.bindText(1, entity.groupId)
        val _tmp: Int = if (entity.allowScreenshot) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.allowScreenshotVideoCall) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.allowRecordCall) 1 else 0
        statement.bindLong(4, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.allowSendMessages) 1 else 0
        statement.bindLong(5, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.allowEditGroupSettings) 1 else 0
        statement.bindLong(6, _tmp_4.toLong())
        statement.bindText(7, entity.screenshotMode)
      }
    }
    // OR ABORT makes a constraint violation abort this statement with an error, undoing only that
    // statement's changes.
    this.__updateAdapterOfGroupSettingsEntity = object : EntityDeleteOrUpdateAdapter<GroupSettingsEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `group_settings` SET `groupId` = ?,`allowScreenshot` = ?,`allowScreenshotVideoCall` = ?,`allowRecordCall` = ?,`allowSendMessages` = ?,`allowEditGroupSettings` = ?,`screenshotMode` = ? WHERE `groupId` = ?"

      // There are eight placeholders: seven for the SET values and an eighth for the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: GroupSettingsEntity) {
        statement.bindText(1, entity.groupId)
        val _tmp: Int = if (entity.allowScreenshot) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: Int = if (entity.allowScreenshotVideoCall) 1 else 0
        statement.bindLong(3, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.allowRecordCall) 1 else 0
        statement.bindLong(4, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.allowSendMessages) 1 else 0
        statement.bindLong(5, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.allowEditGroupSettings) 1 else 0
        statement.bindLong(6, _tmp_4.toLong())
        statement.bindText(7, entity.screenshotMode)
        // groupId is bound twice, at index 1 in SET and at index 8 in WHERE, so the key is written
        // back unchanged and the row cannot move to a new id.
        statement.bindText(8, entity.groupId)
      }
    }
  }

  public override suspend
      /**
       * Opens a writable connection inside a transaction.
       */
      fun insertSettings(settings: GroupSettingsEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfGroupSettingsEntity.insert(_connection, settings)
  }

  public override suspend
      /**
       * handle returns the number of changed rows, but it is dropped here, so callers cannot tell
       * whether any row matched.
       */
      fun updateSettings(settings: GroupSettingsEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfGroupSettingsEntity.handle(_connection, settings)
  }

  /**
   * Runs on a read-only connection without a transaction. It returns null when no row has this
   * groupId.
   */
  public override suspend fun getSettings(groupId: String): GroupSettingsEntity? {
    // groupId is the primary key, so at most one row can match; LIMIT 1 only makes that explicit.
    val _sql: String = "SELECT * FROM group_settings WHERE groupId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if a column lookup or a read throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // Columns are looked up by name in the SELECT * result. If a column is missing this
        // throws, instead of reading the wrong position.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAllowScreenshot: Int = getColumnIndexOrThrow(_stmt, "allowScreenshot")
        val _columnIndexOfAllowScreenshotVideoCall: Int = getColumnIndexOrThrow(_stmt,
            "allowScreenshotVideoCall")
        val _columnIndexOfAllowRecordCall: Int = getColumnIndexOrThrow(_stmt, "allowRecordCall")
        val _columnIndexOfAllowSendMessages: Int = getColumnIndexOrThrow(_stmt, "allowSendMessages")
        val _columnIndexOfAllowEditGroupSettings: Int = getColumnIndexOrThrow(_stmt,
            "allowEditGroupSettings")
        val _columnIndexOfScreenshotMode: Int = getColumnIndexOrThrow(_stmt, "screenshotMode")
        val _result: GroupSettingsEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAllowScreenshot: Boolean
          val _tmp: Int
          // Booleans come back as integers. A stored 1 becomes true and 0 becomes false, and any
          // other non-zero value also becomes true.
          _tmp = _stmt.getLong(_columnIndexOfAllowScreenshot).toInt()
          _tmpAllowScreenshot = _tmp != 0
          val _tmpAllowScreenshotVideoCall: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowScreenshotVideoCall).toInt()
          _tmpAllowScreenshotVideoCall = _tmp_1 != 0
          val _tmpAllowRecordCall: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAllowRecordCall).toInt()
          _tmpAllowRecordCall = _tmp_2 != 0
          val _tmpAllowSendMessages: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllowSendMessages).toInt()
          _tmpAllowSendMessages = _tmp_3 != 0
          val _tmpAllowEditGroupSettings: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllowEditGroupSettings).toInt()
          _tmpAllowEditGroupSettings = _tmp_4 != 0
          val _tmpScreenshotMode: String
          _tmpScreenshotMode = _stmt.getText(_columnIndexOfScreenshotMode)
          _result = GroupSettingsEntity(groupId = _tmpGroupId, allowScreenshot = _tmpAllowScreenshot,
              allowScreenshotVideoCall = _tmpAllowScreenshotVideoCall,
              allowRecordCall = _tmpAllowRecordCall, allowSendMessages = _tmpAllowSendMessages,
              allowEditGroupSettings = _tmpAllowEditGroupSettings, screenshotMode =
              _tmpScreenshotMode)
        } else {
          _result = null
        }
        // This label returns the value from the lambda, which becomes the result of
        // performSuspending and therefore of getSettings.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This method is not suspending. The query runs when the flow is collected, and again whenever
   * group_settings is invalidated. It emits null while no row exists, including right after
   * deleteSettings.
   */
  public override fun getSettingsFlow(groupId: String): Flow<GroupSettingsEntity?> {
    val _sql: String = "SELECT * FROM group_settings WHERE groupId = ? LIMIT 1"
    // The table list decides which writes trigger a new emission; a change to any row in
    // group_settings runs the query again, even for other groupIds.
    return createFlow(__db, false, arrayOf("group_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfAllowScreenshot: Int = getColumnIndexOrThrow(_stmt, "allowScreenshot")
        val _columnIndexOfAllowScreenshotVideoCall: Int = getColumnIndexOrThrow(_stmt,
            "allowScreenshotVideoCall")
        val _columnIndexOfAllowRecordCall: Int = getColumnIndexOrThrow(_stmt, "allowRecordCall")
        val _columnIndexOfAllowSendMessages: Int = getColumnIndexOrThrow(_stmt, "allowSendMessages")
        val _columnIndexOfAllowEditGroupSettings: Int = getColumnIndexOrThrow(_stmt,
            "allowEditGroupSettings")
        val _columnIndexOfScreenshotMode: Int = getColumnIndexOrThrow(_stmt, "screenshotMode")
        val _result: GroupSettingsEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpAllowScreenshot: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllowScreenshot).toInt()
          _tmpAllowScreenshot = _tmp != 0
          val _tmpAllowScreenshotVideoCall: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAllowScreenshotVideoCall).toInt()
          _tmpAllowScreenshotVideoCall = _tmp_1 != 0
          val _tmpAllowRecordCall: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAllowRecordCall).toInt()
          _tmpAllowRecordCall = _tmp_2 != 0
          val _tmpAllowSendMessages: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAllowSendMessages).toInt()
          _tmpAllowSendMessages = _tmp_3 != 0
          val _tmpAllowEditGroupSettings: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfAllowEditGroupSettings).toInt()
          _tmpAllowEditGroupSettings = _tmp_4 != 0
          val _tmpScreenshotMode: String
          _tmpScreenshotMode = _stmt.getText(_columnIndexOfScreenshotMode)
          _result = GroupSettingsEntity(groupId = _tmpGroupId, allowScreenshot = _tmpAllowScreenshot,
              allowScreenshotVideoCall = _tmpAllowScreenshotVideoCall,
              allowRecordCall = _tmpAllowRecordCall, allowSendMessages = _tmpAllowSendMessages,
              allowEditGroupSettings = _tmpAllowEditGroupSettings, screenshotMode =
              _tmpScreenshotMode)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a writable transaction. A groupId with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteSettings(groupId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM group_settings WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      // step executes the DELETE; its Boolean result is ignored because no rows are returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The converter list is empty because every column maps directly, Strings as text and Booleans
   * as 0 or 1.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
