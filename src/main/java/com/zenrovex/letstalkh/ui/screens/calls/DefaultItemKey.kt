/*
 * Function object that ignores its argument and always returns null.
 */
package com.zenrovex.letstalkh.ui.screens.calls

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
