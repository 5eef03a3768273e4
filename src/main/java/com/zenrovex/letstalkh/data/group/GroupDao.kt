/*
 * Room DAO for the groups, group_members and group_invites tables. Flow methods re-emit whenever
 * their table changes, while suspend methods read or write once. Member queries match rows by
 * groupId plus memberPin and compare status against the literal strings 'active' and 'removed'.
 */
package com.zenrovex.letstalkh.data.group

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    // ── Group CRUD ──────────────────────────────────────────────────────────

    @Query("SELECT * FROM groups ORDER BY createdAt DESC")
    fun getAllGroupsFlow(): Flow<List<GroupEntity>>

    /**
     * Unlike getAllGroupsFlow, this result has no ORDER BY, so row order is not fixed.
     */
    @Query("SELECT * FROM groups")
    suspend fun getAllGroups(): List<GroupEntity>

    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    fun getGroupByIdFlow(groupId: String): Flow<GroupEntity?>

    /**
     * Returns null when no group has this id.
     */
    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    suspend fun getGroupById(groupId: String): GroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: GroupEntity)

    /**
     * REPLACE deletes any row with the same groupId and inserts the new one, so every field is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<GroupEntity>)

    /**
     * Matches by groupId and does nothing if that row is absent.
     */
    @Update
    suspend fun updateGroup(group: GroupEntity)

    /**
     * Deletes only the groups row; the group's group_members rows remain until deleteAllMembers
     * runs.
     */
    @Query("DELETE FROM groups WHERE groupId = :groupId")
    suspend fun deleteGroup(groupId: String)

    // ── Group Members ───────────────────────────────────────────────────────

    @Query("SELECT * FROM group_members WHERE groupId = :groupId ORDER BY role DESC, joinedAt ASC")
    fun getMembersFlow(groupId: String): Flow<List<GroupMemberEntity>>

    /**
     * Unordered, unlike getMembersFlow.
     */
    @Query("SELECT * FROM group_members WHERE groupId = :groupId")
    suspend fun getMembers(groupId: String): List<GroupMemberEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMember(member: GroupMemberEntity)

    /**
     * Because each new row gets a fresh id, inserting the same groupId and memberPin twice stores
     * two rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembers(members: List<GroupMemberEntity>)

    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    suspend fun deleteAllMembers(groupId: String)

    /**
     * Deleting before inserting keeps old rows from sitting beside the new list. The transaction
     * applies both steps or neither. An empty list leaves the group with no members.
     */
    @Transaction
    suspend fun replaceMembers(groupId: String, members: List<GroupMemberEntity>) {
        deleteAllMembers(groupId)
        insertMembers(members)
    }

    /**
     * Counts rows, not distinct PINs, and skips the default 'waiting' status.
     */
    @Query("SELECT COUNT(*) FROM group_members WHERE groupId = :groupId AND status = 'active'")
    suspend fun getActiveMemberCount(groupId: String): Int

    /**
     * Updates every row with this PIN in the group; with no match, nothing changes.
     */
    @Query("UPDATE group_members SET status = :status WHERE groupId = :groupId AND memberPin = :pin")
    suspend fun updateMemberStatus(groupId: String, pin: String, status: String)

    @Query("DELETE FROM group_members WHERE groupId = :groupId AND memberPin = :pin")
    suspend fun removeMember(groupId: String, pin: String)

    /**
     * Rows whose status is 'waiting' or 'removed' are kept.
     */
    @Query("DELETE FROM group_members WHERE groupId = :groupId AND memberPin = :pin AND status = 'active'")
    suspend fun removeMemberIfActive(groupId: String, pin: String)

    /**
     * The bound is inclusive: with expiryTime 1000, an invite whose expiresAt is 1000 is deleted.
     */
    @Query("DELETE FROM group_invites WHERE expiresAt <= :expiryTime")
    suspend fun deleteExpiredInvites(expiryTime: Long)

    @Query(
        """
        SELECT EXISTS(
            SELECT 1
            FROM group_members
            WHERE groupId = :groupId
              AND (memberPin = :pin OR (:userId != '' AND memberUserId = :userId))
              AND status = 'removed'
        )
        """
    )
    /**
     * Emits true while the user's row in the group, matched by the PIN or by the user ID when it is
     * non-empty, has the status 'removed'. An empty userId turns off that match, so it never hits rows stored with the
     * default empty memberUserId. Room re-emits whenever group_members changes.
     */
    fun observeRemovedMembership(groupId: String, pin: String, userId: String): Flow<Boolean>
}
