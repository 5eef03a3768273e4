/*
 * Implements BroadcastDao with SQL against the broadcast_lists table, mapping rows to and from
 * BroadcastEntity by its eight fields. Two adapters built once in init serve insertBroadcast and
 * updateBroadcast. Every other method prepares its own statement, binds arguments, steps it and
 * closes it in a finally block. Writes go through performSuspending as non-read-only transactions,
 * and one-shot reads go through it as read-only calls without a transaction. The two Flow methods
 * use createFlow watching broadcast_lists, so their query runs again whenever that table is
 * written.
 */
package com.zenrovex.letstalkh.data.broadcast

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class BroadcastDao_Impl(
  __db: RoomDatabase,
) : BroadcastDao {
  /**
   * Source of every connection used below; it is set once during construction and never
   * reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Reused by each insertBroadcast call; its SQL and binding are fixed in init.
   */
  private val __insertAdapterOfBroadcastEntity: EntityInsertAdapter<BroadcastEntity>

  /**
   * Reused by each updateBroadcast call; it finds the stored row by broadcastId.
   */
  private val __updateAdapterOfBroadcastEntity: EntityDeleteOrUpdateAdapter<BroadcastEntity>
  /**
   * The constructor parameter shares the field's name, so the fields are assigned here through
   * this.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfBroadcastEntity = object : EntityInsertAdapter<BroadcastEntity>() {
      // With OR REPLACE, a stored row whose unique key collides with the new one is deleted and
      // the new row written, so inserting an existing broadcastId overwrites that row instead of
      // failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `broadcast_lists` (`broadcastId`,`name`,`recipientPins`,`recipientNames`,`memberCount`,`createdAt`,`lastMessage`,`lastTimestamp`) VALUES (?,?,?,?,?,?,?,?)"

      // Positions 1 to 8 follow the column list in createQuery, so reordering one side without the
      // other stores values in the wrong columns. memberCount is widened to Long because integers
      // are bound as Long.
      protected override fun bind(statement: SQLiteStatement, entity: BroadcastEntity) {
        statement.bindText(1, entity.broadcastId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.recipientPins)
        statement.bindText(4, entity.recipientNames)
        statement.bindLong(5, entity.memberCount.toLong())
        statement.bindLong(6, entity.createdAt)
        statement.bindText(7, entity.lastMessage)
        statement.bindLong(8, entity.lastTimestamp)
      }
    }
    this.__updateAdapterOfBroadcastEntity = object : EntityDeleteOrUpdateAdapter<BroadcastEntity>()
        {
      // With OR ABORT, a constraint violation stops the statement and undoes its changes. A
      // broadcastId with no stored row updates nothing and raises no error.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `broadcast_lists` SET `broadcastId` = ?,`name` = ?,`recipientPins` = ?,`recipientNames` = ?,`memberCount` = ?,`createdAt` = ?,`lastMessage` = ?,`lastTimestamp` = ? WHERE `broadcastId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BroadcastEntity) {
        statement.bindText(1, entity.broadcastId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.recipientPins)
        statement.bindText(4, entity.recipientNames)
        statement.bindLong(5, entity.memberCount.toLong())
        statement.bindLong(6, entity.createdAt)
        statement.bindText(7, entity.lastMessage)
        statement.bindLong(8, entity.lastTimestamp)
        // Position 9 feeds the WHERE clause, and the same id is written back to column 1, so this
        // adapter never changes a row's key.
        statement.bindText(9, entity.broadcastId)
      }
    }
  }

  /**
   * Runs as a write inside a transaction; the change to broadcast_lists also makes both Flow
   * queries run again.
   */
  public override suspend fun insertBroadcast(broadcast: BroadcastEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBroadcastEntity.insert(_connection, broadcast)
  }

  /**
   * Same write path as insertBroadcast, but a missing row leaves the table untouched rather than
   * adding one.
   */
  public override suspend fun updateBroadcast(broadcast: BroadcastEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBroadcastEntity.handle(_connection, broadcast)
  }

  public override fun getAllBroadcastsFlow(): Flow<List<BroadcastEntity>> {
    // Same text as the interface's query: lastTimestamp is used when above zero, otherwise
    // createdAt, newest first.
    val _sql: String = "SELECT * FROM broadcast_lists ORDER BY CASE WHEN lastTimestamp > 0 THEN lastTimestamp ELSE createdAt END DESC"
    // The false argument means no transaction. The array names the table whose writes trigger a
    // re-query, so each insert, update or delete on broadcast_lists produces a fresh list, which
    // is empty when the table is empty.
    return createFlow(__db, false, arrayOf("broadcast_lists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once per query and reused for every row; a missing column
        // throws before any row is read.
        val _columnIndexOfBroadcastId: Int = getColumnIndexOrThrow(_stmt, "broadcastId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRecipientPins: Int = getColumnIndexOrThrow(_stmt, "recipientPins")
        val _columnIndexOfRecipientNames: Int = getColumnIndexOrThrow(_stmt, "recipientNames")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfLastTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastTimestamp")
        val _result: MutableList<BroadcastEntity> = mutableListOf()
        // Each step() advances one row and returns false after the last, so zero rows give an
        // empty list.
        while (_stmt.step()) {
          val _item: BroadcastEntity
          val _tmpBroadcastId: String
          _tmpBroadcastId = _stmt.getText(_columnIndexOfBroadcastId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRecipientPins: String
          _tmpRecipientPins = _stmt.getText(_columnIndexOfRecipientPins)
          val _tmpRecipientNames: String
          _tmpRecipientNames = _stmt.getText(_columnIndexOfRecipientNames)
          val _tmpMemberCount: Int
          // The value is read as a 64-bit integer, and toInt keeps only the low 32 bits, so a
          // value beyond Int range would wrap.
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpLastTimestamp: Long
          _tmpLastTimestamp = _stmt.getLong(_columnIndexOfLastTimestamp)
          _item = BroadcastEntity(_tmpBroadcastId,_tmpName,_tmpRecipientPins,_tmpRecipientNames,_tmpMemberCount,_tmpCreatedAt,_tmpLastMessage,_tmpLastTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or the row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllBroadcasts(): List<BroadcastEntity> {
    val _sql: String = "SELECT * FROM broadcast_lists ORDER BY CASE WHEN lastTimestamp > 0 THEN lastTimestamp ELSE createdAt END DESC"
    // The arguments true and false make this read-only and without a transaction. It returns one
    // snapshot and, unlike the Flow version, does not react to later writes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBroadcastId: Int = getColumnIndexOrThrow(_stmt, "broadcastId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRecipientPins: Int = getColumnIndexOrThrow(_stmt, "recipientPins")
        val _columnIndexOfRecipientNames: Int = getColumnIndexOrThrow(_stmt, "recipientNames")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfLastTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastTimestamp")
        val _result: MutableList<BroadcastEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BroadcastEntity
          val _tmpBroadcastId: String
          _tmpBroadcastId = _stmt.getText(_columnIndexOfBroadcastId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRecipientPins: String
          _tmpRecipientPins = _stmt.getText(_columnIndexOfRecipientPins)
          val _tmpRecipientNames: String
          _tmpRecipientNames = _stmt.getText(_columnIndexOfRecipientNames)
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpLastTimestamp: Long
          _tmpLastTimestamp = _stmt.getLong(_columnIndexOfLastTimestamp)
          _item = BroadcastEntity(_tmpBroadcastId,_tmpName,_tmpRecipientPins,_tmpRecipientNames,_tmpMemberCount,_tmpCreatedAt,_tmpLastMessage,_tmpLastTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBroadcastById(broadcastId: String): BroadcastEntity? {
    val _sql: String = "SELECT * FROM broadcast_lists WHERE broadcastId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? sits at position 1, and the id is bound before the first step so the WHERE
        // clause sees it.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, broadcastId)
        val _columnIndexOfBroadcastId: Int = getColumnIndexOrThrow(_stmt, "broadcastId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRecipientPins: Int = getColumnIndexOrThrow(_stmt, "recipientPins")
        val _columnIndexOfRecipientNames: Int = getColumnIndexOrThrow(_stmt, "recipientNames")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfLastTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastTimestamp")
        val _result: BroadcastEntity?
        if (_stmt.step()) {
          val _tmpBroadcastId: String
          _tmpBroadcastId = _stmt.getText(_columnIndexOfBroadcastId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRecipientPins: String
          _tmpRecipientPins = _stmt.getText(_columnIndexOfRecipientPins)
          val _tmpRecipientNames: String
          _tmpRecipientNames = _stmt.getText(_columnIndexOfRecipientNames)
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpLastTimestamp: Long
          _tmpLastTimestamp = _stmt.getLong(_columnIndexOfLastTimestamp)
          _result = BroadcastEntity(_tmpBroadcastId,_tmpName,_tmpRecipientPins,_tmpRecipientNames,_tmpMemberCount,_tmpCreatedAt,_tmpLastMessage,_tmpLastTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getBroadcastByIdFlow(broadcastId: String): Flow<BroadcastEntity?> {
    val _sql: String = "SELECT * FROM broadcast_lists WHERE broadcastId = ? LIMIT 1"
    // Emits null while no row has this id. The query runs again after any write to
    // broadcast_lists, including writes to other broadcasts, because change tracking is per table.
    return createFlow(__db, false, arrayOf("broadcast_lists")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, broadcastId)
        val _columnIndexOfBroadcastId: Int = getColumnIndexOrThrow(_stmt, "broadcastId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRecipientPins: Int = getColumnIndexOrThrow(_stmt, "recipientPins")
        val _columnIndexOfRecipientNames: Int = getColumnIndexOrThrow(_stmt, "recipientNames")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
        val _columnIndexOfLastTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastTimestamp")
        val _result: BroadcastEntity?
        if (_stmt.step()) {
          val _tmpBroadcastId: String
          _tmpBroadcastId = _stmt.getText(_columnIndexOfBroadcastId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRecipientPins: String
          _tmpRecipientPins = _stmt.getText(_columnIndexOfRecipientPins)
          val _tmpRecipientNames: String
          _tmpRecipientNames = _stmt.getText(_columnIndexOfRecipientNames)
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastMessage: String
          _tmpLastMessage = _stmt.getText(_columnIndexOfLastMessage)
          val _tmpLastTimestamp: Long
          _tmpLastTimestamp = _stmt.getLong(_columnIndexOfLastTimestamp)
          _result = BroadcastEntity(_tmpBroadcastId,_tmpName,_tmpRecipientPins,_tmpRecipientNames,_tmpMemberCount,_tmpCreatedAt,_tmpLastMessage,_tmpLastTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateLastMessage(
    broadcastId: String,
    lastMessage: String,
    timestamp: Long,
  ): Unit {
    // Only lastMessage and lastTimestamp change, and the other columns keep their values. A
    // timestamp above zero then decides the sort; timestamp 900 places this list above one with
    // createdAt 800 and no message.
    val _sql: String = "UPDATE broadcast_lists SET lastMessage = ?, lastTimestamp = ? WHERE broadcastId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions follow the ? order in the SQL: the message is 1, the timestamp is 2 and the id
        // is 3.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lastMessage)
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 3
        _stmt.bindText(_argIndex, broadcastId)
        // One step executes the update; when no row has this broadcastId, nothing changes and no
        // error is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteBroadcast(broadcastId: String): Unit {
    val _sql: String = "DELETE FROM broadcast_lists WHERE broadcastId = ?"
    // Runs as a write inside a transaction; an unknown broadcastId deletes nothing and raises no
    // error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, broadcastId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to String, Int or Long, none of which needs a
     * type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
