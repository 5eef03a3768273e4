/*
 * Content type function that gives null for every item.
 */
package com.zenrovex.letstalkh.ui.screens.status

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
