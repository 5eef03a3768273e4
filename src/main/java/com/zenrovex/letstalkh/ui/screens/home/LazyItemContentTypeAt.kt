/*
 * Maps a list index to the content type computed for the item at that index.
 */
package com.zenrovex.letstalkh.ui.screens.home

class LazyItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
