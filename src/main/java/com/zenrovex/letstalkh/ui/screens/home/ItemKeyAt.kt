/*
 * Maps a numeric index argument to the key of items[index].
 */
package com.zenrovex.letstalkh.ui.screens.home

private fun itemKeyAt(items: List<Any?>, key: (Any?) -> Any?): (Any?) -> Any? = { key(items[(it as Number).toInt()]) }
