/*
 * Returns null as the content type for any item, including null.
 */
package com.zenrovex.letstalkh.ui.screens.community

object ListItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
