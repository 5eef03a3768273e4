/*
 * Implements ContactRequestDao on a Room database by preparing SQLite statements on connections
 * Room supplies, binding parameters by position and turning each result row into a
 * ContactRequestEntity by looking up columns by name. Writes go through performSuspending as
 * writable transactions, one-shot reads run read-only without a transaction, and the two Flow
 * queries go through createFlow, which re-runs its query whenever contact_requests is reported as
 * changed. Every write here touches that table, so an insert, status update or delete through this
 * class makes both Flow queries emit a fresh list. The shared state is just the database handle
 * and one insert adapter; each statement is prepared, stepped and closed within a single call.
 */
package com.zenrovex.letstalkh.data.contacts

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppressed warnings cover the explicit local types and shadowed names used in the method
 * bodies; they change no behaviour.
 */
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EXPLICIT_TYPE", "NAME_SHADOWING", "REDUNDANT_NULLABLE",
    "REMOVAL_OF_NULLABILITY")
/**
 * Holds no cache of its own, so every call reads or writes the database directly and sees its
 * current contents.
 */
public class ContactRequestDao_Impl(
  __db: RoomDatabase,
) : ContactRequestDao {
  /**
   * Database handle used by every method; performSuspending and createFlow get connections,
   * transactions and change tracking from it.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * One adapter per DAO instance, reused by both insert methods, so the single-row and list forms
   * write with exactly the same SQL and bindings.
   */
  private val __insertAdapterOfContactRequestEntity: EntityInsertAdapter<ContactRequestEntity> =
      object : EntityInsertAdapter<ContactRequestEntity>() {
        // INSERT OR REPLACE expresses OnConflictStrategy.REPLACE: when the new row clashes with an
        // existing one on the primary key or another unique constraint, SQLite deletes the old row
        // and inserts the new one. Inserting a request whose id already exists therefore
        // overwrites all twelve columns instead of failing.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `contact_requests` (`id`,`senderPin`,`receiverPin`,`message`,`status`,`peerDisplayName`,`peerInitials`,`peerProfilePicUrl`,`peerProfilePicPrivacy`,`peerUserId`,`peerPublicKeyHex`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

        // Placeholders are 1-based and must follow the column list above in the same order. Adding
        // or reordering a column means changing both the list and these positions together, or
        // values land in the wrong columns.
        protected override fun bind(statement: SQLiteStatement, entity: ContactRequestEntity) {
          // The Int id is widened to Long for SQLite's 64-bit integers and is bound exactly as
          // given, so the caller's id decides which existing row a replace overwrites.
          statement.bindLong(1, entity.id.toLong())
          statement.bindText(2, entity.senderPin)
          statement.bindText(3, entity.receiverPin)
          statement.bindText(4, entity.message)
          statement.bindText(5, entity.status)
          statement.bindText(6, entity.peerDisplayName)
          statement.bindText(7, entity.peerInitials)
          statement.bindText(8, entity.peerProfilePicUrl)
          statement.bindText(9, entity.peerProfilePicPrivacy)
          statement.bindText(10, entity.peerUserId)
          statement.bindText(11, entity.peerPublicKeyHex)
          // Stored as an integer and read back with getLong in the queries, which is the value
          // ORDER BY timestamp DESC sorts on.
          statement.bindLong(12, entity.timestamp)
        }
      }

  /**
   * Runs as a write (isReadOnly false) inside a transaction (inTransaction true); once committed,
   * the change to contact_requests wakes both Flow queries.
   */
  public override suspend fun insertRequest(request: ContactRequestEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactRequestEntity.insert(_connection, request)
  }

  /**
   * The whole list is written in one transaction, so if any row fails the exception propagates and
   * none of the list is committed. Within the list, a later entry with the same id replaces an
   * earlier one.
   */
  public override suspend fun insertRequests(requests: List<ContactRequestEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactRequestEntity.insert(_connection, requests)
  }

  /**
   * Returns a cold Flow: the block runs when collected and again each time contact_requests is
   * invalidated, emitting a complete new list each time rather than a list of changes.
   */
  public override fun getSentRequestsFlow(pin: String): Flow<List<ContactRequestEntity>> {
    val _sql: String = "SELECT * FROM contact_requests WHERE senderPin = ? ORDER BY timestamp DESC"
    // The table array is what the invalidation tracker watches; a query reading other tables would
    // need them listed here to re-emit on their changes. The false argument runs the query outside
    // a transaction.
    return createFlow(__db, false, arrayOf("contact_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even if binding, column lookup or row
      // mapping throws, so no statement stays open on the connection.
      try {
        var _argIndex: Int = 1
        // The pin is bound as a value rather than spliced into the SQL, so its text is compared
        // literally against senderPin.
        _stmt.bindText(_argIndex, pin)
        // Columns are resolved by name because SELECT * returns them in table order, which need
        // not match the constructor order; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderPin: Int = getColumnIndexOrThrow(_stmt, "senderPin")
        val _columnIndexOfReceiverPin: Int = getColumnIndexOrThrow(_stmt, "receiverPin")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfPeerInitials: Int = getColumnIndexOrThrow(_stmt, "peerInitials")
        val _columnIndexOfPeerProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicUrl")
        val _columnIndexOfPeerProfilePicPrivacy: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicPrivacy")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "peerPublicKeyHex")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // When nothing matches, the loop body never runs and the caller receives an empty list,
        // never null.
        val _result: MutableList<ContactRequestEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last, so rows arrive newest
        // first; rows with equal timestamps come back in no defined order among themselves.
        while (_stmt.step()) {
          val _item: ContactRequestEntity
          val _tmpId: Int
          // toInt() keeps only the low 32 bits of the stored value, so a stored 4294967297 would
          // become 1. Ids written through the insert methods start as Int and round-trip
          // unchanged.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSenderPin: String
          _tmpSenderPin = _stmt.getText(_columnIndexOfSenderPin)
          val _tmpReceiverPin: String
          _tmpReceiverPin = _stmt.getText(_columnIndexOfReceiverPin)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPeerDisplayName: String
          _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          val _tmpPeerInitials: String
          _tmpPeerInitials = _stmt.getText(_columnIndexOfPeerInitials)
          val _tmpPeerProfilePicUrl: String
          _tmpPeerProfilePicUrl = _stmt.getText(_columnIndexOfPeerProfilePicUrl)
          val _tmpPeerProfilePicPrivacy: String
          _tmpPeerProfilePicPrivacy = _stmt.getText(_columnIndexOfPeerProfilePicPrivacy)
          val _tmpPeerUserId: String
          _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
          val _tmpPeerPublicKeyHex: String
          _tmpPeerPublicKeyHex = _stmt.getText(_columnIndexOfPeerPublicKeyHex)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Arguments are positional and follow ContactRequestEntity's constructor order, which
          // matches the insert column order above.
          _item = ContactRequestEntity(_tmpId,_tmpSenderPin,_tmpReceiverPin,_tmpMessage,_tmpStatus,_tmpPeerDisplayName,_tmpPeerInitials,_tmpPeerProfilePicUrl,_tmpPeerProfilePicPrivacy,_tmpPeerUserId,_tmpPeerPublicKeyHex,_tmpTimestamp)
          _result.add(_item)
        }
        // As the last expression of the try block, the list becomes the lambda's result and the
        // value the Flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as getSentRequestsFlow except that the pin is matched against receiverPin, giving the
   * receiving side's view of the same rows.
   */
  public override fun getReceivedRequestsFlow(pin: String): Flow<List<ContactRequestEntity>> {
    val _sql: String = "SELECT * FROM contact_requests WHERE receiverPin = ? ORDER BY timestamp DESC"
    // Watches the same table, so one write re-emits both the sent and received Flows for any pin
    // being collected.
    return createFlow(__db, false, arrayOf("contact_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pin)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderPin: Int = getColumnIndexOrThrow(_stmt, "senderPin")
        val _columnIndexOfReceiverPin: Int = getColumnIndexOrThrow(_stmt, "receiverPin")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfPeerInitials: Int = getColumnIndexOrThrow(_stmt, "peerInitials")
        val _columnIndexOfPeerProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicUrl")
        val _columnIndexOfPeerProfilePicPrivacy: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicPrivacy")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "peerPublicKeyHex")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ContactRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactRequestEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSenderPin: String
          _tmpSenderPin = _stmt.getText(_columnIndexOfSenderPin)
          val _tmpReceiverPin: String
          _tmpReceiverPin = _stmt.getText(_columnIndexOfReceiverPin)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPeerDisplayName: String
          _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          val _tmpPeerInitials: String
          _tmpPeerInitials = _stmt.getText(_columnIndexOfPeerInitials)
          val _tmpPeerProfilePicUrl: String
          _tmpPeerProfilePicUrl = _stmt.getText(_columnIndexOfPeerProfilePicUrl)
          val _tmpPeerProfilePicPrivacy: String
          _tmpPeerProfilePicPrivacy = _stmt.getText(_columnIndexOfPeerProfilePicPrivacy)
          val _tmpPeerUserId: String
          _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
          val _tmpPeerPublicKeyHex: String
          _tmpPeerPublicKeyHex = _stmt.getText(_columnIndexOfPeerPublicKeyHex)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ContactRequestEntity(_tmpId,_tmpSenderPin,_tmpReceiverPin,_tmpMessage,_tmpStatus,_tmpPeerDisplayName,_tmpPeerInitials,_tmpPeerProfilePicUrl,_tmpPeerProfilePicPrivacy,_tmpPeerUserId,_tmpPeerPublicKeyHex,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only (true) and outside a transaction (false); runs once and returns a snapshot, so later
   * writes do not change the returned list.
   */
  public override suspend fun getSentRequests(pin: String): List<ContactRequestEntity> {
    val _sql: String = "SELECT * FROM contact_requests WHERE senderPin = ? ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pin)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderPin: Int = getColumnIndexOrThrow(_stmt, "senderPin")
        val _columnIndexOfReceiverPin: Int = getColumnIndexOrThrow(_stmt, "receiverPin")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfPeerInitials: Int = getColumnIndexOrThrow(_stmt, "peerInitials")
        val _columnIndexOfPeerProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicUrl")
        val _columnIndexOfPeerProfilePicPrivacy: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicPrivacy")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "peerPublicKeyHex")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // Filled in the same newest-first order as the Flow version; an empty list means no
        // request was sent with this pin.
        val _result: MutableList<ContactRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactRequestEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSenderPin: String
          _tmpSenderPin = _stmt.getText(_columnIndexOfSenderPin)
          val _tmpReceiverPin: String
          _tmpReceiverPin = _stmt.getText(_columnIndexOfReceiverPin)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPeerDisplayName: String
          _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          val _tmpPeerInitials: String
          _tmpPeerInitials = _stmt.getText(_columnIndexOfPeerInitials)
          val _tmpPeerProfilePicUrl: String
          _tmpPeerProfilePicUrl = _stmt.getText(_columnIndexOfPeerProfilePicUrl)
          val _tmpPeerProfilePicPrivacy: String
          _tmpPeerProfilePicPrivacy = _stmt.getText(_columnIndexOfPeerProfilePicPrivacy)
          val _tmpPeerUserId: String
          _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
          val _tmpPeerPublicKeyHex: String
          _tmpPeerPublicKeyHex = _stmt.getText(_columnIndexOfPeerPublicKeyHex)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ContactRequestEntity(_tmpId,_tmpSenderPin,_tmpReceiverPin,_tmpMessage,_tmpStatus,_tmpPeerDisplayName,_tmpPeerInitials,_tmpPeerProfilePicUrl,_tmpPeerProfilePicPrivacy,_tmpPeerUserId,_tmpPeerPublicKeyHex,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getReceivedRequestsFlow, filtered on receiverPin and mapped exactly
   * like getSentRequests.
   */
  public override suspend fun getReceivedRequests(pin: String): List<ContactRequestEntity> {
    val _sql: String = "SELECT * FROM contact_requests WHERE receiverPin = ? ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pin)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderPin: Int = getColumnIndexOrThrow(_stmt, "senderPin")
        val _columnIndexOfReceiverPin: Int = getColumnIndexOrThrow(_stmt, "receiverPin")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfPeerInitials: Int = getColumnIndexOrThrow(_stmt, "peerInitials")
        val _columnIndexOfPeerProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicUrl")
        val _columnIndexOfPeerProfilePicPrivacy: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicPrivacy")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "peerPublicKeyHex")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ContactRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactRequestEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSenderPin: String
          _tmpSenderPin = _stmt.getText(_columnIndexOfSenderPin)
          val _tmpReceiverPin: String
          _tmpReceiverPin = _stmt.getText(_columnIndexOfReceiverPin)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPeerDisplayName: String
          _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          val _tmpPeerInitials: String
          _tmpPeerInitials = _stmt.getText(_columnIndexOfPeerInitials)
          val _tmpPeerProfilePicUrl: String
          _tmpPeerProfilePicUrl = _stmt.getText(_columnIndexOfPeerProfilePicUrl)
          val _tmpPeerProfilePicPrivacy: String
          _tmpPeerProfilePicPrivacy = _stmt.getText(_columnIndexOfPeerProfilePicPrivacy)
          val _tmpPeerUserId: String
          _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
          val _tmpPeerPublicKeyHex: String
          _tmpPeerPublicKeyHex = _stmt.getText(_columnIndexOfPeerPublicKeyHex)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ContactRequestEntity(_tmpId,_tmpSenderPin,_tmpReceiverPin,_tmpMessage,_tmpStatus,_tmpPeerDisplayName,_tmpPeerInitials,_tmpPeerProfilePicUrl,_tmpPeerProfilePicPrivacy,_tmpPeerUserId,_tmpPeerPublicKeyHex,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one request by id and returns null when no row has it.
   */
  public override suspend fun getRequest(requestId: Int): ContactRequestEntity? {
    val _sql: String = "SELECT * FROM contact_requests WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as an integer, so it is compared numerically with the id column.
        _stmt.bindLong(_argIndex, requestId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderPin: Int = getColumnIndexOrThrow(_stmt, "senderPin")
        val _columnIndexOfReceiverPin: Int = getColumnIndexOrThrow(_stmt, "receiverPin")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfPeerInitials: Int = getColumnIndexOrThrow(_stmt, "peerInitials")
        val _columnIndexOfPeerProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicUrl")
        val _columnIndexOfPeerProfilePicPrivacy: Int = getColumnIndexOrThrow(_stmt, "peerProfilePicPrivacy")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerPublicKeyHex: Int = getColumnIndexOrThrow(_stmt, "peerPublicKeyHex")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: ContactRequestEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSenderPin: String
          _tmpSenderPin = _stmt.getText(_columnIndexOfSenderPin)
          val _tmpReceiverPin: String
          _tmpReceiverPin = _stmt.getText(_columnIndexOfReceiverPin)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPeerDisplayName: String
          _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          val _tmpPeerInitials: String
          _tmpPeerInitials = _stmt.getText(_columnIndexOfPeerInitials)
          val _tmpPeerProfilePicUrl: String
          _tmpPeerProfilePicUrl = _stmt.getText(_columnIndexOfPeerProfilePicUrl)
          val _tmpPeerProfilePicPrivacy: String
          _tmpPeerProfilePicPrivacy = _stmt.getText(_columnIndexOfPeerProfilePicPrivacy)
          val _tmpPeerUserId: String
          _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
          val _tmpPeerPublicKeyHex: String
          _tmpPeerPublicKeyHex = _stmt.getText(_columnIndexOfPeerPublicKeyHex)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = ContactRequestEntity(_tmpId,_tmpSenderPin,_tmpReceiverPin,_tmpMessage,_tmpStatus,_tmpPeerDisplayName,_tmpPeerInitials,_tmpPeerProfilePicUrl,_tmpPeerProfilePicPrivacy,_tmpPeerUserId,_tmpPeerPublicKeyHex,_tmpTimestamp)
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
   * Changes only the status column of the matching row; every other field, timestamp included,
   * keeps its value, so the Flow queries re-emit the row in the same position.
   */
  public override suspend fun updateRequestStatus(requestId: Int, status: String): Unit {
    val _sql: String = "UPDATE contact_requests SET status = ? WHERE id = ?"
    // Runs as a write in a transaction, which lets the invalidation tracker signal both Flow
    // queries once it commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // status fills the first placeholder and requestId the second, following their order in
        // the SQL text, not the method's parameter order.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, requestId.toLong())
        // One step() executes the UPDATE. When no row has this id nothing changes and no error is
        // raised, so a missing id and a successful update look the same to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id; deleting an id that does not exist changes nothing and raises no
   * error.
   */
  public override suspend fun deleteRequest(requestId: Int): Unit {
    val _sql: String = "DELETE FROM contact_requests WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, requestId.toLong())
        // A single step() executes the DELETE; as with the other writes, a committed change
        // re-emits both Flow queries.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed because every column maps directly to an Int, Long or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
