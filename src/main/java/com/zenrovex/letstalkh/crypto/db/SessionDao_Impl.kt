/*
 * Implements SessionDao by running SQLite statements on a connection that performSuspending
 * supplies for the RoomDatabase. Writes go through one insert adapter built in init, whose INSERT
 * OR REPLACE lets a row with an existing peerId overwrite the stored one. findPeerSession builds
 * its SQL on each call because the number of alias placeholders depends on the list size. It then
 * binds the aliases, the identity key twice and the canonical id, in that order.
 */
package com.zenrovex.letstalkh.crypto.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class SessionDao_Impl(
  __db: RoomDatabase,
) : SessionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>
  init {
    this.__db = __db
    // Bind positions 1 to 5 must follow the column order in createQuery, because a replaced row
    // takes all five new values.
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `ratchet_sessions` (`peerId`,`ratchetState`,`identityKeyPublic`,`createdAt`,`lastMessageAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.peerId)
        statement.bindBlob(2, entity.ratchetState)
        statement.bindBlob(3, entity.identityKeyPublic)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.lastMessageAt)
      }
    }
  }

  /**
   * The flags mark this as a write run inside a transaction, so the whole list is inserted within
   * that one transaction.
   */
  public override suspend fun upsertSessions(sessions: List<SessionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, sessions)
  }

  public override suspend fun findPeerSession(
    canonicalId: String,
    aliases: List<String>,
    identityKey: String?,
  ): SessionEntity? {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("\n        SELECT * FROM ratchet_sessions WHERE peerId IN (")
    val _inputSize: Int = aliases.size
    // Adds one ? per alias, so the later parameter positions move with the list size.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR hex(identityKeyPublic) = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" COLLATE NOCASE)")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY CASE WHEN peerId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" THEN 0 ELSE 1 END, lastMessageAt DESC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT 1")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in aliases) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The identity key fills two slots, one for the IS NULL test and one for the hex
        // comparison. For example, with three aliases the key goes to positions 4 and 5 and
        // canonicalId to 6.
        _argIndex = 1 + _inputSize
        if (identityKey == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, identityKey)
        }
        _argIndex = 2 + _inputSize
        if (identityKey == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, identityKey)
        }
        _argIndex = 3 + _inputSize
        _stmt.bindText(_argIndex, canonicalId)
        // Columns are found by name, so the result does not depend on the column order that SELECT
        // * returns.
        val _columnIndexOfPeerId: Int = getColumnIndexOrThrow(_stmt, "peerId")
        val _columnIndexOfRatchetState: Int = getColumnIndexOrThrow(_stmt, "ratchetState")
        val _columnIndexOfIdentityKeyPublic: Int = getColumnIndexOrThrow(_stmt, "identityKeyPublic")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpPeerId: String
          _tmpPeerId = _stmt.getText(_columnIndexOfPeerId)
          val _tmpRatchetState: ByteArray
          _tmpRatchetState = _stmt.getBlob(_columnIndexOfRatchetState)
          val _tmpIdentityKeyPublic: ByteArray
          _tmpIdentityKeyPublic = _stmt.getBlob(_columnIndexOfIdentityKeyPublic)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastMessageAt: Long
          _tmpLastMessageAt = _stmt.getLong(_columnIndexOfLastMessageAt)
          _result = SessionEntity(_tmpPeerId,_tmpRatchetState,_tmpIdentityKeyPublic,_tmpCreatedAt,_tmpLastMessageAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write inside a transaction, and a single step carries out the delete.
   */
  public override suspend fun nukeAllSessions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM ratchet_sessions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column binds directly as text, blob or long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
