/*
 * Key function that returns null for every chip item.
 */
package com.zenrovex.letstalkh.ui.screens.group

private object NullChipKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
