/*
 * Maps an index to a content type by applying the item-based lambda to items[index].
 */
package com.zenrovex.letstalkh.ui.screens.status

internal class FilterItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: Array<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
