/*
 * Maps a list index to the key of the member at that position; an out-of-range index throws.
 */
package com.zenrovex.letstalkh.ui.screens.community

import com.zenrovex.letstalkh.data.network.CommunityMemberDto

class CommunityDetailMemberKey(
    private val key: ((CommunityMemberDto) -> Any),
    private val items: List<CommunityMemberDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
