/*
 * Function object whose each call forwards roomId and withVideo straight to
 * GroupCallManager.start, usable wherever (String, Boolean) -> Unit is expected.
 */
package com.zenrovex.letstalkh.ui.navigation

import com.zenrovex.letstalkh.call.GroupCallManager

internal class GroupCallStartReference51(
    private val groupCallManager: GroupCallManager,
) : (String, Boolean) -> Unit {
    override fun invoke(roomId: String, withVideo: Boolean) {
        groupCallManager.start(roomId, withVideo)
    }
}
