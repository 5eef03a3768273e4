package com.zenrovex.letstalkh.ui.screens.status

// Default content type: items have no content type
internal object FilterSheetItemsNullType : (Any?) -> Nothing? {
    /**
     * Ignores the item; the Nothing? return type permits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
