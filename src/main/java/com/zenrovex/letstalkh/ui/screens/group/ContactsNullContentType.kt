/*
 * Ignores its argument and always returns null, the only value Nothing? permits.
 */
package com.zenrovex.letstalkh.ui.screens.group

object ContactsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
