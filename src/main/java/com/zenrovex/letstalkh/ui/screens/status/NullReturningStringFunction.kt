/*
 * Shared function that ignores its string argument and always returns null.
 */
package com.zenrovex.letstalkh.ui.screens.status

object NullReturningStringFunction : Function1<String, Void?> {
    override fun invoke(it: String): Void? {
        return null;
    }

}
