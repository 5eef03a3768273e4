/*
 * Key function that returns null for every item, whatever it is.
 */
package com.zenrovex.letstalkh.ui.screens.group

private object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
