/*
 * A shared function that ignores its argument and always returns null.
 */
package com.zenrovex.letstalkh.ui.screens.home

object CallsTabSecondNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? = null
}
