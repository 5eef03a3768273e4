/*
 * Returns null as the content type for every item, whatever its value.
 */
package com.zenrovex.letstalkh.ui.screens.calls

object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
