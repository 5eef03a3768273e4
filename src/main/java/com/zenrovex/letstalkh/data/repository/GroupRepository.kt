/*
 * Keeps the local group tables in step with the backend's group endpoints and runs the sender-key
 * steps that follow membership changes. Each mutating method calls the API first. After a
 * successful response it either writes the change locally or calls fetchGroupInfo, which pulls the
 * group, its members and its settings and overwrites the local rows. fetchGroupInfo is also where
 * a change in the joined member set triggers a sender-key rotation and its distribution through
 * ChatRepository. Invites travel as GROUP_INVITE chat messages that carry a JSON
 * GroupInvitePayload. fetchGroupInfo and recordMembershipNotice take the same per-group mutex, so
 * for one group they never run at once.
 */
package com.zenrovex.letstalkh.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.google.gson.Gson
import com.zenrovex.letstalkh.crypto.group.GroupKeyRotationManager
import com.zenrovex.letstalkh.data.GroupInvitePayload
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.group.GroupDao
import com.zenrovex.letstalkh.data.group.GroupEntity
import com.zenrovex.letstalkh.data.group.GroupMemberEntity
import com.zenrovex.letstalkh.data.group.GroupSettingsDao
import com.zenrovex.letstalkh.data.group.GroupSettingsEntity
import com.zenrovex.letstalkh.data.network.AddGroupMembersBody
import com.zenrovex.letstalkh.data.network.ChangeGroupAdminBody
import com.zenrovex.letstalkh.data.network.CreateGroupRequestBody
import com.zenrovex.letstalkh.data.network.RespondToGroupRequestBody
import com.zenrovex.letstalkh.data.network.GroupDto
import com.zenrovex.letstalkh.data.network.GroupMemberDto
import com.zenrovex.letstalkh.data.network.GroupSettingsDto
import com.zenrovex.letstalkh.data.network.LetsTalkhApi
import com.zenrovex.letstalkh.data.network.MemberRoleBody
import com.zenrovex.letstalkh.data.network.UpdateGroupRequestBody
import com.zenrovex.letstalkh.data.network.UpdateGroupSettingsBody
import com.zenrovex.letstalkh.data.network.appBackendEndpoint
import com.zenrovex.letstalkh.data.network.requireSuccess
import com.zenrovex.letstalkh.di.DatabaseHolder
import com.zenrovex.letstalkh.security.SecurePreferences
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A singleton, so every caller shares one fetchLocks map. ChatRepository comes through dagger.Lazy
 * and is resolved with get() only at the moment of sending, not when this repository is built.
 */
@Singleton
class GroupRepository @Inject constructor(
    internal val api: LetsTalkhApi,
    internal val groupDao: GroupDao,
    internal val groupSettingsDao: GroupSettingsDao,
    internal val securePreferences: SecurePreferences,
    private val groupKeyRotationManager: GroupKeyRotationManager,
    private val chatRepository: dagger.Lazy<ChatRepository>,
    private val databaseHolder: DatabaseHolder
) {
    // One mutex per groupId so that fetches and membership notices for a group run one at a time.
    private val fetchLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * These getters only read local rows. The rows change when the write methods below store new
     * data, chiefly through fetchGroupInfo's replacement of members and settings.
     */
    fun getAllGroupsFlow(): Flow<List<GroupEntity>> = groupDao.getAllGroupsFlow()

    fun getGroupByIdFlow(groupId: String): Flow<GroupEntity?> = groupDao.getGroupByIdFlow(groupId)

    fun getMembersFlow(groupId: String): Flow<List<GroupMemberEntity>> = groupDao.getMembersFlow(groupId)

    /**
     * The removed-state lookup is keyed by both this device's pin (see getMyPin) and its stored
     * user id. A missing user id is passed on as a blank string.
     */
    fun observeRemovedMembership(groupId: String): Flow<Boolean> =
        groupDao.observeRemovedMembership(groupId, getMyPin(), securePreferences.userId ?: "")

    fun getSettingsFlow(groupId: String): Flow<GroupSettingsEntity?> = groupSettingsDao.getSettingsFlow(groupId)

    /**
     * Stores a membership notice (recordMembershipNoticeSteps) under the group's lock and one
     * transaction, and returns true only when it was new.
     */
    suspend fun recordMembershipNotice(message: MessageEntity, groupName: String?): Boolean {
        val groupId = message.peerId
        val database = databaseHolder.getDatabase()
        // getOrPut on a ConcurrentHashMap stores a new Mutex only when none is present, so racing
        // callers for one groupId end up sharing the same lock. The map keeps one entry for each
        // groupId it has seen.
        val mutex = fetchLocks.getOrPut(groupId) { Mutex() }
        // The lock is taken before the transaction opens. Kotlin's Mutex is not reentrant, so
        // nothing run under it may call fetchGroupInfo for the same group.
        return mutex.withLock {
            database.withTransaction {
                // A null groupName is passed on as a blank string. The Boolean from the steps
                // becomes the result of both the transaction and this method.
                recordMembershipNoticeSteps(database, message, groupId, groupName ?: "")
            }
        }
    }

    suspend fun createGroup(
        name: String,
        description: String,
        profilePicUrl: String,
        memberPins: List<String>
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // The creator's pin goes only in creator_pin. member_pins lists just the other
            // members.
            val req = CreateGroupRequestBody(
                name = name,
                description = description,
                profile_pic_url = profilePicUrl,
                creator_pin = getMyPin(),
                member_pins = memberPins
            )
            val resp = api.createGroup(req)
            if (resp.isSuccessful && resp.body() != null) {
                // If a success response has a null group_id, the !! throws. The outer catch turns
                // that into Result.failure, so no local rows are written.
                val groupId = resp.body()!!.group_id!!
                
                // 1. Write the local group record
                val groupEntity = GroupEntity(
                    groupId = groupId,
                    name = name,
                    description = description,
                    profilePicUrl = profilePicUrl,
                    creatorPin = getMyPin(),
                    creatorUserId = securePreferences.userId ?: "",
                    memberCount = memberPins.size + 1,
                    createdAt = System.currentTimeMillis()
                )
                // The group row and its default settings are written first, then the members.
                // These are separate calls, not one transaction.
                groupDao.insertGroup(groupEntity)
                groupSettingsDao.insertSettings(GroupSettingsEntity(groupId))

                // Add ourselves as admin member
                groupDao.insertMember(GroupMemberEntity(
                    groupId = groupId,
                    memberPin = getMyPin(),
                    memberUserId = securePreferences.userId ?: "",
                    displayName = securePreferences.displayName ?: getMyPin(),
                    profilePicUrl = securePreferences.profilePicRemoteUrl ?: securePreferences.profilePicUri ?: "",
                    role = "admin",
                    status = "joined"
                ))
                // Add others as members
                val membersList = memberPins.map { pin ->
                    GroupMemberEntity(
                        groupId = groupId,
                        memberPin = pin,
                        role = "member",
                        status = "waiting"
                    )
                }
                // Invitees are stored as waiting rows with no user id. fetchGroupInfo leaves
                // waiting rows out of its joined-set comparison, so invitees trigger no key
                // rotation until they become joined.
                groupDao.insertMembers(membersList)
                
                // 2. Send a group invite message to each member
                val invitePayload = GroupInvitePayload(
                    groupId = groupId,
                    groupName = name,
                    groupDescription = description,
                    groupProfilePicUrl = profilePicUrl
                )
                // One JSON string is built and reused for every invite.
                val payloadJson = Gson().toJson(invitePayload)
                val creatorUserId = securePreferences.userId ?: ""
                // Each invite is sent on its own, and a failure is only logged. One unreachable
                // pin therefore neither stops the remaining invites nor fails the group creation.
                memberPins.forEach { pin ->
                    try {
                        chatRepository.get().sendMessage(pin, "", payloadJson, null, "GROUP_INVITE")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to send group invite to $pin", e)
                    }
                }
                // Rotation runs after all invite attempts. If it throws, the outer catch still
                // fails the call, although the local rows and invites already exist.
                groupKeyRotationManager.rotateSenderKey(groupId, creatorUserId)
                
                return@withContext Result.success(groupId)
            } else {
                // Any non-success status, or a null body, lands here. The message carries the HTTP
                // code and the error body text.
                throw Exception("API Error: ${resp.code()} ${resp.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "createGroup exception", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * Writes local rows so the group can be shown at once, then fetches the server's data. Every
     * failure, including a failed fetch raised by getOrThrow, is only logged, and the local rows
     * written before it remain.
     */
    suspend fun joinGroupLocally(groupId: String, name: String, description: String, profilePicUrl: String?) = withContext(Dispatchers.IO) {
        try {
            // Despite its name, this holds the local user's id, and below it is used as this
            // device's member id.
            val creatorUserId = securePreferences.userId ?: "";
            // The creator fields stay blank and the member count stays at 2 until fetchGroupInfo
            // stores the server's group row.
            val groupEntity = GroupEntity(
                groupId = groupId,
                name = name,
                description = description,
                profilePicUrl = profilePicUrl ?: "",
                creatorPin = "",
                creatorUserId = "",
                memberCount = 2, // Default placeholder
                createdAt = System.currentTimeMillis()
            )
            groupDao.insertGroup(groupEntity)
            groupSettingsDao.insertSettings(GroupSettingsEntity(groupId))
            
            // Add ourselves as a member
            groupDao.insertMember(GroupMemberEntity(
                groupId = groupId,
                memberPin = getMyPin(),
                memberUserId = creatorUserId,
                displayName = securePreferences.displayName ?: getMyPin(),
                profilePicUrl = securePreferences.profilePicRemoteUrl ?: securePreferences.profilePicUri ?: "",
                role = "member",
                status = "joined"
            ))
            
            // Our own joined row is written before this fetch, so the fetch compares the server's
            // joined set with local rows that include us. If the sets differ and we are listed as
            // joined, it rotates the sender key and distributes it.
            fetchGroupInfo(groupId).getOrThrow()
        } catch (e: Exception) {
            Log.e(TAG, "joinGroupLocally failed", e)
        }
    }

    /**
     * Runs under the per-group mutex, so two refreshes of one group cannot interleave their
     * compare, rotate and replace steps.
     */
    suspend fun fetchGroupInfo(groupId: String): Result<GroupEntity> = withContext(Dispatchers.IO) {
        // Serialize fetches for the same groupId
        val mutex = fetchLocks.getOrPut(groupId) { Mutex() }
        
        mutex.withLock {
            try {
                val resp = api.getGroupInfo(groupId)
                // A 403 is treated as this device no longer belonging to the group, so its own row
                // is removed if still active. This runs before requireSuccess, so the local change
                // is made whatever that check then does.
                if (resp.code() == 403) {
                    groupDao.removeMemberIfActive(groupId, getMyPin())
                }
                resp.requireSuccess()
                if (resp.isSuccessful) {
                    // A null body makes the !! throw, and the call returns a failure. Otherwise
                    // dto.group, dto.members and dto.settings are all mapped and stored.
                    val dto = resp.body()!!
                    val groupEntity = dto.group.toEntity()
                    groupDao.insertGroup(groupEntity)

                    // Detect if there are any group membership changes
                    val existingMembers = groupDao.getMembers(groupId)
                    // A member is identified by user id, or by pin when the user id is blank, and
                    // only joined rows count. Example: local joined {u1, u2} against server joined
                    // {u1, u2, u3} gives different sets, so a rotation follows. A row whose user
                    // id changes from blank to set also counts as a change, because its key moves
                    // from pin to id.
                    val existingMemberIds = existingMembers
                        .filter { it.status == "joined" }
                        .map { if (it.memberUserId.isBlank()) it.memberPin else it.memberUserId }
                        .toSet()

                    val newMemberEntities = dto.members.map { it.toEntity() }
                    val settingsEntity = dto.settings.toEntity()

                    val newMemberIds = newMemberEntities
                        .filter { it.status == "joined" }
                        .map { if (it.memberUserId.isBlank()) it.memberPin else it.memberUserId }
                        .toSet()

                    val hasChanged = existingMemberIds != newMemberIds
                    // We count as a member when any joined server row matches our user id or our
                    // pin.
                    val isCurrentUserMember = newMemberEntities.filter { it.status == "joined" }.any { 
                        it.memberUserId == securePreferences.userId || it.memberPin == getMyPin()
                    }

                    // Rotation happens only while we are still joined. The new key goes to every
                    // joined id, ours included, and both steps finish before the member rows are
                    // replaced.
                    if (hasChanged && isCurrentUserMember) {
                        val myUserId = securePreferences.userId ?: ""
                        val distribution = groupKeyRotationManager.rotateSenderKey(groupId, myUserId)
                        chatRepository.get().distributeSenderKey(groupId, distribution, newMemberIds.toList())
                    }

                    // The replacement must come after the comparison above, which needs the old
                    // rows. Settings are written last.
                    groupDao.replaceMembers(groupId, newMemberEntities)
                    groupSettingsDao.insertSettings(settingsEntity)
                    return@withContext Result.success(groupEntity)
                } else {
                    return@withContext Result.failure(Exception("Failed to fetch group: ${resp.code()}"))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "fetchGroupInfo exception", e)
                return@withContext Result.failure(e)
            }
        }
    }

    /**
     * Writes only the group rows from the list call; members and settings are left untouched.
     * Local groups missing from the response stay, an empty list writes nothing, and errors are
     * only logged.
     */
    suspend fun syncMyGroups() = withContext(Dispatchers.IO) {
        try {
            val resp = api.getMyGroups(getMyPin())
            if (resp.isSuccessful && resp.body() != null) {
                val groups = resp.body()?.groups?.map { it.toEntity() } ?: emptyList()
                if (groups.isNotEmpty()) {
                    groupDao.insertGroups(groups)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "syncMyGroups exception", e)
        }
    }

    /**
     * A null argument keeps the current value. The local row is updated only after the server
     * accepts, and only if the row already exists. Example: name = "A" with the rest null changes
     * only the name.
     */
    suspend fun updateGroup(groupId: String, name: String? = null, description: String? = null, profilePicUrl: String? = null): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val req = UpdateGroupRequestBody(name = name, description = description, profile_pic_url = profilePicUrl)
            val resp = api.updateGroup(groupId, req)
            if (resp.isSuccessful) {
                // Update local Room
                val local = groupDao.getGroupById(groupId)
                if (local != null) {
                    val updated = local.copy(
                        name = name ?: local.name,
                        description = description ?: local.description,
                        profilePicUrl = profilePicUrl ?: local.profilePicUrl
                    )
                    groupDao.updateGroup(updated)
                }
                return@withContext Result.success(Unit)
            } else {
                return@withContext Result.failure(Exception("Update failed: ${resp.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "updateGroup exception", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * After the server accepts, fetchGroupInfo refreshes the rows before any invite goes out, so
     * the filter below sees the server's statuses. Unlike in createGroup, an invite send that
     * throws fails the whole call, even though the server has already added the members.
     */
    suspend fun addMembers(groupId: String, pins: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.addGroupMembers(groupId, AddGroupMembersBody(pins))
            resp.requireSuccess()
            if (resp.isSuccessful) {
                val groupResult = fetchGroupInfo(groupId)
                val group = groupResult.getOrThrow()

                val invitePayload = GroupInvitePayload(
                    groupId = group.groupId,
                    groupName = group.name,
                    groupDescription = group.description,
                    groupProfilePicUrl = group.profilePicUrl
                )
                val payloadJson = Gson().toJson(invitePayload)
                
                // Send invites to newly added members
                val currentMembers = groupDao.getMembers(groupId)
                // Only requested pins that the server lists as waiting are invited. A pin that
                // comes back joined, or not at all, gets no invite.
                val newlyAddedMembers = currentMembers.filter { it.status == "waiting" && pins.contains(it.memberPin) }
                for (member in newlyAddedMembers) {
                    // The invite goes to the user id when one is known, otherwise to the pin.
                    val memberIdentifier = if (member.memberUserId.isBlank()) member.memberPin else member.memberUserId
                    chatRepository.get().sendMessage(memberIdentifier, "", payloadJson, null, "GROUP_INVITE")
                }

                return@withContext Result.success(Unit)
            } else {
                return@withContext Result.failure(Exception("Add members failed: ${resp.code()}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * The refresh sees a smaller joined set. If we are still joined, fetchGroupInfo therefore
     * rotates the sender key and sends it to the remaining members.
     */
    suspend fun removeMember(groupId: String, pin: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.removeGroupMember(groupId, pin)
            resp.requireSuccess()
            if (resp.isSuccessful) {
                // Fetch latest group members state from backend
                fetchGroupInfo(groupId).getOrThrow()
                return@withContext Result.success(Unit)
            } else {
                return@withContext Result.failure(Exception("Remove member failed: ${resp.code()}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Local group keys are cleared before the transaction. Inside it, our row is marked removed
     * and the group's skipped message keys are deleted together.
     */
    suspend fun exitGroup(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.exitGroup(groupId, getMyPin())
            resp.requireSuccess()
            if (resp.isSuccessful) {
                groupKeyRotationManager.clearGroupKeys(groupId)
                databaseHolder.getDatabase().withTransaction {
                    val userId = securePreferences.userId ?: "";
                    groupDao.updateMemberStatus(groupId, getMyPin(), "removed");
                    databaseHolder.skippedGroupMessageKeyDao().deleteGroupKeys(groupId)
                }
                return@withContext Result.success(Unit)
            } else {
                return@withContext Result.failure(Exception("Exit group failed: ${resp.code()}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Local settings are written only from a fresh server read, not from the request body, so the
     * stored row is the server's copy. If that read is not successful, no local write happens.
     */
    suspend fun updateSettings(groupId: String, settings: UpdateGroupSettingsBody): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.updateGroupSettings(groupId, settings)
            resp.requireSuccess()
            if (resp.isSuccessful) {
                // Fetch the latest settings from the server to ensure full synchronization
                val syncResp = api.getGroupSettings(groupId)
                syncResp.requireSuccess()
                if (syncResp.isSuccessful) {
                    val updatedSettings = syncResp.body()!!
                    // This uses the same field mapping as GroupSettingsDto.toEntity, with groupId
                    // taken from the argument.
                    groupSettingsDao.insertSettings(GroupSettingsEntity(
                        groupId = groupId,
                        allowScreenshot = updatedSettings.allow_screenshot,
                        allowScreenshotVideoCall = updatedSettings.allow_screenshot_video_call,
                        allowRecordCall = updatedSettings.allow_record_call,
                        allowSendMessages = updatedSettings.allow_send_messages,
                        allowEditGroupSettings = updatedSettings.allow_edit_group_settings,
                        screenshotMode = updatedSettings.screenshot_mode
                    ))
                }
                return@withContext Result.success(Unit)
            } else {
                return@withContext Result.failure(Exception("Update settings failed: ${resp.code()}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * The request carries both the new admin's pin and ours. The roles are then taken from the
     * server by fetchGroupInfo, not edited locally.
     */
    suspend fun changeAdmin(groupId: String, newAdminPin: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.changeGroupAdmin(groupId, ChangeGroupAdminBody(newAdminPin, getMyPin()))
            resp.requireSuccess()
            if (resp.isSuccessful) {
                fetchGroupInfo(groupId).getOrThrow()
                return@withContext Result.success(Unit)
            } else {
                return@withContext Result.failure(Exception("Change admin failed: ${resp.code()}"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Unlike the other member calls, this one has no isSuccessful branch: requireSuccess is the
     * only status check before the refresh. Cancellation is rethrown, as in fetchGroupInfo.
     */
    suspend fun setMemberRole(groupId: String, pin: String, role: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val resp = api.setGroupMemberRole(groupId, pin, MemberRoleBody(role))
            resp.requireSuccess()
            fetchGroupInfo(groupId).getOrThrow()
            return@withContext Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Both branches send our pin with either an accept or a reject action.
     */
    suspend fun respondToGroupRequest(groupId: String, accept: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            if (accept) {
                val resp = api.respondToGroupRequest(groupId, RespondToGroupRequestBody(action = "accept", member_pin = getMyPin()))
                resp.requireSuccess()
                if (resp.isSuccessful) {
                    // Our row is set to joined before the fetch, and the fetch then replaces all
                    // member rows with the server's list.
                    groupDao.updateMemberStatus(groupId, getMyPin(), "joined")
                    fetchGroupInfo(groupId).getOrThrow()
                    return@withContext Result.success(Unit)
                } else {
                    return@withContext Result.failure(Exception("Accept group invite failed: ${resp.code()}"))
                }
            } else {
                val resp = api.respondToGroupRequest(groupId, RespondToGroupRequestBody(action = "reject", member_pin = getMyPin()))
                resp.requireSuccess()
                if (resp.isSuccessful) {
                    // On reject, our row becomes removed and the group's skipped message keys are
                    // deleted.
                    groupDao.updateMemberStatus(groupId, getMyPin(), "removed")
                    databaseHolder.skippedGroupMessageKeyDao().deleteGroupKeys(groupId)
                    return@withContext Result.success(Unit)
                } else {
                    return@withContext Result.failure(Exception("Decline group invite failed: ${resp.code()}"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "respondToGroupRequest exception", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * Media paths go through appBackendEndpoint.mediaUrl, and a null result is stored as a blank
     * string.
     */
    private fun GroupDto.toEntity(): GroupEntity {
        return GroupEntity(
            groupId = id,
            name = name,
            description = description,
            profilePicUrl = appBackendEndpoint.mediaUrl(profile_pic_url)?.toString() ?: "",
            creatorPin = creator_pin,
            creatorUserId = creator_user_id,
            memberCount = member_count,
            createdAt = try {
                // A new formatter is built per call because SimpleDateFormat is not thread-safe.
                // The pattern has no zone field, so the time is read as UTC.
                // parse(String) ignores any text after the seconds. A null or unparsable value
                // becomes the current time.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                format.parse(created_at)?.time ?: System.currentTimeMillis()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }
        )
    }

    /**
     * Role and status are copied exactly as the server sends them. fetchGroupInfo's filter matches
     * the status "joined" and addMembers' filter matches "waiting".
     */
    private fun GroupMemberDto.toEntity(): GroupMemberEntity {
        return GroupMemberEntity(
            groupId = group_id,
            memberPin = member_pin,
            memberUserId = member_user_id,
            displayName = display_name,
            profilePicUrl = appBackendEndpoint.mediaUrl(profile_pic_url)?.toString() ?: "",
            role = role,
            status = status,
            joinedAt = try {
                // Parsed the same way as the group's created_at: UTC, trailing text
                // ignored, and the current time on failure.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                format.parse(joined_at)?.time ?: System.currentTimeMillis()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }
        )
    }

    private fun GroupSettingsDto.toEntity(): GroupSettingsEntity {
        return GroupSettingsEntity(
            groupId = group_id,
            allowScreenshot = allow_screenshot,
            allowScreenshotVideoCall = allow_screenshot_video_call,
            allowRecordCall = allow_record_call,
            allowSendMessages = allow_send_messages,
            allowEditGroupSettings = allow_edit_group_settings,
            screenshotMode = screenshot_mode
        )
    }

    companion object {
        private const val TAG = "GroupRepository"
    }


    /**
     * Every server call and every local lookup keyed by our pin gets the pin from here. When no
     * pin is stored, it returns a fixed literal instead.
     */
    internal fun getMyPin(): String = securePreferences.pin ?: "LT000000"
}
