/*
 * Maps GroupEntity and GroupMemberEntity rows to and from SQLite through prepared statements on a
 * RoomDatabase. Three statement adapters are built once in init and handle entity inserts and
 * group updates. Every query method prepares its own SQL, binds arguments by 1-based position,
 * reads columns by name and closes the statement in a finally block. One-shot reads and writes go
 * through performSuspending: reads are read-only and run without a transaction, and writes are
 * writable and run inside one. Flow-returning methods use createFlow, which runs the query again
 * when a listed table changes, and replaceMembers takes its body from GroupDao and only gains a
 * transaction here.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements GroupDao over the groups and group_members tables.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  /**
   * Database handle shared by every method; the adapters and the performSuspending and createFlow
   * calls all get their connections from it.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for groups, used by insertGroup and insertGroups.
   */
  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>

  /**
   * Insert adapter for group_members, used by insertMember and insertMembers; it also uses INSERT
   * OR REPLACE.
   */
  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity>

  /**
   * Update adapter for groups, used only by updateGroup; it matches rows by groupId.
   */
  private val __updateAdapterOfGroupEntity: EntityDeleteOrUpdateAdapter<GroupEntity>
  /**
   * Fields are assigned here so the constructor parameter __db can be stored under the same name.
   * The adapters only hold SQL text and bind logic, so building them does not touch the database.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      // INSERT OR REPLACE means a row that collides on a unique or primary key is deleted and the
      // new row inserted. An insert that repeats such a key overwrites the old row instead of
      // failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `groups` (`groupId`,`name`,`description`,`profilePicUrl`,`creatorPin`,`creatorUserId`,`memberCount`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds the eight fields in the order of the column list. Placeholders are 1-based, so
      // groupId is 1 and createdAt is 8. Every text field goes through bindText as a non-null
      // String.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.profilePicUrl)
        statement.bindText(5, entity.creatorPin)
        statement.bindText(6, entity.creatorUserId)
        // memberCount is an Int widened to Long because the statement binds 64-bit integers; the
        // reads narrow it back with toInt.
        statement.bindLong(7, entity.memberCount.toLong())
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__insertAdapterOfGroupMemberEntity = object : EntityInsertAdapter<GroupMemberEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL and leaves any other id unchanged. For
      // example, id 0 inserts NULL for id, while id 7 writes 7 and, under OR REPLACE, replaces an
      // existing row with id 7 if id is unique.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `group_members` (`id`,`groupId`,`memberPin`,`memberUserId`,`displayName`,`profilePicUrl`,`role`,`status`,`joinedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        // id goes through the nullif placeholder above, so a value of 0 is never stored as 0.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.memberPin)
        statement.bindText(4, entity.memberUserId)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.profilePicUrl)
        statement.bindText(7, entity.role)
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.joinedAt)
      }
    }
    this.__updateAdapterOfGroupEntity = object : EntityDeleteOrUpdateAdapter<GroupEntity>() {
      // UPDATE OR ABORT stops the statement and undoes its change if it would break a constraint.
      // A groupId with no row matches nothing and changes no rows.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `groups` SET `groupId` = ?,`name` = ?,`description` = ?,`profilePicUrl` = ?,`creatorPin` = ?,`creatorUserId` = ?,`memberCount` = ?,`createdAt` = ? WHERE `groupId` = ?"

      // Positions 1–8 are the SET values and position 9 is the WHERE key. Both come from
      // entity.groupId, so an update rewrites every other column of the matching group but cannot
      // change its groupId.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.profilePicUrl)
        statement.bindText(5, entity.creatorPin)
        statement.bindText(6, entity.creatorUserId)
        statement.bindLong(7, entity.memberCount.toLong())
        statement.bindLong(8, entity.createdAt)
        statement.bindText(9, entity.groupId)
      }
    }
  }

  /**
   * Emits every group with the newest createdAt first, then emits again each time the groups table
   * changes; an empty table gives an empty list.
   */
  public override fun getAllGroupsFlow(): Flow<List<GroupEntity>> {
    val _sql: String = "SELECT * FROM groups ORDER BY createdAt DESC"
    // false runs the query outside a transaction. arrayOf("groups") is the set of tables whose
    // changes trigger a re-query, so a write to group_members alone does not re-run it.
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before the row loop. A missing
        // column makes getColumnIndexOrThrow throw instead of reading the wrong field.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfCreatorPin: Int = getColumnIndexOrThrow(_stmt, "creatorPin")
        val _columnIndexOfCreatorUserId: Int = getColumnIndexOrThrow(_stmt, "creatorUserId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GroupEntity> = mutableListOf()
        // step returns true while rows remain, so each pass builds one GroupEntity. A table with
        // no rows exits at once and yields an empty list.
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpCreatorPin: String
          _tmpCreatorPin = _stmt.getText(_columnIndexOfCreatorPin)
          val _tmpCreatorUserId: String
          _tmpCreatorUserId = _stmt.getText(_columnIndexOfCreatorUserId)
          val _tmpMemberCount: Int
          // SQLite integers come back as Long, and toInt narrows memberCount to the entity's Int
          // field.
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are passed by position in the same field order the insert adapter binds.
          _item = GroupEntity(_tmpGroupId,_tmpName,_tmpDescription,_tmpProfilePicUrl,_tmpCreatorPin,_tmpCreatorUserId,_tmpMemberCount,_tmpCreatedAt)
          _result.add(_item)
        }
        // The list is the block's value, and createFlow emits it.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same rows as getAllGroupsFlow, once. There is no ORDER BY, so this query does not
   * define the row order and callers must not rely on it.
   */
  public override suspend fun getAllGroups(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM groups"
    // true, false mean read-only with no transaction. The block runs on a connection taken from
    // __db, and its value is returned to the suspended caller.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfCreatorPin: Int = getColumnIndexOrThrow(_stmt, "creatorPin")
        val _columnIndexOfCreatorUserId: Int = getColumnIndexOrThrow(_stmt, "creatorUserId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpCreatorPin: String
          _tmpCreatorPin = _stmt.getText(_columnIndexOfCreatorPin)
          val _tmpCreatorUserId: String
          _tmpCreatorUserId = _stmt.getText(_columnIndexOfCreatorUserId)
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GroupEntity(_tmpGroupId,_tmpName,_tmpDescription,_tmpProfilePicUrl,_tmpCreatorPin,_tmpCreatorUserId,_tmpMemberCount,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes one group by id. It emits the group, or null when no row has that groupId, and emits
   * again after any change to the groups table, including changes to other groups.
   */
  public override fun getGroupByIdFlow(groupId: String): Flow<GroupEntity?> {
    val _sql: String = "SELECT * FROM groups WHERE groupId = ?"
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding happens inside the block, so each re-query prepares and binds a fresh statement.
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfCreatorPin: Int = getColumnIndexOrThrow(_stmt, "creatorPin")
        val _columnIndexOfCreatorUserId: Int = getColumnIndexOrThrow(_stmt, "creatorUserId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Only the first row returned is read, so the result is at most one group.
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpCreatorPin: String
          _tmpCreatorPin = _stmt.getText(_columnIndexOfCreatorPin)
          val _tmpCreatorUserId: String
          _tmpCreatorUserId = _stmt.getText(_columnIndexOfCreatorUserId)
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GroupEntity(_tmpGroupId,_tmpName,_tmpDescription,_tmpProfilePicUrl,_tmpCreatorPin,_tmpCreatorUserId,_tmpMemberCount,_tmpCreatedAt)
        } else {
          // No matching row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of a single group by id, read-only and outside a transaction; it returns null
   * when the id is absent.
   */
  public override suspend fun getGroupById(groupId: String): GroupEntity? {
    val _sql: String = "SELECT * FROM groups WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfCreatorPin: Int = getColumnIndexOrThrow(_stmt, "creatorPin")
        val _columnIndexOfCreatorUserId: Int = getColumnIndexOrThrow(_stmt, "creatorUserId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpCreatorPin: String
          _tmpCreatorPin = _stmt.getText(_columnIndexOfCreatorPin)
          val _tmpCreatorUserId: String
          _tmpCreatorUserId = _stmt.getText(_columnIndexOfCreatorUserId)
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GroupEntity(_tmpGroupId,_tmpName,_tmpDescription,_tmpProfilePicUrl,_tmpCreatorPin,_tmpCreatorUserId,_tmpMemberCount,_tmpCreatedAt)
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
   * false, true request a writable connection inside a transaction, so the insert commits or rolls
   * back as a unit.
   */
  public override suspend fun insertGroup(group: GroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, group)
  }

  /**
   * Every group in the list is inserted inside that single transaction, so a row that throws
   * leaves none of the batch written; an empty list writes nothing.
   */
  public override suspend fun insertGroups(groups: List<GroupEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, groups)
  }

  /**
   * handle runs the UPDATE for one entity and its row count is discarded. Updating a group that
   * does not exist finishes without error and changes nothing.
   */
  public override suspend fun updateGroup(group: GroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGroupEntity.handle(_connection, group)
  }

  /**
   * Deletes the group row with this id; an id with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteGroup(groupId: String): Unit {
    val _sql: String = "DELETE FROM groups WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // A DELETE returns no rows, so a single step runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes the members of one group and re-runs whenever group_members changes.
   */
  public override fun getMembersFlow(groupId: String): Flow<List<GroupMemberEntity>> {
    // role is text, so DESC orders roles by reverse string comparison. Within one role, earlier
    // joinedAt comes first: two members with joinedAt 100 and 200 appear as 100, then 200.
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ? ORDER BY role DESC, joinedAt ASC"
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberPin: Int = getColumnIndexOrThrow(_stmt, "memberPin")
        val _columnIndexOfMemberUserId: Int = getColumnIndexOrThrow(_stmt, "memberUserId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpId: Int
          // The id column is read as Long and narrowed to the entity's Int.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMemberPin: String
          _tmpMemberPin = _stmt.getText(_columnIndexOfMemberPin)
          val _tmpMemberUserId: String
          _tmpMemberUserId = _stmt.getText(_columnIndexOfMemberUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          _item = GroupMemberEntity(_tmpId,_tmpGroupId,_tmpMemberPin,_tmpMemberUserId,_tmpDisplayName,_tmpProfilePicUrl,_tmpRole,_tmpStatus,_tmpJoinedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same filter as getMembersFlow but has no ORDER BY, so this query does not define the
   * list order.
   */
  public override suspend fun getMembers(groupId: String): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberPin: Int = getColumnIndexOrThrow(_stmt, "memberPin")
        val _columnIndexOfMemberUserId: Int = getColumnIndexOrThrow(_stmt, "memberUserId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProfilePicUrl: Int = getColumnIndexOrThrow(_stmt, "profilePicUrl")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMemberPin: String
          _tmpMemberPin = _stmt.getText(_columnIndexOfMemberPin)
          val _tmpMemberUserId: String
          _tmpMemberUserId = _stmt.getText(_columnIndexOfMemberUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProfilePicUrl: String
          _tmpProfilePicUrl = _stmt.getText(_columnIndexOfProfilePicUrl)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          _item = GroupMemberEntity(_tmpId,_tmpGroupId,_tmpMemberPin,_tmpMemberUserId,_tmpDisplayName,_tmpProfilePicUrl,_tmpRole,_tmpStatus,_tmpJoinedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Inserts a single member in its own transaction, with the adapter's INSERT OR REPLACE and
   * nullif id rules.
   */
  public override suspend fun insertMember(member: GroupMemberEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, member)
  }

  /**
   * All members in the list are inserted in one transaction and commit together.
   */
  public override suspend fun insertMembers(members: List<GroupMemberEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, members)
  }

  /**
   * Removes every member row of the group whatever its status and leaves rows of other groups
   * untouched.
   */
  public override suspend fun deleteAllMembers(groupId: String): Unit {
    val _sql: String = "DELETE FROM group_members WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The body is GroupDao's own default replaceMembers. Running it through
   * performInTransactionSuspending makes the DAO calls it makes share one transaction, so they
   * commit together or all roll back if any of them throws.
   */
  public override suspend fun replaceMembers(groupId: String, members: List<GroupMemberEntity>): Unit = performInTransactionSuspending(__db) {
    // super@GroupDao_Impl selects the interface's implementation; calling replaceMembers plainly
    // would re-enter this override.
    super@GroupDao_Impl.replaceMembers(groupId, members)
  }

  /**
   * Counts rows of the group whose status is exactly the text 'active'; any other status is not
   * counted.
   */
  public override suspend fun getActiveMemberCount(groupId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM group_members WHERE groupId = ? AND status = 'active'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        // COUNT(*) yields one row even when nothing matches, so a group with no active members
        // gives 0 through the normal path; the else branch is only a fallback.
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column, read by position because COUNT(*) has no column
          // name to look up.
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
   * Sets the status on every row that matches both groupId and memberPin. If no row matches,
   * nothing changes and no error is raised.
   */
  public override suspend fun updateMemberStatus(
    groupId: String,
    pin: String,
    status: String,
  ): Unit {
    val _sql: String = "UPDATE group_members SET status = ? WHERE groupId = ? AND memberPin = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound in SQL order: status fills the SET placeholder first, then the two
        // WHERE values follow.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 3
        _stmt.bindText(_argIndex, pin)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the member with this pin from the group, whatever its status.
   */
  public override suspend fun removeMember(groupId: String, pin: String): Unit {
    val _sql: String = "DELETE FROM group_members WHERE groupId = ? AND memberPin = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, pin)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like removeMember, but the extra status = 'active' condition leaves a member with any
   * other status in place.
   */
  public override suspend fun removeMemberIfActive(groupId: String, pin: String): Unit {
    val _sql: String = "DELETE FROM group_members WHERE groupId = ? AND memberPin = ? AND status = 'active'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, pin)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes invites whose expiresAt is at or before expiryTime. With expiryTime 1000, invites
   * expiring at 900 and 1000 are deleted and one at 1001 is kept.
   */
  public override suspend fun deleteExpiredInvites(expiryTime: Long): Unit {
    // group_invites is not among the tables any Flow in this class observes, so this delete
    // triggers none of them.
    val _sql: String = "DELETE FROM group_invites WHERE expiresAt <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, expiryTime)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits true while the group has a member row with status 'removed' that matches the pin or the
   * userId, and false otherwise. It checks again after every change to group_members.
   */
  public override fun observeRemovedMembership(
    groupId: String,
    pin: String,
    userId: String,
  ): Flow<Boolean> {
    // The third placeholder gates the userId test, so memberUserId is compared only when userId is
    // non-empty; otherwise only memberPin can match.
    val _sql: String = "\n        SELECT EXISTS(\n            SELECT 1\n            FROM group_members\n            WHERE groupId = ?\n              AND (memberPin = ? OR (? != '' AND memberUserId = ?))\n              AND status = 'removed'\n        )\n        "
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindText(_argIndex, pin)
        _argIndex = 3
        // userId is bound twice, at 3 for the emptiness test and at 4 for the comparison, because
        // each ? is a separate placeholder.
        _stmt.bindText(_argIndex, userId)
        _argIndex = 4
        _stmt.bindText(_argIndex, userId)
        // EXISTS returns a single row holding 1 or 0, and any non-zero value becomes true.
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // Fallback for the case where no row comes back.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converter classes this DAO needs. The list is empty because every column maps
   * directly to String, Int or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
