/*
 * Runs the local database part of leaving a group: it rewrites this group's member rows as a
 * single "left" row for the caller and then deletes the group's settings, using the repository's
 * stored user id and PIN.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.group.GroupMemberEntity

/**
 * グループ退出時の RoomDB 操作（メンバーレコードを自分の "left" レコードだけに置き換え、
 * グループ設定を削除する）。
 */
internal suspend fun GroupRepository.exitGroupSteps(groupId: String) {
    val deviceId = securePreferences.getUserId()
    // A null user id is replaced with an empty string, so a member row is written even without a
    // stored id.
    val selfList = listOf(
        GroupMemberEntity(
            groupId = groupId,
            memberPin = getMyPin(),
            memberUserId = deviceId ?: "",
            status = "left",
        )
    )
    groupDao.replaceMembers(groupId, selfList)
    groupSettingsDao.deleteSettings(groupId)
}
