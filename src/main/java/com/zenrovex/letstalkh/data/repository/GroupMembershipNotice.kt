/*
 * Gson shape of a relay group join or removal frame, stored as a thread notice.
 */
package com.zenrovex.letstalkh.data.repository

internal data class GroupMembershipNotice(
    val type: String?,
    val messageId: String?,
    val groupId: String?,
    val groupName: String?,
    val memberId: String?,
    val memberName: String?,
    val sentAt: Long,
)
