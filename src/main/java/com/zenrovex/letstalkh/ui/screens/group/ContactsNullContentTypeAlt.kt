/*
 * Accepts any value, including null, and returns null without reading it.
 */
package com.zenrovex.letstalkh.ui.screens.group

object ContactsNullContentTypeAlt : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
