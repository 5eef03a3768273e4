package com.zenrovex.letstalkh.ui.screens.broadcast

// Default content type: every item maps to null.
internal object NullKeyFunction2 : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored; the result never varies per item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
