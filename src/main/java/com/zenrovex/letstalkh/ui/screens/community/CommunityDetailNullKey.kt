package com.zenrovex.letstalkh.ui.screens.community

// Default content type: every item gets none.
object CommunityDetailNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every input.
     */
    override fun invoke(item: Any?): Any? = null
}
