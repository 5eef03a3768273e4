/*
 * Stores a membership notice in Room. It first creates a placeholder group row if the group is
 * unknown, and for a forced removal it rewrites the caller's own membership as "removed". The
 * messageId check runs before any write, so a repeated notice changes nothing and returns false.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.LetsTalkhDatabase
import com.zenrovex.letstalkh.data.MessageEntity
import com.zenrovex.letstalkh.data.group.GroupEntity
import com.zenrovex.letstalkh.data.group.GroupMemberEntity

/**
 * メンバーシップ通知メッセージをDBに記録する処理。
 *
 * @param database MessageDao の取得元
 * @param message 記録するメッセージ本体
 * @param groupId 対象グループID
 * @param groupName 新規グループ作成時の仮名（まだDBに無い場合のみ使用）
 * @return メッセージがDBに新規保存された場合は true、すでに同じ messageId があった場合は false
 */
internal suspend fun GroupRepository.recordMembershipNoticeSteps(
    database: LetsTalkhDatabase,
    message: MessageEntity,
    groupId: String,
    groupName: String,
): Boolean {
    val messageDao = database.messageDao()
    // 冪等性: 同じmessageIdのメッセージがすでにあれば何もしない。
    if (messageDao.getMessageById(message.messageId) != null) return false

    // グループ本体がまだ無ければ仮のグループレコードを作る
    if (groupDao.getGroupById(groupId) == null) {
        // The placeholder group takes the notice's timestamp as its creation time and the
        // caller-supplied name.
        groupDao.insertGroup(
            GroupEntity(
                groupId = groupId,
                name = groupName,
                createdAt = message.timestamp,
            )
        )
    }

    // 強制退出(GROUP_MEMBER_REMOVED)の場合だけ、自分のメンバー状態を "removed" に置き換える。
    if (message.type == "GROUP_MEMBER_REMOVED") {
        // This builds the same one-row self list as when leaving a group, but with status
        // "removed".
        val deviceId = securePreferences.getUserId()
        groupDao.replaceMembers(
            groupId,
            listOf(
                GroupMemberEntity(
                    groupId = groupId,
                    memberPin = getMyPin(),
                    memberUserId = deviceId ?: "",
                    status = "removed",
                )
            ),
        )
    }

    // The insert runs after the group and member writes. If an earlier step throws, the message is
    // not stored, so a later delivery of the same notice passes the duplicate check again.
    messageDao.insertMessage(message)
    return true
}
