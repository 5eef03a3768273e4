/*
 * A content-type function that gives every item the same null type.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
