/*
 * Implements the contact DAO on a Room database. Writes go through a reusable INSERT OR REPLACE
 * adapter or through single parameterised UPDATE and DELETE statements. Reads turn each row of the
 * contacts table into a ContactEntity, finding each column's index by its name. Every call runs
 * through Room's suspending helpers on a connection taken from the shared database: reads open
 * read-only, and writes run inside a transaction. The flow version re-runs its query whenever the
 * contacts table changes, while the one-shot reads return a single snapshot. mergeAcceptedContact
 * is the only method that wraps the interface's own logic, and it runs that logic in one
 * transaction.
 */
package com.zenrovex.letstalkh.data.contacts

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * Database given at construction; the insert adapter, every query and the flow get their
   * connections from it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertContact. Because of OR REPLACE, a row whose pin already
   * exists is deleted and written again rather than failing, so every new value, addedAt included,
   * replaces the old one.
   */
  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`pin`,`userId`,`publicKeyHex`,`displayName`,`profilePicUrl`,`initials`,`addedAt`) VALUES (?,?,?,?,?,?,?)"

      // Binds the seven fields in the same order as the column list in createQuery; reordering one
      // list without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.pin)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.publicKeyHex)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.profilePicUrl)
        statement.bindText(6, entity.initials)
        statement.bindLong(7, entity.addedAt)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true). Calling it twice with the same
   * pin leaves one row holding the second call's values.
   */
  public override suspend fun insertContact(contact: ContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, contact)
  }

  /**
   * Runs the interface's default mergeAcceptedContact inside one suspending transaction, so every
   * DAO call it makes is committed together, or rolled back together if it throws.
   */
  public override suspend fun mergeAcceptedContact(contact: ContactEntity, freshAcceptance: Boolean): Unit = performInTransactionSuspending(__db) {
    super@ContactDao_Impl.mergeAcceptedContact(contact, freshAcceptance)
  }

  /**
   * Watches only the contacts table, so the query re-runs and emits a fresh list after any write
   * to that table; writes to messages, such as moveRetiredThread, cause no emission.
   */
  public override fun getAllContactsFlow(): Flow<List<ContactEntity>> = createFlow(__db, false, arrayOf("contacts")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM contacts ORDER BY displayName ASC")
    try {
      // Indexes are looked up by name on each run of the query; a column missing from the result
      // throws rather than reading the wrong slot.
      val _columnIndexOfPin: Int = getColumnIndexOrThrow(_stmt, "pin")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "publicKeyHex")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
      val _columnIndexOfInitials: Int = getColumnIndexOrThrow(_stmt, "initials")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _result: MutableList<ContactEntity> = mutableListOf()
      // step returns false after the last row, so an empty table gives an empty list, never null.
      while (_stmt.step()) {
        val _item: ContactEntity
        val _tmpPin: String
        _tmpPin = _stmt.getText(_columnIndexOfPin)
        val _tmpUserId: String
        _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        val _tmpPublicKeyHex: String
        _tmpPublicKeyHex = _stmt.getText(_columnIndexOfPublicKeyHex)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpProfilePicUrl: String
        _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
        val _tmpInitials: String
        _tmpInitials = _stmt.getText(_columnIndexOfInitials)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        _item = ContactEntity(_tmpPin,_tmpUserId,_tmpPublicKeyHex,_tmpDisplayName,_tmpProfilePicUrl,_tmpInitials,_tmpAddedAt)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing in finally releases the statement even when a column lookup or getText throws.
      _stmt.close()
    }
  }

  /**
   * Same query and mapping as the flow, read once on a read-only connection with no transaction.
   * ORDER BY uses SQLite's default binary collation, so uppercase names sort before lowercase
   * ones: "Zoe" comes before "adam".
   */
  public override suspend fun getAllContacts(): List<ContactEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM contacts ORDER BY displayName ASC")
    try {
      val _columnIndexOfPin: Int = getColumnIndexOrThrow(_stmt, "pin")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "publicKeyHex")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
      val _columnIndexOfInitials: Int = getColumnIndexOrThrow(_stmt, "initials")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _result: MutableList<ContactEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ContactEntity
        val _tmpPin: String
        _tmpPin = _stmt.getText(_columnIndexOfPin)
        val _tmpUserId: String
        _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        val _tmpPublicKeyHex: String
        _tmpPublicKeyHex = _stmt.getText(_columnIndexOfPublicKeyHex)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpProfilePicUrl: String
        _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
        val _tmpInitials: String
        _tmpInitials = _stmt.getText(_columnIndexOfInitials)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        _item = ContactEntity(_tmpPin,_tmpUserId,_tmpPublicKeyHex,_tmpDisplayName,_tmpProfilePicUrl,_tmpInitials,_tmpAddedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * pin is the primary key, so at most one row can match and LIMIT 1 only ends the scan early;
   * when nothing matches, the result is null.
   */
  public override suspend fun getContactByPin(pin: String): ContactEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM contacts WHERE pin = ? LIMIT 1")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, pin)
      val _columnIndexOfPin: Int = getColumnIndexOrThrow(_stmt, "pin")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "publicKeyHex")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
      val _columnIndexOfInitials: Int = getColumnIndexOrThrow(_stmt, "initials")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      // Left unassigned here so that each branch below must set it exactly once.
      val _result: ContactEntity?
      if (_stmt.step()) {
        val _tmpPin: String
        _tmpPin = _stmt.getText(_columnIndexOfPin)
        val _tmpUserId: String
        _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        val _tmpPublicKeyHex: String
        _tmpPublicKeyHex = _stmt.getText(_columnIndexOfPublicKeyHex)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpProfilePicUrl: String
        _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
        val _tmpInitials: String
        _tmpInitials = _stmt.getText(_columnIndexOfInitials)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        _result = ContactEntity(_tmpPin,_tmpUserId,_tmpPublicKeyHex,_tmpDisplayName,_tmpProfilePicUrl,_tmpInitials,_tmpAddedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The entity puts no uniqueness rule on userId. If several rows share one, LIMIT 1 returns
   * whichever row SQLite reaches first, since no ordering is applied.
   */
  public override suspend fun getContactByUserId(userId: String): ContactEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM contacts WHERE userId = ? LIMIT 1")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      val _columnIndexOfPin: Int = getColumnIndexOrThrow(_stmt, "pin")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "publicKeyHex")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
      val _columnIndexOfInitials: Int = getColumnIndexOrThrow(_stmt, "initials")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _result: ContactEntity?
      if (_stmt.step()) {
        val _tmpPin: String
        _tmpPin = _stmt.getText(_columnIndexOfPin)
        val _tmpUserId: String
        _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        val _tmpPublicKeyHex: String
        _tmpPublicKeyHex = _stmt.getText(_columnIndexOfPublicKeyHex)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpProfilePicUrl: String
        _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
        val _tmpInitials: String
        _tmpInitials = _stmt.getText(_columnIndexOfInitials)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        _result = ContactEntity(_tmpPin,_tmpUserId,_tmpPublicKeyHex,_tmpDisplayName,_tmpProfilePicUrl,_tmpInitials,_tmpAddedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * COLLATE NOCASE makes the match ignore ASCII letter case, so a stored "AB12" is found by
   * "ab12"; letters outside ASCII still compare exactly.
   */
  public override suspend fun getContactByPublicKey(publicKeyHex: String): ContactEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM contacts WHERE publicKeyHex = ? COLLATE NOCASE LIMIT 1")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, publicKeyHex)
      val _columnIndexOfPin: Int = getColumnIndexOrThrow(_stmt, "pin")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "publicKeyHex")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
      val _columnIndexOfInitials: Int = getColumnIndexOrThrow(_stmt, "initials")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _result: ContactEntity?
      if (_stmt.step()) {
        val _tmpPin: String
        _tmpPin = _stmt.getText(_columnIndexOfPin)
        val _tmpUserId: String
        _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        val _tmpPublicKeyHex: String
        _tmpPublicKeyHex = _stmt.getText(_columnIndexOfPublicKeyHex)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpProfilePicUrl: String
        _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
        val _tmpInitials: String
        _tmpInitials = _stmt.getText(_columnIndexOfInitials)
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        _result = ContactEntity(_tmpPin,_tmpUserId,_tmpPublicKeyHex,_tmpDisplayName,_tmpProfilePicUrl,_tmpInitials,_tmpAddedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rewrites peerId on the messages table, not on contacts. The first placeholder, the new value,
   * gets previousId, and the second, the match, gets pin. So every message whose peerId equals pin
   * ends up with peerId previousId. When no rows match, nothing changes and no error is raised.
   */
  public override suspend fun moveRetiredThread(pin: String, previousId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE messages SET peerId = ? WHERE peerId = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, previousId)
      _argIndex = 2
      _stmt.bindText(_argIndex, pin)
      // step runs the update once. The count of changed rows is not read, so a caller cannot tell
      // whether anything matched.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites only profilePicUrl for the given pin, without comparing against the old value; an
   * unknown pin changes nothing.
   */
  public override suspend fun updateProfilePhoto(pin: String, photo: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE contacts SET profilePicUrl = ? WHERE pin = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, photo)
      _argIndex = 2
      _stmt.bindText(_argIndex, pin)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The row changes only when pin, userId and publicKeyHex all equal the stored values and at
   * least one of name, photo or initials differs. Take a stored row with name "Ann", photo "x" and
   * initials "A". A call with name "Anna" and the rest the same updates it; a call with identical
   * values matches no row, so nothing is written. publicKeyHex is compared case-sensitively here,
   * unlike in getContactByPublicKey.
   */
  public override suspend fun updateContactProfile(
    pin: String,
    userId: String,
    identity: String,
    name: String,
    photo: String,
    initials: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("\n        UPDATE contacts SET displayName = ?, profilePicUrl = ?, initials = ?\n        WHERE pin = ? AND userId = ? AND publicKeyHex = ?\n            AND (displayName != ? OR profilePicUrl != ? OR initials != ?)\n    ")
    try {
      // Placeholders 1 to 3 carry the new values, and 7 to 9 repeat them for the inequality check,
      // so both groups must follow the column order in the SQL text.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, photo)
      _argIndex = 3
      _stmt.bindText(_argIndex, initials)
      _argIndex = 4
      _stmt.bindText(_argIndex, pin)
      _argIndex = 5
      _stmt.bindText(_argIndex, userId)
      _argIndex = 6
      _stmt.bindText(_argIndex, identity)
      _argIndex = 7
      _stmt.bindText(_argIndex, name)
      _argIndex = 8
      _stmt.bindText(_argIndex, photo)
      _argIndex = 9
      _stmt.bindText(_argIndex, initials)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the contacts row with this pin; a pin with no row changes nothing.
   */
  public override suspend fun deleteContactByPin(pin: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM contacts WHERE pin = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, pin)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because every column maps straight to text or a long, so no type
   * converter is needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
