/*
 * Supplies a key function that returns null for every item, whatever its type.
 */
package com.zenrovex.letstalkh.ui.screens.status

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
