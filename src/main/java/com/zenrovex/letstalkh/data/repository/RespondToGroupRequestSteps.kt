/*
 * Sends the caller's accept or reject answer for a group invitation to the server, then updates
 * the local group data to match. Every outcome is returned as a Result rather than thrown.
 */
package com.zenrovex.letstalkh.data.repository

import com.zenrovex.letstalkh.data.network.RespondToGroupRequestBody
import com.zenrovex.letstalkh.data.network.requireSuccess

/**
 * 招待受諾/拒否の手順（[GroupRepository.respondToGroupRequest]用）。
 *
 * - accept=true  : 招待を承諾 → サーバーから GroupInfo を取り直して Room に反映。
 *   取得に失敗した場合は失敗を返す。
 * - accept=false : 招待を拒否 → Room の GroupEntity とメンバーを削除。
 */
internal suspend fun GroupRepository.respondToGroupRequestSteps(accept: Boolean, groupId: String): Result<Unit> {
    return try {
        val action = if (accept) "accept" else "reject"
        // The request body carries the action string and the caller's own PIN.
        val response = api.respondToGroupRequest(groupId, RespondToGroupRequestBody(action = action, member_pin = getMyPin()))
        response.requireSuccess()
        if (response.isSuccessful) {
            // getOrThrow turns a failed refetch into an exception, which the catch below converts
            // into a failure result.
            if (accept) fetchGroupInfo(groupId).getOrThrow() else {
                groupDao.deleteGroup(groupId)
                groupDao.deleteAllMembers(groupId)
            }
            Result.success(Unit)
        } else {
            Result.failure(Exception("Respond to group request failed: ${response.code()}"))
        }
    } catch (e: Exception) {
        // Any exception from the request, requireSuccess, the refetch or the local deletes becomes
        // a failure result here.
        Result.failure(e)
    }
}
