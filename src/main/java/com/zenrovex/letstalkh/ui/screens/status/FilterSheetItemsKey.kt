/*
 * Index-to-key adapter over a list whose elements may be null; the key function receives each
 * element unchanged.
 */
package com.zenrovex.letstalkh.ui.screens.status

internal class FilterSheetItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(
            items[index],
        )
    }
}
