/*
 * Implements the sender-key DAO by running SQL directly on Room connections. Inserts go through
 * one insert adapter built at construction, and each query prepares its own statement. Writes run
 * through performSuspending with read-only off and a transaction on. Reads run read-only with no
 * transaction and map at most one row into a GroupSenderKeyEntity. Every statement is closed in a
 * finally block, so a failed bind or step does not leave it open.
 */
package com.zenrovex.letstalkh.crypto.group.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class GroupSenderKeyDao_Impl(
  __db: RoomDatabase,
) : GroupSenderKeyDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every insert call; it holds the SQL text and the per-field
   * binding.
   */
  private val __insertAdapterOfGroupSenderKeyEntity: EntityInsertAdapter<GroupSenderKeyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfGroupSenderKeyEntity = object : EntityInsertAdapter<GroupSenderKeyEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; any other id
      // targets that row, and OR REPLACE overwrites it if it exists.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `group_sender_keys` (`id`,`groupId`,`senderId`,`chainKey`,`currentIndex`,`signingPublicKey`,`signingPrivateKey`,`isOwnKey`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 9 must follow the column list in the INSERT text; reordering one side
      // without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: GroupSenderKeyEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.senderId)
        statement.bindBlob(4, entity.chainKey)
        statement.bindLong(5, entity.currentIndex.toLong())
        statement.bindBlob(6, entity.signingPublicKey)
        // The private signing key is the only nullable field, so it is the only one that needs an
        // explicit bindNull.
        val _tmpSigningPrivateKey: ByteArray? = entity.signingPrivateKey
        if (_tmpSigningPrivateKey == null) {
          statement.bindNull(7)
        } else {
          statement.bindBlob(7, _tmpSigningPrivateKey)
        }
        // The Boolean is stored as 1 or 0; reads treat any nonzero value as true.
        val _tmp: Int = if (entity.isOwnKey) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindLong(9, entity.createdAt)
      }
    }
  }

  /**
   * Both flags mean this is a write (not read-only) that runs inside a transaction.
   */
  public override suspend fun insert(entity: GroupSenderKeyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupSenderKeyEntity.insert(_connection, entity)
  }

  public override suspend fun getActiveKey(groupId: String, senderId: String): GroupSenderKeyEntity? {
    val _sql: String = "SELECT * FROM group_sender_keys WHERE groupId = ? AND senderId = ? ORDER BY id DESC LIMIT 1"
    // Read-only and outside a transaction; the SQL is the interface query with named parameters
    // replaced by positional ones.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, senderId)
        // Columns are looked up by name, which does not depend on column order in SELECT *; a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfChainKey: Int = getColumnIndexOrThrow(_stmt, "chainKey")
        val _columnIndexOfCurrentIndex: Int = getColumnIndexOrThrow(_stmt, "currentIndex")
        val _columnIndexOfSigningPublicKey: Int = getColumnIndexOrThrow(_stmt, "signingPublicKey")
        val _columnIndexOfSigningPrivateKey: Int = getColumnIndexOrThrow(_stmt, "signingPrivateKey")
        val _columnIndexOfIsOwnKey: Int = getColumnIndexOrThrow(_stmt, "isOwnKey")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GroupSenderKeyEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // SQLite integers come back as Long and are narrowed to Int; a stored value above Int
          // range would wrap.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpChainKey: ByteArray
          _tmpChainKey = _stmt.getBlob(_columnIndexOfChainKey)
          val _tmpCurrentIndex: Int
          _tmpCurrentIndex = _stmt.getLong(_columnIndexOfCurrentIndex).toInt()
          val _tmpSigningPublicKey: ByteArray
          _tmpSigningPublicKey = _stmt.getBlob(_columnIndexOfSigningPublicKey)
          val _tmpSigningPrivateKey: ByteArray?
          if (_stmt.isNull(_columnIndexOfSigningPrivateKey)) {
            _tmpSigningPrivateKey = null
          } else {
            _tmpSigningPrivateKey = _stmt.getBlob(_columnIndexOfSigningPrivateKey)
          }
          val _tmpIsOwnKey: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOwnKey).toInt()
          _tmpIsOwnKey = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GroupSenderKeyEntity(_tmpId,_tmpGroupId,_tmpSenderId,_tmpChainKey,_tmpCurrentIndex,_tmpSigningPublicKey,_tmpSigningPrivateKey,_tmpIsOwnKey,_tmpCreatedAt)
        } else {
          _result = null
        }
        // Returns from the lambda only, so the finally block still runs.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as getActiveKey, but the row is chosen by the isOwnKey flag within the group
   * instead of by sender.
   */
  public override suspend fun getOurActiveKey(groupId: String): GroupSenderKeyEntity? {
    val _sql: String = "SELECT * FROM group_sender_keys WHERE groupId = ? AND isOwnKey = 1 ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfChainKey: Int = getColumnIndexOrThrow(_stmt, "chainKey")
        val _columnIndexOfCurrentIndex: Int = getColumnIndexOrThrow(_stmt, "currentIndex")
        val _columnIndexOfSigningPublicKey: Int = getColumnIndexOrThrow(_stmt, "signingPublicKey")
        val _columnIndexOfSigningPrivateKey: Int = getColumnIndexOrThrow(_stmt, "signingPrivateKey")
        val _columnIndexOfIsOwnKey: Int = getColumnIndexOrThrow(_stmt, "isOwnKey")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GroupSenderKeyEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpChainKey: ByteArray
          _tmpChainKey = _stmt.getBlob(_columnIndexOfChainKey)
          val _tmpCurrentIndex: Int
          _tmpCurrentIndex = _stmt.getLong(_columnIndexOfCurrentIndex).toInt()
          val _tmpSigningPublicKey: ByteArray
          _tmpSigningPublicKey = _stmt.getBlob(_columnIndexOfSigningPublicKey)
          val _tmpSigningPrivateKey: ByteArray?
          if (_stmt.isNull(_columnIndexOfSigningPrivateKey)) {
            _tmpSigningPrivateKey = null
          } else {
            _tmpSigningPrivateKey = _stmt.getBlob(_columnIndexOfSigningPrivateKey)
          }
          val _tmpIsOwnKey: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOwnKey).toInt()
          _tmpIsOwnKey = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GroupSenderKeyEntity(_tmpId,_tmpGroupId,_tmpSenderId,_tmpChainKey,_tmpCurrentIndex,_tmpSigningPublicKey,_tmpSigningPrivateKey,_tmpIsOwnKey,_tmpCreatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates only chainKey and currentIndex of one row by id. When no row has that id, nothing
   * changes and no error is raised.
   */
  public override suspend fun advanceChain(
    id: Int,
    nextChainKey: ByteArray,
    nextIndex: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_sender_keys SET chainKey = ?, currentIndex = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindBlob(_argIndex, nextChainKey)
      _argIndex = 2
      _stmt.bindLong(_argIndex, nextIndex.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, id.toLong())
      // A single step executes the UPDATE; it returns no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row for the group, whether it belongs to another sender or is our own key.
   */
  public override suspend fun deleteGroupKeys(groupId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM group_sender_keys WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because every column maps directly to a SQLite type (text, integer,
   * blob), so no type converter is involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
