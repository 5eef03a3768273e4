package com.zenrovex.letstalkh.ui.screens.broadcast

// Default content type: every item maps to null.
internal object NullKeyFunction : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so items never differ in content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
