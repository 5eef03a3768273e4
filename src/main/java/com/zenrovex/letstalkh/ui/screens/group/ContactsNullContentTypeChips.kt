/*
 * Returns null for every input; its (Any?) parameter lets it stand where a ContactEntity function
 * is expected.
 */
package com.zenrovex.letstalkh.ui.screens.group

object ContactsNullContentTypeChips : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
