/*
 * Item function that ignores its argument and always returns null.
 */
package com.zenrovex.letstalkh.ui.screens.group

object ItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
