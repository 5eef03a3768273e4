package com.zenrovex.letstalkh.ui.screens.broadcast

// Default content type: every item maps to null.
internal object NullKeyFunction3 : Function1<Any?, Nothing?> {
    /**
     * Ignores the item entirely, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
