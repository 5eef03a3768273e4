/*
 * Maps a list index to the key of the group at that position; an out-of-range index throws.
 */
package com.zenrovex.letstalkh.ui.screens.community

import com.zenrovex.letstalkh.data.network.CommunityGroupDto

class CommunityDetailGroupKey(
    private val key: ((CommunityGroupDto) -> Any),
    private val items: List<CommunityGroupDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
