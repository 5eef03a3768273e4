/*
 * Key function that ignores its argument and always returns null.
 */
package com.zenrovex.letstalkh.ui.screens.broadcast

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
