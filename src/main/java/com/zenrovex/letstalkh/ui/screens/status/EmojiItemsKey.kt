/*
 * Turns a per-emoji key function into a per-index one by passing items[index] to it.
 */
package com.zenrovex.letstalkh.ui.screens.status

internal class EmojiItemsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(
            items[index],
        )
    }
}
