/*
 * Function that ignores its argument and always returns null for any item.
 */
package com.zenrovex.letstalkh.ui.screens.home

object ChatsTabNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
