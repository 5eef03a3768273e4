/*
 * Maps the call log between CallEntity objects and the calls table, and keeps a second table,
 * call_history_tombstones, of call ids with an expiry time. Writes run through performSuspending
 * as read-write work inside a transaction, one-off reads as read-only work without one, and the
 * three list queries plus the missed-call count come back as Flows that rerun whenever the calls
 * table changes. Every query prepares one statement, binds its arguments from index 1 in the order
 * their placeholders appear in the SQL text, steps it and closes it in finally. Rows become
 * CallEntity by column name, with booleans read back from 0/1 integers. The tombstone inserts copy
 * call ids out of calls, so they only cover rows that still exist when they run, which fixes the
 * order of each tombstone-then-delete pair.
 */
package com.zenrovex.letstalkh.data.db.entities

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zenrovex.letstalkh.data.Converters
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements CallDao. The three enum columns go through the database's Converters.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class CallDao_Impl(
  __db: RoomDatabase,
) : CallDao {
  /**
   * The database every statement here runs on; each method borrows a connection from it through
   * performSuspending or createFlow rather than holding one.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole CallEntity as one INSERT OR REPLACE; only insertCall uses it.
   */
  private val __insertAdapterOfCallEntity: EntityInsertAdapter<CallEntity>

  /**
   * Rewrites every column of the row whose callId matches the entity's; only updateCall uses it.
   */
  private val __updateAdapterOfCallEntity: EntityDeleteOrUpdateAdapter<CallEntity>

  /**
   * One Converters instance shared by both adapters and every row mapping, so enum names are
   * written and read the same way everywhere in this class.
   */
  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    // The thirteen values are bound in the order of the column list in the query text, 1 to 13;
    // adding or moving a column means changing the list and the bind order together.
    this.__insertAdapterOfCallEntity = object : EntityInsertAdapter<CallEntity>() {
      // OR REPLACE: when the new row clashes with an existing one on a primary or unique key,
      // SQLite deletes the old row and inserts this one, so a repeated insert overwrites instead
      // of throwing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `calls` (`callId`,`peerId`,`direction`,`status`,`mediaType`,`startedAt`,`connectedAt`,`endedAt`,`durationMs`,`usedTurnRelay`,`safetyNumberVerified`,`isRead`,`isGroup`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallEntity) {
        statement.bindText(1, entity.callId)
        statement.bindText(2, entity.peerId)
        // Direction, status and media type are stored as their enum names, e.g. an INCOMING
        // direction becomes the text 'INCOMING', the literal the missed-call and abandoned-call
        // filters below compare against.
        val _tmp: String = __converters.fromCallDirection(entity.direction)
        statement.bindText(3, _tmp)
        val _tmp_1: String = __converters.fromCallStatus(entity.status)
        statement.bindText(4, _tmp_1)
        val _tmp_2: String = __converters.fromCallMediaType(entity.mediaType)
        statement.bindText(5, _tmp_2)
        statement.bindLong(6, entity.startedAt)
        // connectedAt and endedAt are the only nullable columns here; null is bound as SQL NULL,
        // which the IS NULL and IS NOT NULL tests in the missed-call and abandoned-call queries
        // depend on.
        val _tmpConnectedAt: Long? = entity.connectedAt
        if (_tmpConnectedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpConnectedAt)
        }
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpEndedAt)
        }
        statement.bindLong(9, entity.durationMs)
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // reading side turns any non-zero value back into true.
        val _tmp_3: Int = if (entity.usedTurnRelay) 1 else 0
        statement.bindLong(10, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.safetyNumberVerified) 1 else 0
        statement.bindLong(11, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isRead) 1 else 0
        statement.bindLong(12, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.isGroup) 1 else 0
        statement.bindLong(13, _tmp_6.toLong())
      }
    }
    // Update by key: positions 1 to 13 set every column and position 14 picks the row.
    this.__updateAdapterOfCallEntity = object : EntityDeleteOrUpdateAdapter<CallEntity>() {
      // OR ABORT makes a constraint failure abort this statement; a callId that matches no row
      // changes nothing and raises no error.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `calls` SET `callId` = ?,`peerId` = ?,`direction` = ?,`status` = ?,`mediaType` = ?,`startedAt` = ?,`connectedAt` = ?,`endedAt` = ?,`durationMs` = ?,`usedTurnRelay` = ?,`safetyNumberVerified` = ?,`isRead` = ?,`isGroup` = ? WHERE `callId` = ?"

      // Same binding as the insert adapter plus the key at 14; the two adapters must stay in step
      // with each other and with their column lists.
      protected override fun bind(statement: SQLiteStatement, entity: CallEntity) {
        statement.bindText(1, entity.callId)
        statement.bindText(2, entity.peerId)
        val _tmp: String = __converters.fromCallDirection(entity.direction)
        statement.bindText(3, _tmp)
        val _tmp_1: String = __converters.fromCallStatus(entity.status)
        statement.bindText(4, _tmp_1)
        val _tmp_2: String = __converters.fromCallMediaType(entity.mediaType)
        statement.bindText(5, _tmp_2)
        statement.bindLong(6, entity.startedAt)
        val _tmpConnectedAt: Long? = entity.connectedAt
        if (_tmpConnectedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpConnectedAt)
        }
        val _tmpEndedAt: Long? = entity.endedAt
        if (_tmpEndedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpEndedAt)
        }
        statement.bindLong(9, entity.durationMs)
        val _tmp_3: Int = if (entity.usedTurnRelay) 1 else 0
        statement.bindLong(10, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.safetyNumberVerified) 1 else 0
        statement.bindLong(11, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isRead) 1 else 0
        statement.bindLong(12, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.isGroup) 1 else 0
        statement.bindLong(13, _tmp_6.toLong())
        // The WHERE key comes from the same entity as the SET values, so updateCall cannot change
        // a call's id: it can only rewrite the row that already carries the entity's callId.
        statement.bindText(14, entity.callId)
      }
    }
  }

  /**
   * Runs as read-write work in a transaction; the adapter prepares, binds and steps the INSERT on
   * the borrowed connection.
   */
  public override suspend fun insertCall(call: CallEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallEntity.insert(_connection, call)
  }

  /**
   * handle counts the changed rows, but the count is not returned, so updating a call that is not
   * stored ends quietly.
   */
  public override suspend fun updateCall(call: CallEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCallEntity.handle(_connection, call)
  }

  /**
   * Runs CallDao's own body of this method inside one transaction, so every DAO call that body
   * makes commits together or, on an exception, rolls back together.
   */
  public override suspend fun deleteCallsForPeers(peerIds: List<String>): Unit =
      performInTransactionSuspending(__db) {
    super@CallDao_Impl.deleteCallsForPeers(peerIds)
  }

  /**
   * Same transaction wrapping as deleteCallsForPeers, here around CallDao's own body for a
   * start-time cut-off.
   */
  public override suspend fun deleteCallsSince(sinceTimestamp: Long): Unit =
      performInTransactionSuspending(__db) {
    super@CallDao_Impl.deleteCallsSince(sinceTimestamp)
  }

  /**
   * CallDao's own clearAll body, again inside one transaction so its steps land all or none.
   */
  public override suspend fun clearAll(): Unit = performInTransactionSuspending(__db) {
    super@CallDao_Impl.clearAll()
  }

  /**
   * Every call, newest first, as a Flow that emits a fresh list each time the calls table is
   * written, including by the delete statements further down.
   */
  public override fun getRecentCalls(): Flow<List<CallEntity>> {
    val _sql: String = "SELECT * FROM calls ORDER BY startedAt DESC"
    // The false flag runs the read outside a transaction; arrayOf("calls") names the only table
    // whose changes rerun the query, so writes that touch only call_history_tombstones cause no
    // new emission.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before the row loop; a missing
        // column throws here instead of reading the wrong field.
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUsedTurnRelay: Int = getColumnIndexOrThrow(_stmt, "usedTurnRelay")
        val _columnIndexOfSafetyNumberVerified: Int = getColumnIndexOrThrow(_stmt, "safetyNumberVerified")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        // Rows are added in the order SQLite returns them, which ORDER BY startedAt DESC makes
        // newest first; calls with the same start time come in no fixed order.
        val _result: MutableList<CallEntity> = mutableListOf()
        // step() returns false once the rows run out, so an empty table gives an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpDirection: CallDirection
          val _tmp: String
          // The converter uses valueOf, which throws for any text that is not an exact constant
          // name, so one bad direction, status or media type value fails the whole query.
          _tmp = _stmt.getText(_columnIndexOfDirection)
          _tmpDirection = __converters.toCallDirection(_tmp)
          val _tmpStatus: CallStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toCallStatus(_tmp_1)
          val _tmpMediaType: CallMediaType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfMediaType)
          _tmpMediaType = __converters.toCallMediaType(_tmp_2)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          // Nullable columns are tested with isNull first, because getLong on an SQL NULL reads it
          // as 0 instead of giving null.
          val _tmpConnectedAt: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getLong(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUsedTurnRelay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedTurnRelay).toInt()
          _tmpUsedTurnRelay = _tmp_3 != 0
          val _tmpSafetyNumberVerified: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSafetyNumberVerified).toInt()
          _tmpSafetyNumberVerified = _tmp_4 != 0
          val _tmpIsRead: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_5 != 0
          val _tmpIsGroup: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp_6 != 0
          // Positional arguments, so they must keep CallEntity's constructor order; a reordered or
          // added constructor parameter has to be matched here.
          _item = CallEntity(_tmpCallId,_tmpPeerId,_tmpDirection,_tmpStatus,_tmpMediaType,_tmpStartedAt,_tmpConnectedAt,_tmpEndedAt,_tmpDurationMs,_tmpUsedTurnRelay,_tmpSafetyNumberVerified,_tmpIsRead,_tmpIsGroup)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so the statement is released even when a converter or column lookup
        // throws in the middle of the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Calls with one peer, newest first. The Flow reruns on any write to the calls table, not only
   * on writes to this peer's rows.
   */
  public override fun getCallsWithPeer(peerId: String): Flow<List<CallEntity>> {
    val _sql: String = "SELECT * FROM calls WHERE peerId = ? ORDER BY startedAt DESC"
    // Same read shape as getRecentCalls; only the WHERE clause and the bound peerId differ.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerId)
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUsedTurnRelay: Int = getColumnIndexOrThrow(_stmt, "usedTurnRelay")
        val _columnIndexOfSafetyNumberVerified: Int = getColumnIndexOrThrow(_stmt, "safetyNumberVerified")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpDirection: CallDirection
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDirection)
          _tmpDirection = __converters.toCallDirection(_tmp)
          val _tmpStatus: CallStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toCallStatus(_tmp_1)
          val _tmpMediaType: CallMediaType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfMediaType)
          _tmpMediaType = __converters.toCallMediaType(_tmp_2)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpConnectedAt: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getLong(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUsedTurnRelay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedTurnRelay).toInt()
          _tmpUsedTurnRelay = _tmp_3 != 0
          val _tmpSafetyNumberVerified: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSafetyNumberVerified).toInt()
          _tmpSafetyNumberVerified = _tmp_4 != 0
          val _tmpIsRead: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_5 != 0
          val _tmpIsGroup: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp_6 != 0
          _item = CallEntity(_tmpCallId,_tmpPeerId,_tmpDirection,_tmpStatus,_tmpMediaType,_tmpStartedAt,_tmpConnectedAt,_tmpEndedAt,_tmpDurationMs,_tmpUsedTurnRelay,_tmpSafetyNumberVerified,_tmpIsRead,_tmpIsGroup)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Calls with any of several peers. The IN list is sized to peerIds.size: for three peers
   * appendPlaceholders writes ?,?,? so the text reads IN (?,?,?) and the peers bind at 1, 2 and 3.
   * An empty list writes no placeholder, and SQLite reads IN () as matching no row, so the Flow
   * then emits empty lists.
   */
  public override fun getCallsWithPeers(peerIds: List<String>): Flow<List<CallEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM calls WHERE peerId IN (")
    val _inputSize: Int = peerIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY startedAt DESC")
    val _sql: String = _stringBuilder.toString()
    // The SQL text is built once, before the Flow is created; every rerun binds the peerIds list
    // captured here into that same text.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding follows the list's iteration order; a duplicate peer id only repeats a value,
        // and each matching row still comes back once.
        for (_item: String in peerIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUsedTurnRelay: Int = getColumnIndexOrThrow(_stmt, "usedTurnRelay")
        val _columnIndexOfSafetyNumberVerified: Int = getColumnIndexOrThrow(_stmt, "safetyNumberVerified")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpDirection: CallDirection
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDirection)
          _tmpDirection = __converters.toCallDirection(_tmp)
          val _tmpStatus: CallStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toCallStatus(_tmp_1)
          val _tmpMediaType: CallMediaType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfMediaType)
          _tmpMediaType = __converters.toCallMediaType(_tmp_2)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpConnectedAt: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getLong(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUsedTurnRelay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedTurnRelay).toInt()
          _tmpUsedTurnRelay = _tmp_3 != 0
          val _tmpSafetyNumberVerified: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSafetyNumberVerified).toInt()
          _tmpSafetyNumberVerified = _tmp_4 != 0
          val _tmpIsRead: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_5 != 0
          val _tmpIsGroup: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp_6 != 0
          _item = CallEntity(_tmpCallId,_tmpPeerId,_tmpDirection,_tmpStatus,_tmpMediaType,_tmpStartedAt,_tmpConnectedAt,_tmpEndedAt,_tmpDurationMs,_tmpUsedTurnRelay,_tmpSafetyNumberVerified,_tmpIsRead,_tmpIsGroup)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Number of unread missed calls: incoming, status MISSED, ended, never connected and not yet
   * read, all five at once.
   */
  public override fun unreadMissedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM calls WHERE direction = 'INCOMING' AND status = 'MISSED' AND endedAt IS NOT NULL AND connectedAt IS NULL AND isRead = 0"
    // Also a Flow, so a collector sees the count change after inserts, updates and either
    // markMissedCallsRead call, without polling.
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the branch that gives 0 is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The 64-bit count is narrowed to Int.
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
   * Marks every call with these peers read, whatever its direction or status, not only the missed
   * ones; placeholders are built as in getCallsWithPeers, and an empty list updates no row.
   */
  public override suspend fun markMissedCallsRead(peers: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE calls SET isRead = 1 WHERE peerId IN (")
    val _inputSize: Int = peers.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Read-write in a transaction, so Flows over calls rerun once it commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in peers) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Its WHERE clause is the same as unreadMissedCount's, so once this commits the count Flow emits
   * 0 until another unread missed call is written.
   */
  public override suspend fun markMissedCallsRead(): Unit {
    val _sql: String = "UPDATE calls SET isRead = 1 WHERE direction = 'INCOMING' AND status = 'MISSED' AND endedAt IS NOT NULL AND connectedAt IS NULL AND isRead = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Incoming calls with no end time that started strictly before the cut-off, whatever their
   * status; a call starting exactly at before is left out.
   */
  public override suspend fun abandonedIncomingCalls(before: Long): List<CallEntity> {
    val _sql: String = "SELECT * FROM calls WHERE direction = 'INCOMING' AND endedAt IS NULL AND startedAt < ?"
    // Read-only and outside a transaction; the result is a one-off list, not observed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // before is compared with startedAt as stored, so it has to be in the same unit insertCall
        // wrote.
        _stmt.bindLong(_argIndex, before)
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUsedTurnRelay: Int = getColumnIndexOrThrow(_stmt, "usedTurnRelay")
        val _columnIndexOfSafetyNumberVerified: Int = getColumnIndexOrThrow(_stmt, "safetyNumberVerified")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpDirection: CallDirection
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDirection)
          _tmpDirection = __converters.toCallDirection(_tmp)
          val _tmpStatus: CallStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toCallStatus(_tmp_1)
          val _tmpMediaType: CallMediaType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfMediaType)
          _tmpMediaType = __converters.toCallMediaType(_tmp_2)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpConnectedAt: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getLong(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUsedTurnRelay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedTurnRelay).toInt()
          _tmpUsedTurnRelay = _tmp_3 != 0
          val _tmpSafetyNumberVerified: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSafetyNumberVerified).toInt()
          _tmpSafetyNumberVerified = _tmp_4 != 0
          val _tmpIsRead: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_5 != 0
          val _tmpIsGroup: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp_6 != 0
          _item = CallEntity(_tmpCallId,_tmpPeerId,_tmpDirection,_tmpStatus,_tmpMediaType,_tmpStartedAt,_tmpConnectedAt,_tmpEndedAt,_tmpDurationMs,_tmpUsedTurnRelay,_tmpSafetyNumberVerified,_tmpIsRead,_tmpIsGroup)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * True while a tombstone for this call has not expired. An expiresAt equal to now already counts
   * as expired, the same edge pruneCallTombstones deletes at, so for a given now a tombstone is
   * either live here or prunable there, never both.
   */
  public override suspend fun isCallDeleted(callId: String, now: Long): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM call_history_tombstones WHERE callId = ? AND expiresAt > ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, callId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // EXISTS yields exactly one row holding 0 or 1.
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

  /**
   * Tombstones one call id until the given time; REPLACE means a clash on a unique key overwrites
   * the old tombstone, and its expiry, instead of failing.
   */
  public override suspend fun tombstoneCall(id: String, until: Long): Unit {
    val _sql: String = "INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) VALUES (?, ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the calls row and writes no tombstone, so isCallDeleted reports the call only if
   * tombstoneCall is called as well.
   */
  public override suspend fun deleteCallRow(callId: String): Unit {
    val _sql: String = "DELETE FROM calls WHERE callId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, callId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tombstones every call now stored for these peers. The until placeholder comes first in the SQL
   * text, so it binds at 1 and the peers from 2: for peers a and b the text reads SELECT callId, ?
   * FROM calls WHERE peerId IN (?,?) with until at 1, a at 2 and b at 3.
   */
  public override suspend fun tombstonePeers(peers: List<String>, until: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) SELECT callId, ")
    _stringBuilder.append("?")
    _stringBuilder.append(" FROM calls WHERE peerId IN (")
    val _inputSize: Int = peers.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The ids are copied out of calls, so this has to run before deleteCallRowsForPeers; once the
    // rows are gone there is nothing left to tombstone.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, until)
        // Peer values start at index 2 because index 1 already holds until.
        _argIndex = 2
        for (_item: String in peers) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Given the same list, deletes exactly the rows tombstonePeers just read its ids from; an empty
   * list deletes nothing.
   */
  public override suspend fun deleteCallRowsForPeers(peerIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM calls WHERE peerId IN (")
    val _inputSize: Int = peerIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in peerIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tombstones every call that started at or after since, taking the ids from calls; until binds
   * first because its placeholder comes before the WHERE clause.
   */
  public override suspend fun tombstoneSince(since: Long, until: Long): Unit {
    val _sql: String = "INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) SELECT callId, ? FROM calls WHERE startedAt >= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, until)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Its >= matches tombstoneSince, so with the same since it removes exactly the rows just
   * tombstoned, provided nothing wrote to calls in between.
   */
  public override suspend fun deleteCallRowsSince(sinceTimestamp: Long): Unit {
    val _sql: String = "DELETE FROM calls WHERE startedAt >= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceTimestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-off snapshot of the rows unreadMissedCount counts, under the same five conditions.
   */
  public override suspend fun unreadMissedCalls(): List<CallEntity> {
    val _sql: String = "SELECT * FROM calls WHERE direction = 'INCOMING' AND status = 'MISSED' AND endedAt IS NOT NULL AND connectedAt IS NULL AND isRead = 0"
    // Read-only and outside a transaction, like the other one-off reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUsedTurnRelay: Int = getColumnIndexOrThrow(_stmt, "usedTurnRelay")
        val _columnIndexOfSafetyNumberVerified: Int = getColumnIndexOrThrow(_stmt, "safetyNumberVerified")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpDirection: CallDirection
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDirection)
          _tmpDirection = __converters.toCallDirection(_tmp)
          val _tmpStatus: CallStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toCallStatus(_tmp_1)
          val _tmpMediaType: CallMediaType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfMediaType)
          _tmpMediaType = __converters.toCallMediaType(_tmp_2)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpConnectedAt: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getLong(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUsedTurnRelay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedTurnRelay).toInt()
          _tmpUsedTurnRelay = _tmp_3 != 0
          val _tmpSafetyNumberVerified: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSafetyNumberVerified).toInt()
          _tmpSafetyNumberVerified = _tmp_4 != 0
          val _tmpIsRead: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_5 != 0
          val _tmpIsGroup: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp_6 != 0
          _item = CallEntity(_tmpCallId,_tmpPeerId,_tmpDirection,_tmpStatus,_tmpMediaType,_tmpStartedAt,_tmpConnectedAt,_tmpEndedAt,_tmpDurationMs,_tmpUsedTurnRelay,_tmpSafetyNumberVerified,_tmpIsRead,_tmpIsGroup)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The call with this id, or null. Only the first row is read, so if several rows shared the id
   * just one would come back.
   */
  public override suspend fun getCall(callId: String): CallEntity? {
    val _sql: String = "SELECT * FROM calls WHERE callId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, callId)
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfConnectedAt: Int = getColumnIndexOrThrow(_stmt, "connectedAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfUsedTurnRelay: Int = getColumnIndexOrThrow(_stmt, "usedTurnRelay")
        val _columnIndexOfSafetyNumberVerified: Int = getColumnIndexOrThrow(_stmt, "safetyNumberVerified")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsGroup: Int = getColumnIndexOrThrow(_stmt, "isGroup")
        // A step() that finds no row leaves the result null.
        val _result: CallEntity?
        if (_stmt.step()) {
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpDirection: CallDirection
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDirection)
          _tmpDirection = __converters.toCallDirection(_tmp)
          val _tmpStatus: CallStatus
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toCallStatus(_tmp_1)
          val _tmpMediaType: CallMediaType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfMediaType)
          _tmpMediaType = __converters.toCallMediaType(_tmp_2)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpConnectedAt: Long?
          if (_stmt.isNull(_columnIndexOfConnectedAt)) {
            _tmpConnectedAt = null
          } else {
            _tmpConnectedAt = _stmt.getLong(_columnIndexOfConnectedAt)
          }
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpUsedTurnRelay: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedTurnRelay).toInt()
          _tmpUsedTurnRelay = _tmp_3 != 0
          val _tmpSafetyNumberVerified: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSafetyNumberVerified).toInt()
          _tmpSafetyNumberVerified = _tmp_4 != 0
          val _tmpIsRead: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_5 != 0
          val _tmpIsGroup: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsGroup).toInt()
          _tmpIsGroup = _tmp_6 != 0
          _result = CallEntity(_tmpCallId,_tmpPeerId,_tmpDirection,_tmpStatus,_tmpMediaType,_tmpStartedAt,_tmpConnectedAt,_tmpEndedAt,_tmpDurationMs,_tmpUsedTurnRelay,_tmpSafetyNumberVerified,_tmpIsRead,_tmpIsGroup)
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
   * Deletes tombstones whose expiry is at or before now; live ones stay.
   */
  public override suspend fun pruneCallTombstones(now: Long): Unit {
    val _sql: String = "DELETE FROM call_history_tombstones WHERE expiresAt <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tombstones every stored call until the given time; like the other tombstone inserts it reads
   * ids from calls, so it has to run before clearAllRows.
   */
  public override suspend fun tombstoneAll(until: Long): Unit {
    val _sql: String = "INSERT OR REPLACE INTO call_history_tombstones (callId, expiresAt) SELECT callId, ? FROM calls"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, until)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties calls and leaves call_history_tombstones as it is.
   */
  public override suspend fun clearAllRows(): Unit {
    val _sql: String = "DELETE FROM calls"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because this class builds its own Converters when it is created, so the database has
     * to supply no converter instance.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
