/*
 * Maps a numeric index argument to the content type of items[index].
 */
package com.zenrovex.letstalkh.ui.screens.home

private fun itemContentTypeAt(items: List<Any?>, contentType: (Any?) -> Any?): (Any?) -> Any? =
    { contentType(items[(it as Number).toInt()]) }
