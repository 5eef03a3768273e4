/*
 * Content-type function for list items that returns null for every index.
 */
package com.zenrovex.letstalkh.ui.screens.contacts

internal object ContactsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
