/*
 * Returns null for every argument, whatever item is passed in.
 */
package com.zenrovex.letstalkh.ui.screens.home

internal object ChatsTabNullLambdaB : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
