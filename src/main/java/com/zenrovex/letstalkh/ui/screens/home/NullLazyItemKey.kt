/*
 * A key function that returns null for every item, whatever its value.
 */
package com.zenrovex.letstalkh.ui.screens.home

object NullLazyItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
