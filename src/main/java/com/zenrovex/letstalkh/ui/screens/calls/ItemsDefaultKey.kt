/*
 * Returns null as the key for every item, whatever its value.
 */
package com.zenrovex.letstalkh.ui.screens.calls

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
