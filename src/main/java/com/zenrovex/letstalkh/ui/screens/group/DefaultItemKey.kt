/*
 * A key function that ignores its argument and always returns null.
 */
package com.zenrovex.letstalkh.ui.screens.group

internal object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
