/*
 * Implements PreKeyDao on a RoomDatabase by preparing SQLite statements, binding arguments by
 * position and mapping result columns back into PreKeyEntity and SignedPreKeyEntity. The two
 * inserts go through adapters built once in init, while every other method prepares its own
 * statement inside performSuspending. In those calls, reads pass flags for read-only work outside
 * a transaction, and writes pass flags that run them inside a transaction. Each statement is
 * closed in a finally block or by use, so an error while mapping a row still releases it.
 */
package com.zenrovex.letstalkh.crypto.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PreKeyDao_Impl(
  __db: RoomDatabase,
) : PreKeyDao {
  /**
   * The database every call runs against; it is set once in init and used by both adapters'
   * inserts and all queries.
   */
  private val __db: RoomDatabase

  /**
   * Binds a PreKeyEntity to an INSERT OR ABORT statement, so a row whose keyId already exists
   * makes SQLite throw instead of overwriting it.
   */
  private val __insertAdapterOfPreKeyEntity: EntityInsertAdapter<PreKeyEntity>

  /**
   * Binds a SignedPreKeyEntity to an INSERT OR REPLACE statement, so a row that clashes on a
   * unique column replaces the stored one.
   */
  private val __insertAdapterOfSignedPreKeyEntity: EntityInsertAdapter<SignedPreKeyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPreKeyEntity = object : EntityInsertAdapter<PreKeyEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_prekeys` (`keyId`,`publicKey`,`privateKey`,`isUsed`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PreKeyEntity) {
        // Parameter indexes are 1-based and follow the column order in createQuery; changing one
        // without the other writes values into the wrong columns.
        statement.bindLong(1, entity.keyId.toLong())
        statement.bindBlob(2, entity.publicKey)
        statement.bindBlob(3, entity.privateKey)
        // SQLite has no boolean type, so the flag is stored as 1 or 0, which the isUsed = 0 and
        // isUsed = 1 filters below rely on.
        val _tmp: Int = if (entity.isUsed) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
    this.__insertAdapterOfSignedPreKeyEntity = object : EntityInsertAdapter<SignedPreKeyEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `local_signed_prekey` (`keyId`,`publicKey`,`privateKey`,`signature`,`createdAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignedPreKeyEntity) {
        statement.bindLong(1, entity.keyId.toLong())
        statement.bindBlob(2, entity.publicKey)
        statement.bindBlob(3, entity.privateKey)
        statement.bindBlob(4, entity.signature)
        // createdAt is bound as a plain long; getActiveSignedPreKey orders by this value, so the
        // largest number counts as the newest key.
        statement.bindLong(5, entity.createdAt)
      }
    }
  }

  /**
   * The whole list is inserted in one transaction, so if the third of five keys hits an existing
   * keyId, the exception rolls back the two already written. An empty list writes nothing.
   */
  public override suspend fun insertPreKeys(preKeys: List<PreKeyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPreKeyEntity.insert(_connection, preKeys)
  }

  /**
   * Writes one signed prekey inside a transaction; a conflicting row is deleted before the new one
   * goes in.
   */
  public override suspend fun insertSignedPreKey(signedPreKey: SignedPreKeyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSignedPreKeyEntity.insert(_connection, signedPreKey)
  }

  public override suspend fun getPreKey(keyId: Int): PreKeyEntity? {
    val _sql: String = "SELECT * FROM local_prekeys WHERE keyId = ?"
    // The flags mark this as a read-only query that runs outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keyId.toLong())
        // Column positions are looked up by name because the query uses SELECT *, and a missing
        // column throws instead of reading the wrong index.
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfPrivateKey: Int = getColumnIndexOrThrow(_stmt, "privateKey")
        val _columnIndexOfIsUsed: Int = getColumnIndexOrThrow(_stmt, "isUsed")
        val _result: PreKeyEntity?
        if (_stmt.step()) {
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpPublicKey: ByteArray
          _tmpPublicKey = _stmt.getBlob(_columnIndexOfPublicKey)
          val _tmpPrivateKey: ByteArray
          _tmpPrivateKey = _stmt.getBlob(_columnIndexOfPrivateKey)
          val _tmpIsUsed: Boolean
          val _tmp: Int
          // Any nonzero stored value maps to true, so only 0 reads as unused.
          _tmp = _stmt.getLong(_columnIndexOfIsUsed).toInt()
          _tmpIsUsed = _tmp != 0
          _result = PreKeyEntity(_tmpKeyId, _tmpPublicKey, _tmpPrivateKey, _tmpIsUsed)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnusedPreKeys(limit: Int): List<PreKeyEntity> {
    val _sql: String = "SELECT * FROM local_prekeys WHERE isUsed = 0 LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Without ORDER BY, SQLite decides which unused rows fill the limit. A limit of 0 gives an
        // empty list, and in SQLite a negative limit means no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfPrivateKey: Int = getColumnIndexOrThrow(_stmt, "privateKey")
        val _columnIndexOfIsUsed: Int = getColumnIndexOrThrow(_stmt, "isUsed")
        val _result: MutableList<PreKeyEntity> = mutableListOf()
        // Steps through every returned row, so the result is an empty list, not null, when no
        // unused key remains.
        while (_stmt.step()) {
          val _item: PreKeyEntity
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpPublicKey: ByteArray
          _tmpPublicKey = _stmt.getBlob(_columnIndexOfPublicKey)
          val _tmpPrivateKey: ByteArray
          _tmpPrivateKey = _stmt.getBlob(_columnIndexOfPrivateKey)
          val _tmpIsUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUsed).toInt()
          _tmpIsUsed = _tmp != 0
          _item = PreKeyEntity(_tmpKeyId, _tmpPublicKey, _tmpPrivateKey, _tmpIsUsed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnusedCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM local_prekeys WHERE isUsed = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 fallback is reached only if stepping
        // reports no row.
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

  public override suspend fun getMaxKeyId(): Int {
    // The value is read from position 0 because the query returns a single expression column.
    // Thanks to COALESCE, that column is never NULL.
    val _sql: String = "SELECT COALESCE(MAX(keyId), 0) FROM local_prekeys"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public override suspend fun getSignedPreKey(keyId: Int): SignedPreKeyEntity? {
    val _sql: String = "SELECT * FROM local_signed_prekey WHERE keyId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keyId.toLong())
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfPrivateKey: Int = getColumnIndexOrThrow(_stmt, "privateKey")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: SignedPreKeyEntity?
        if (_stmt.step()) {
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpPublicKey: ByteArray
          _tmpPublicKey = _stmt.getBlob(_columnIndexOfPublicKey)
          val _tmpPrivateKey: ByteArray
          _tmpPrivateKey = _stmt.getBlob(_columnIndexOfPrivateKey)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = SignedPreKeyEntity(_tmpKeyId, _tmpPublicKey, _tmpPrivateKey, _tmpSignature,
              _tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveSignedPreKey(): SignedPreKeyEntity? {
    // Picks the row with the largest createdAt; an empty table gives null, and on a tie SQLite
    // decides which row comes first.
    val _sql: String = "SELECT * FROM local_signed_prekey ORDER BY createdAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfPrivateKey: Int = getColumnIndexOrThrow(_stmt, "privateKey")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: SignedPreKeyEntity?
        if (_stmt.step()) {
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          val _tmpPublicKey: ByteArray
          _tmpPublicKey = _stmt.getBlob(_columnIndexOfPublicKey)
          val _tmpPrivateKey: ByteArray
          _tmpPrivateKey = _stmt.getBlob(_columnIndexOfPrivateKey)
          val _tmpSignature: ByteArray
          _tmpSignature = _stmt.getBlob(_columnIndexOfSignature)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = SignedPreKeyEntity(_tmpKeyId, _tmpPublicKey, _tmpPrivateKey, _tmpSignature,
              _tmpCreatedAt)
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
   * Runs as a write in a transaction. An id with no row updates nothing and raises no error, and
   * marking an already used key leaves it at 1.
   */
  public override suspend fun markPreKeyUsed(keyId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE local_prekeys SET isUsed = 1 WHERE keyId = ?"
    // use closes the statement after the single step that runs the UPDATE.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, keyId.toLong())
      _stmt.step()
    }
  }

  /**
   * Removes only rows set to 1 by markPreKeyUsed, so getUnusedCount returns the same number before
   * and after.
   */
  public override suspend fun deleteUsedPreKeys(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM local_prekeys WHERE isUsed = 1"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Clears every prekey, used or not, after which getMaxKeyId reports 0 again and getPreKey finds
   * nothing.
   */
  public override suspend fun nukeAllPreKeys(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM local_prekeys"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties local_signed_prekey, after which getActiveSignedPreKey returns null until another key
   * is inserted.
   */
  public override suspend fun nukeAllSignedPreKeys(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM local_signed_prekey"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * The list is empty because every field is bound and read directly as a long or a blob, with
     * no type converter in between.
     */
    @Suppress("UNCHECKED_CAST")
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
