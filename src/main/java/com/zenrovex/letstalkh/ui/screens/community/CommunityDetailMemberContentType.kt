/*
 * Maps a list index to the content type of the member at that position; an out-of-range index
 * throws.
 */
package com.zenrovex.letstalkh.ui.screens.community

import com.zenrovex.letstalkh.data.network.CommunityMemberDto

class CommunityDetailMemberContentType(
    private val contentType: ((CommunityMemberDto) -> Any?),
    private val items: List<CommunityMemberDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
