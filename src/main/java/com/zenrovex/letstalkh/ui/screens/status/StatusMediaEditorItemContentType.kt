/*
 * Turns a per-item content-type function into an index-based lookup over the given item list.
 */
package com.zenrovex.letstalkh.ui.screens.status

private class StatusMediaEditorItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
