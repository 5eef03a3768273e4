/*
 * Adapts GroupCallManager.start into a plain (String, Boolean) -> Unit function value, passing
 * room id and video flag through unchanged.
 */
package com.zenrovex.letstalkh.ui.navigation

import com.zenrovex.letstalkh.call.GroupCallManager

internal class GroupCallStartReference49(
    private val groupCallManager: GroupCallManager,
) : (String, Boolean) -> Unit {
    override fun invoke(roomId: String, withVideo: Boolean) {
        groupCallManager.start(roomId, withVideo)
    }
}
